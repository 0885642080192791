package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio528525Test {
	private Application app;
	private ServiceController<AudioService> audio;
	private ServiceController<AudioCacheService> cache;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private ActivityController<Audio528525> controller;
	private Audio528525 screen;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		audio = Robolectric.buildService(AudioService.class).create();
		cache = Robolectric.buildService(AudioCacheService.class).create();
		audioService = audio.get();
		cacheService = cache.get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.privator.ali_bnmhmd.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audioService.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	/** The screen and the services leave no receivers behind in the shared broadcast manager. */
	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
		cache.destroy();
		audio.destroy();
	}

	/** Delivers the started services' intents: the playlist manager's and the audio service's. */
	private void runServices() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.equals(Audio528525_PlaylistManager.class.getName()))
				Robolectric.buildService(Audio528525_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			else if (name.equals(AudioService.class.getName()))
				audioService.onStartCommand(intent, 0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void openFromLauncher() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		int row = Arrays.asList(app.getResources().getStringArray(R.array.audio_screen_classes)).indexOf(Audio528525.class.getName());
		((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, row, row);
		controller = Robolectric.buildActivity(Audio528525.class, shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller.get();
		runServices();
	}

	/** Saves a list as the screen's manager would have, so the screen loads it instead of expanding its own. */
	private void saveList(String file, String type) throws Exception {
		new Playlist.PlaylistFile(new Playlist.PlaylistBuilder("Audio528525/playlist_969015_841869_528525", "Saved")
				.addTracks(new String[] { file }, new String[] { "Saved track" }, new String[] { "Kept" }, new String[] { type }).build())
				.save(app, "Audio528525_playlist.json");
	}

	private void trackInfo(int track) {
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		runServices();
	}

	private RecyclerView list() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(0, 0);
		recycler.layout(0, 0, 1000, 2000);
		return recycler;
	}

	@Test
	public void opensFromTheLauncherExpandsItsPlaylistAndPlaysATappedTrack() {
		openFromLauncher();
		RecyclerView recycler = list();
		assertEquals(3, recycler.getAdapter().getItemCount());

		recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
		runServices();

		assertTrue(audioService.isPlaying());
		assertEquals("Tone 3", audioService.getTitle());
		assertEquals("Tone 3", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void trackInfoOfABundledTrackAndOfOneThatCannotBeOpenedShowsItsTitle() throws Exception {
		openFromLauncher();
		trackInfo(0);
		assertTrue(screen.showingTrackInfo);
		assertEquals("Tone 1", screen.trackTitle);
		controller.pause().stop().destroy();
		runServices();

		saveList("missing.wav", "asset");
		openFromLauncher();
		trackInfo(0);
		assertTrue(screen.showingTrackInfo);
		assertEquals("Saved track", screen.trackTitle);
		assertEquals("Kept", screen.trackDescription);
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
			saveList("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "live");
			openFromLauncher();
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
		openFromLauncher();
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cacheScanKeepsDownloadedTracksWhoseFileIsThereAndDropsTheOthers() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioCacheMap map = new AudioCacheMap(null);
		File file = File.createTempFile("tone_1", ".wav");
		map.setFilePath("tone_1.wav", file.getPath());
		map.setDownloaded("tone_1.wav", true);
		map.setFilePath("tone_2.wav", file.getPath() + ".gone");
		map.setDownloaded("tone_2.wav", true);
		AudioCacheService.registerCacheMap("audio_cache.dat", map);
		openFromLauncher();

		// The scan runs when the cache service connects in onStart, once the list is there.
		controller.stop().restart().start();
		runServices();

		assertTrue(map.isInCache("tone_1.wav"));
		assertFalse(map.isInCache("tone_2.wav"));
	}
}
