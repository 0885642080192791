package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio528518Test {
	private static final String P = "com.privator.ali_bnmhmd.";

	private Application app;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private ActivityController<Audio528518> controller;
	private Audio528518 screen;

	@Before
	public void setUp() {
		// Every track lasts a second; a bundled track's descriptor is read as the data source "asset".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		app = RuntimeEnvironment.getApplication();
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(P + "audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audioService.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));

		// Opens the screen as the launcher does; its manager loads, then expands the playlist.
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		int position = Arrays.asList(app.getResources().getStringArray(R.array.audio_screen_classes)).indexOf(Audio528518.class.getName());
		((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, position, position);
		controller = Robolectric.buildActivity(Audio528518.class, shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller.get();
		runStartedServices();
	}

	/** Stops the screen and the player, so that no receiver or player outlives the test. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		audioService.onDestroy();
		cacheService.onDestroy();
	}

	/** Hands the intents the screen started to its playlist manager and to the AudioService. */
	private Intent runStartedServices() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent, downloader = null;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String className = intent.getComponent().getClassName();
			if (className.equals(Audio528518_PlaylistManager.class.getName())) {
				Robolectric.buildService(Audio528518_PlaylistManager.class).create().get().onHandleIntent(intent);
			} else if (className.equals(AudioService.class.getName())) {
				audioService.onStartCommand(intent, 0, 1);
			} else if (className.equals(FileDownloader.class.getName())) {
				downloader = intent;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		return downloader;
	}

	/** Asks for the item's track info, as the context menu does, and waits for the lookup. */
	private void trackInfoFor(AudioItem item) throws Exception {
		screen.trackInfoItem = item;
		screen.showDialog(3);
		if (screen.infoTask != null)
			screen.infoTask.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String dialogTitle() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
	}

	@Test
	public void opensFromTheLauncherExpandsItsPlaylistAndPlaysATappedTrack() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(0, 0);
		recycler.layout(0, 0, 480, 800);
		// Two bundled tones and the two of the bundled playlist file.
		assertEquals(4, recycler.getAdapter().getItemCount());

		recycler.findViewHolderForAdapterPosition(3).itemView.performClick();
		runStartedServices();

		assertTrue(audioService.isPlaying());
		assertEquals("Tone H", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void shuffleAndRepeatGoToTheModesFileAllScreensShare() {
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

		SharedPreferences modes = app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
	}

	@Test
	public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		RoboMenuItem trackInfo = new RoboMenuItem(0);
		trackInfo.setGroupId(6);

		screen.onContextItemSelected(trackInfo);
		screen.infoTask.get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Tone E", dialogTitle());
		assertEquals("Artist", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
		assertEquals("1999", screen.trackInfoYear);
	}

	@Test
	public void trackInfoOfAMissingAssetShowsTitleAndDescriptionAndWithoutAnItemSaysSo() throws Exception {
		trackInfoFor(new AudioItem("missing.wav", "Missing", "Not bundled", AudioItem.Source.ASSET));
		assertEquals("Missing", dialogTitle());
		assertEquals("Not bundled", screen.trackInfoDescription);

		trackInfoFor(null);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLiveStreamWhoseStatusPageFailsIsNotAskedAgain() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		AtomicInteger asked = new AtomicInteger();
		server.createContext("/", exchange -> {
			asked.incrementAndGet();
			byte[] page = "<html>no status here</html>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/stream";
			AudioItem live = new AudioItem(url, "Live", "A stream", AudioItem.Source.LIVE);
			trackInfoFor(live);
			assertEquals("Live", dialogTitle());

			trackInfoFor(live);
			assertEquals("Live", dialogTitle());
			assertEquals(1, asked.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void playAndDownloadAsksToPlayThisPlaylistById() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio528518/playlist_969015_841869_528518", "Remote");
		Audio528518_PlaylistManager.setCurrentPlaylist(builder.addTracks(new String[]{"http://localhost/remote.wav"},
				new String[]{"Remote"}, new String[]{"A remote file"}, new String[]{"remote"}).build());
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio528518_PlaylistManager.getActionPrefix()
				+ "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		runStartedServices();
		RoboMenuItem playAndDownload = new RoboMenuItem(0);
		playAndDownload.setGroupId(11);

		screen.onContextItemSelected(playAndDownload);
		Intent download = runStartedServices();

		PendingIntent autoplay = download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
		Intent play = shadowOf(autoplay).getSavedIntent();
		assertEquals(P + "audio.action.PLAY", play.getAction());
		assertEquals("Audio528518/playlist_969015_841869_528518", play.getStringExtra(P + "extra.PLAYLIST_ID"));
	}
}
