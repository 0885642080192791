package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

/** Audio528523 opened from the launcher, with its services built by Robolectric and run by hand. */
@RunWith(RobolectricTestRunner.class)
public class Audio528523Test {
	private Application app;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private final Audio528523_PlaylistManager manager = Robolectric.buildService(Audio528523_PlaylistManager.class).create().get();
	private Intent bindAudio, bindCache;
	private ActivityController<Audio528523> controller;
	private Audio528523 screen;
	private RecyclerView recycler;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		app = RuntimeEnvironment.getApplication();
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		bindAudio = new Intent("com.privator.ali_bnmhmd.audio.action.START", null, app, AudioService.class);
		bindCache = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio, new ComponentName(app, AudioService.class), audioService.onBind(bindAudio));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, new ComponentName(app, AudioCacheService.class), cacheService.onBind(bindCache));

		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		int position = Arrays.asList(app.getResources().getStringArray(R.array.audio_screen_classes)).indexOf(Audio528523.class.getName());
		((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, position, position);
		controller = Robolectric.buildActivity(Audio528523.class, shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller.get();
		runServices();
		recycler = (RecyclerView) screen.findViewById(R.id.recycler);
	}

	/** The screen's receivers and the services' maps live in static registries that outlast a test. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		audioService.onDestroy();
		cacheService.onDestroy();
	}

	/** Hands the intents the app started to the built services, until none is left. */
	private void runServices() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			String name = intent.getComponent().getClassName();
			if (intent.filterEquals(bindAudio) || intent.filterEquals(bindCache)) continue;
			if (name.equals(AudioService.class.getName())) audioService.onStartCommand(intent, 0, 1);
			else if (name.equals(AudioCacheService.class.getName())) cacheService.onStartCommand(intent, 0, 1);
			else if (name.equals(Audio528523_PlaylistManager.class.getName())) manager.onHandleIntent(intent);
		}
	}

	private View row(int position) {
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		runServices();
	}

	private void contextItem(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) screen.onContextItemSelected(menu.getItem(i));
		}
		runServices();
	}

	private String title() {
		return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
	}

	@Test
	public void theListShowsTheExpandedTracksAndATapPlaysOne() {
		assertEquals(4, recycler.getAdapter().getItemCount());
		assertEquals("Tone H", ((TextView) row(3).findViewById(R.id.title)).getText().toString());

		row(0).performClick();
		runServices();

		assertTrue(audioService.isPlaying());
		assertEquals("Tone E", title());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void pauseNextPrevAndTheContextMenuStopGoThroughTheService() {
		row(0).performClick();
		runServices();

		click(R.id.pause);
		assertTrue(audioService.isPaused());
		click(R.id.next);
		assertEquals("Tone F", title());
		click(R.id.prev);
		assertEquals("Tone E", audioService.getCurrentItem().title);

		contextItem(0, 17);
		assertTrue(audioService.isStopped());
	}

	@Test
	public void refreshExpandsAndSavesThroughTheManager() {
		assertTrue(app.getFileStreamPath("Audio528523_playlist.json").delete());

		shadowOf(screen).clickMenuItem(R.id.refresh);
		runServices();

		assertEquals(PlaylistStatus.SAVED, Audio528523_PlaylistManager.getStatus(screen));
		assertEquals(4, recycler.getAdapter().getItemCount());
		assertTrue(app.getFileStreamPath("Audio528523_playlist.json").exists());
	}

	@Test
	public void trackInfoShowsABundledTrack() throws Exception {
		contextItem(1, 6);
		screen.trackInfoTask.get();
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Tone F", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void aLiveStreamWhoseStatusPageFailsIsNotFetchedAgain() throws Exception {
		// Port 1 on loopback refuses the connection.
		AudioItem live = new AudioItem("http://127.0.0.1:1/stream", "Live", "A stream", AudioItem.Source.LIVE);
		screen.pendingTrackItem = live;
		screen.showDialog(3);
		screen.trackInfoTask.get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(live.uri, screen.lastBadHtml);
		assertEquals("Live", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());

		screen.removeDialog(2);
		screen.pendingTrackItem = live;
		screen.showDialog(3);
		assertNull(screen.trackInfoTask);
	}

	@Test
	public void aCancelledExpansionEndsCancelled() {
		manager.onStartCommand(new Intent("com.privator.ali_bnmhmd.Audio528523.PlaylistManager.action.CANCEL"), 0, 1);
		manager.onHandleIntent(new Intent("com.privator.ali_bnmhmd.Audio528523.PlaylistManager.action.EXPAND"));

		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio528523_PlaylistManager.getStatus(screen));
	}
}
