package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;

/** Audio528522 opened from the launcher, with its services built by Robolectric and run by hand. */
@RunWith(RobolectricTestRunner.class)
public class Audio528522Test {
	private Application app;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private final Audio528522_PlaylistManager manager = Robolectric.buildService(Audio528522_PlaylistManager.class).create().get();
	private ActivityController<Audio528522> controller;
	private Audio528522 screen;
	private RecyclerView recycler;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		app = RuntimeEnvironment.getApplication();
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		Intent bindAudio = new Intent("com.privator.ali_bnmhmd.audio.action.START", null, app, AudioService.class);
		Intent bindCache = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio, new ComponentName(app, AudioService.class), audioService.onBind(bindAudio));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, new ComponentName(app, AudioCacheService.class), cacheService.onBind(bindCache));

		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			if (launcher.getString(R.string.Audio528522_activity_title).equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
		}
		controller = Robolectric.buildActivity(Audio528522.class, shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller.get();
		runServices();
		recycler = (RecyclerView) screen.findViewById(R.id.recycler);
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		manager.onDestroy();
		audioService.onDestroy();
		cacheService.onDestroy();
	}

	/** Hands the intents the app started to the built services, until none is left. */
	private void runServices() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) audioService.onStartCommand(intent, 0, 1);
			// The cache binding shows up here too, without an action: it is no start.
			else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) cacheService.onStartCommand(intent, 0, 1);
			else if (name.equals(Audio528522_PlaylistManager.class.getName())) manager.onHandleIntent(intent);
		}
	}

	private View row(int position) {
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Opens the track-info dialog for an item the bundled list does not hold. */
	private void trackInfoFor(AudioItem item) throws Exception {
		screen.trackInfoItem = item;
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		if (screen.infoTask != null) screen.infoTask.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String dialogTitle() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
	}

	@Test
	public void theManagerExpandsTheListAndATapPlaysATrack() {
		assertEquals(3, recycler.getAdapter().getItemCount());
		assertEquals("Tone G", ((TextView) row(2).findViewById(R.id.title)).getText().toString());

		row(0).performClick();
		runServices();

		assertTrue(audioService.isPlaying());
		assertEquals("Tone E", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void refreshExpandsAgainAndStopsTheSpinner() {
		shadowOf(screen).clickMenuItem(R.id.refresh);
		MenuItem refresh = screen.toolbar.getMenu().findItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		runServices();

		assertNull(refresh.getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio528522_PlaylistManager.getStatus(screen));
	}

	@Test
	public void resetSavedPositionSeeksOnlyForTheCurrentTrack() {
		row(0).performClick();
		runServices();
		screen.findViewById(R.id.pause).performClick();
		runServices();
		audioService.seekTo(1500);
		shadowOf(Looper.getMainLooper()).idle();

		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onContextItemSelected(menu.add(18, 1, 0, "other row"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1500, audioService.getPosition());
		screen.onContextItemSelected(menu.add(18, 0, 0, "current row"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, audioService.getPosition());
	}

	@Test
	public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
		String uri = "http://localhost/tagged.mp3";
		DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		trackInfoFor(new AudioItem(uri, "Tagged", "A remote file", AudioItem.Source.REMOTE));

		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Tagged", dialogTitle());
		assertEquals("Artist", screen.trackInfoArtist);
		assertEquals("1999", screen.trackInfoYear);
	}

	@Test
	public void aLiveStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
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
			assertEquals(url, screen.lastBadHtml);
			assertEquals("Live", dialogTitle());

			ShadowDialog.getLatestDialog().dismiss();
			screen.removeDialog(2);
			screen.trackInfoItem = live;
			screen.showDialog(3);
			assertNull(screen.infoTask);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void trackInfoWithoutAnItemSaysSo() {
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
