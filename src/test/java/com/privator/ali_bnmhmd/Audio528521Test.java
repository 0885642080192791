package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio528521Test {
	private Application app;
	private ServiceController<AudioService> audio;
	private ServiceController<AudioCacheService> cache;
	private ActivityController<Audio528521> opened;
	private AudioService audioService;
	private Audio528521 screen;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Background work runs in place; its results still go through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		audio = Robolectric.buildService(AudioService.class).create();
		audioService = audio.get();
		cache = Robolectric.buildService(AudioCacheService.class).create();
		bind(new Intent("com.privator.ali_bnmhmd.audio.action.START", null, app, AudioService.class), audioService);
		bind(new Intent(app, AudioCacheService.class), cache.get());
	}

	/** The screen and the services leave no receivers behind in the shared broadcast manager. */
	@After
	public void tearDown() {
		if (opened != null)
			opened.pause().stop().destroy();
		cache.destroy();
		audio.destroy();
	}

	private void bind(Intent intent, Service service) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service.getClass()), service.onBind(intent));
	}

	/** Saves a list with one live stream as the screen's manager would have, so the screen loads it. */
	private void saveStream(String uri) throws Exception {
		new Playlist.PlaylistFile(new Playlist.PlaylistBuilder("Audio528521/playlist_969015_841869_528521", "Saved")
				.addTracks(new String[] { uri }, new String[] { "Radio" }, new String[] { "" }, new String[] { "live" }).build())
				.save(app, "Audio528521_playlist.json");
	}

	/** Opens the screen from the launcher and lets the services it starts do their work. */
	private void open() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		int row = Arrays.asList(app.getResources().getStringArray(R.array.audio_screen_classes)).indexOf(Audio528521.class.getName());
		((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, row, row);
		opened = Robolectric.buildActivity(Audio528521.class, shadowOf(launcher).getNextStartedActivity()).setup();
		screen = opened.get();
		runStartedServices();
	}

	/** Hands each intent started so far to its service, as the system would. */
	private void runStartedServices() {
		Intent intent;
		shadowOf(Looper.getMainLooper()).idle();
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String service = intent.getComponent().getClassName();
			if (service.equals(Audio528521_PlaylistManager.class.getName()))
				Robolectric.buildService(Audio528521_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			else if (service.equals(AudioService.class.getName()))
				audioService.onStartCommand(intent, 0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private RecyclerView list() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler;
	}

	private void trackInfo(int trackIndex) {
		RoboMenuItem item = new RoboMenuItem(trackIndex);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensFromTheLauncherAndPlaysATappedTrack() {
		open();
		// The manager has expanded the bundled playlist file into its two tones.
		assertEquals(4, list().getAdapter().getItemCount());

		list().getChildAt(3).performClick();
		runStartedServices();

		assertTrue(audioService.isPlaying());
		assertEquals("Tone D", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void theTimeBlinksOnlyWhilePaused() {
		open();
		list().getChildAt(0).performClick();
		runStartedServices();
		View time = screen.findViewById(R.id.time_current);

		screen.findViewById(R.id.pause).performClick();
		runStartedServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, time.getVisibility());

		screen.findViewById(R.id.play).performClick();
		runStartedServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void theCacheScanOnConnectStopsARowLeftPlaying() {
		open();
		cache.get().setStatus("tone_b.wav", CacheItem.CacheState.PLAYING);

		opened.stop().start();
		runStartedServices();

		assertEquals(CacheItem.CacheState.STOPPED, cache.get().getItem("tone_b.wav").status);
	}

	@Test
	public void trackInfoOfABundledToneShowsItsTitleAndDescription() {
		open();
		trackInfo(0);

		assertTrue(screen.showingTrackInfo);
		assertEquals("Tone A", screen.trackInfoTitle);
		assertEquals("One second at 392 Hz", screen.trackInfoDescription);
	}

	@Test
	public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			saveStream("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
			open();

			for (int i = 0; i < 2; i++) {
				trackInfo(0);
				assertTrue(screen.showingTrackInfo);
			}
			assertEquals(1, requests.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void trackInfoWithNoTrackLeftSaysSo() {
		open();
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
