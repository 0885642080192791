package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio528524Test {
	private static final String P = "com.privator.ali_bnmhmd.";

	private Application app;
	private ServiceController<AudioService> audioController;
	private ServiceController<AudioCacheService> cacheController;
	private ActivityController<Audio528524> screenController;
	private AudioService audioService;
	private AudioCacheService cacheService;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		app = RuntimeEnvironment.getApplication();
		audioController = Robolectric.buildService(AudioService.class).create();
		audioService = audioController.get();
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		cacheService = cacheController.get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(P + "audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audioService.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	/** LocalBroadcastManager outlives a test, so the screen and the services drop their receivers. */
	@After
	public void tearDown() {
		if (screenController != null)
			screenController.stop().destroy();
		audioController.destroy();
		cacheController.destroy();
	}

	/** Opens the screen the way a user does: its entry in the launcher's list. */
	private ActivityController<Audio528524> launch() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		int position = Arrays.asList(app.getResources().getStringArray(R.array.audio_screen_classes)).indexOf(Audio528524.class.getName());
		((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, position, position);
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		screenController = Robolectric.buildActivity(Audio528524.class, opened).setup();
		deliverStartedServices();
		return screenController;
	}

	private Audio528524 openFromLauncher() {
		return launch().get();
	}

	/** Hands what the screen started to the real AudioService and to its playlist manager. */
	private void deliverStartedServices() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			String name = started.getComponent().getClassName();
			if (AudioService.class.getName().equals(name)) {
				audioService.onStartCommand(started, 0, 1);
			} else if (Audio528524_PlaylistManager.class.getName().equals(name)) {
				Robolectric.buildService(Audio528524_PlaylistManager.class).create().get().onHandleIntent(started);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Asks for the track info of an item the way the context menu does, and waits for the lookup. */
	private void showTrackInfo(Audio528524 screen, AudioItem item) throws Exception {
		screen.pendingItem = item;
		screen.showDialog(3);
		if (screen.metadataTask != null)
			screen.metadataTask.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensFromTheLauncherAndPlaysATappedTrack() {
		Audio528524 screen = openFromLauncher();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// Two tones, and the bundled playlist file expanded by the manager into its one tone.
		assertEquals(3, list.getAdapter().getItemCount());

		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		deliverStartedServices();

		assertTrue(audioService.isPlaying());
		assertEquals("Tone 2", audioService.getTitle());
	}

	@Test
	public void aDownloadedTrackWhoseFileIsGoneLosesItsMarkOnceTheCacheIsBound() throws Exception {
		ActivityController<Audio528524> screen = launch();
		cacheService.setDownloaded("tone1.wav", true);

		// Coming back to the screen binds the cache again, which checks the list's entries.
		screen.stop().start();
		for (int i = 0; i < 200 && cacheService.isInCache("tone1.wav"); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertFalse(cacheService.isInCache("tone1.wav"));
	}

	@Test
	public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		Audio528524 screen = openFromLauncher();
		RoboMenuItem trackInfo = new RoboMenuItem(0);
		trackInfo.setGroupId(6);

		screen.onContextItemSelected(trackInfo);
		screen.metadataTask.get();
		shadowOf(Looper.getMainLooper()).idle();

		TextView artist = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
		assertEquals("Artist", artist.getText().toString());
		assertEquals("Album", screen.trackAlbum);
		assertEquals("Tone 1", screen.trackTitle);
		assertNull(screen.pendingItem);
	}

	@Test
	public void trackInfoOfAMissingAssetShowsOnlyTitleAndDescription() throws Exception {
		Audio528524 screen = openFromLauncher();

		showTrackInfo(screen, new AudioItem("gone.wav", "Gone", "Not bundled", AudioItem.Source.ASSET));

		assertTrue(screen.showingTrackInfo);
		assertEquals("Gone", screen.trackTitle);
		assertEquals("Not bundled", screen.trackDescription);
		assertEquals("", screen.trackArtist);
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusAndAFailedOneIsNotFetchedAgain() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String[] page = {"<html><body>5,1,9,50,7,128,Morning Show</body></html>"};
		int[] requests = {0};
		server.createContext("/7.html", exchange -> {
			requests[0]++;
			byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
			Audio528524 screen = openFromLauncher();
			AudioItem radio = new AudioItem(url, "Radio", "Live", AudioItem.Source.LIVE);

			showTrackInfo(screen, radio);
			assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Morning Show", screen.trackTitle);
			assertTrue(screen.trackShoutcast.contains(screen.getString(R.string.metadata_current_listeners, 5, 7)));

			// A page that is not a status line: the dialog shows the bare item, and the same
			// stream is then shown without a second fetch.
			page[0] = "not a status page";
			showTrackInfo(screen, radio);
			showTrackInfo(screen, radio);
			assertEquals(2, requests[0]);
			assertEquals("Radio", screen.trackTitle);
			assertEquals("", screen.trackShoutcast);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void trackInfoWithNoTrackPendingSaysItCannotGetIt() {
		Audio528524 screen = openFromLauncher();

		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
