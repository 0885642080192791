package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio528514Test {
	private Application app;
	private AudioService audioService;
	private AudioCacheService cacheService;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.privator.ali_bnmhmd.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audioService.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	/** LocalBroadcastManager outlives a test, so the screen and the services drop their receivers. */
	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
		audioService.onDestroy();
		cacheService.onDestroy();
	}

	/** Delivers the started services' intents: the playlist manager's and the audio service's. */
	private void runServices() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.equals(Audio528514_PlaylistManager.class.getName())) {
				Robolectric.buildService(Audio528514_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			} else if (name.equals(AudioService.class.getName())) {
				audioService.onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private ActivityController<Audio528514> controller;

	private Audio528514 openFromLauncher() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(android.R.id.list);
		int row = 0;
		while (!app.getString(R.string.Audio528514_activity_title).equals(list.getAdapter().getItem(row))) row++;
		list.performItemClick(null, row, row);
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		controller = Robolectric.buildActivity(Audio528514.class, opened).setup();
		Audio528514 screen = controller.get();
		// The saved playlist is missing, so the manager expands the bundled .m3u entry.
		runServices();
		return screen;
	}

	private void contextItem(Audio528514 screen, int group, int track) {
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		runServices();
	}

	private RecyclerView list(Audio528514 screen) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(0, 0);
		recycler.layout(0, 0, 1000, 2000);
		return recycler;
	}

	@Test
	public void opensFromTheLauncherExpandsItsPlaylistAndPlaysATappedTrack() {
		Audio528514 screen = openFromLauncher();
		RecyclerView recycler = list(screen);
		assertEquals(3, recycler.getAdapter().getItemCount());

		recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
		runServices();

		assertTrue(audioService.isPlaying());
		assertEquals("Tone 3", audioService.getTitle());
		assertEquals("Tone 3", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void trackInfoOfABundledTrackShowsItsTitleAndDescription() {
		Audio528514 screen = openFromLauncher();
		contextItem(screen, 6, 0);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Tone 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Half a second at 440 Hz", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void stopFromTheContextMenuActsOnlyOnTheCurrentRow() {
		Audio528514 screen = openFromLauncher();
		screen.onTrackSelected(0);
		runServices();

		contextItem(screen, 17, 1);
		assertTrue(audioService.isPlaying());
		contextItem(screen, 17, 0);
		assertTrue(audioService.isStopped());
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
