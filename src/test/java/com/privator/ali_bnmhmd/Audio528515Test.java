/*
 * Robolectric tests that drive the Audio528515 screen through a ScreenRig rule, which opens the
 * screen, runs the services started through the application and exposes the audio service. Each
 * test starts from the screen opened in setUp. The tests cover playing a tapped track, a
 * context-menu pause, a track-info lookup that ends in a dialog or a toast, the cache sync against
 * files on disk, the write-settings request, and a stopped track staying stopped after recreation.
 * Tests that start background work poll or block on it, then idle the main looper so its result
 * reaches the screen.
 */
package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio528515Test {
	@Rule
	public final ScreenRig<Audio528515, Audio528515_PlaylistManager> rig = new ScreenRig<>(Audio528515.class,
			Audio528515_PlaylistManager.class, Audio528515_PlaylistManager::onHandleIntent);
	private Application app;
	private Audio528515 screen;

	@Before
	public void setUp() {
		// The launcher opens the screen, whose list is expanded by its manager from the bundled arrays.
		screen = rig.open();
		app = rig.app;
	}

	@Test
	public void opensFromTheLauncherAndPlaysATappedTrack() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// Four rows are expected once the manager has expanded the list in setUp; the click below
		// uses the third row.
		assertEquals(4, recycler.getAdapter().getItemCount());

		recycler.getChildAt(2).performClick();
		// The click only starts the audio service; runServices delivers that start so the checks
		// below see the service playing.
		rig.runServices();

		assertTrue(rig.audioService.isPlaying());
		assertEquals("Tone G", rig.audioService.getTitle());
	}

	@Test
	public void pauseFromTheContextMenuActsOnlyOnTheCurrentRow() {
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
		rig.runServices();

		// Row 1 is the row tapped above: the item for row 0 must start no service, while the same
		// item for row 1 pauses playback.
		rig.select(16, 0);
		assertNull(shadowOf(app).getNextStartedService());
		rig.select(16, 1);
		rig.runServices();
		assertTrue(rig.audioService.isPaused());
	}

	/** Waits for the track-info task that the progress dialog started. */
	private void awaitTrackInfo() throws InterruptedException {
		// Polls up to 100 times with a 20 ms sleep, about two seconds, idling the main looper on
		// each pass so the task's result posted there can set showingTrackInfo; on timeout it
		// returns quietly and leaves the caller's asserts to fail.
		for (int i = 0; i < 100 && !screen.showingTrackInfo; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private boolean progressShowing() {
		// A null result means the screen no longer holds dialog 3, the dialog that showDialog(3)
		// opens to start a lookup.
		return shadowOf(screen).getDialogById(3) != null;
	}

	@Test
	public void trackInfoEndsInTheInfoDialogOrElseAToast() throws InterruptedException {
		// select returns true when the screen handled the chosen menu item.
		assertTrue(rig.select(6, 0));
		awaitTrackInfo();
		assertEquals("Tone E", screen.trackInfoTitle);
		assertFalse(progressShowing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// An asset that cannot be opened still ends in the info dialog, without the progress dialog.
		screen.removeDialog(2);
		// Clearing the flag makes awaitTrackInfo wait for the new lookup rather than return at
		// once on the old value.
		screen.showingTrackInfo = false;
		// A one-track playlist whose asset file is not bundled, so the lookup cannot open it.
		screen.pendingItem = new Playlist.PlaylistBuilder("Audio528515/x", "x").addTracks(new String[] { "missing.wav" },
				new String[] { "Missing" }, new String[] { "" }, new String[] { "asset" }).build().getItem(0);
		screen.showDialog(3);
		awaitTrackInfo();
		assertEquals("Missing", screen.trackInfoTitle);
		assertFalse(progressShowing());

		// Without a pending item only a toast says so.
		screen.removeDialog(2);
		screen.showDialog(3);
		// A single idle is enough here because only a toast is expected, not the result of a
		// background task.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progressShowing());
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cacheSyncKeepsOnlyDownloadsWhoseFileIsThere() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A real temporary file stands for a download that exists, while tone_f.wav points at the
		// same path plus ".gone", which does not exist.
		File file = File.createTempFile("tone_e", ".wav");
		AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
		map.setFilePath("tone_e.wav", file.getAbsolutePath());
		map.setDownloaded("tone_e.wav", true);
		map.setFilePath("tone_f.wav", file.getAbsolutePath() + ".gone");
		map.setDownloaded("tone_f.wav", true);

		// get blocks until the task's background work ends; the idle that follows runs its
		// completion on the main thread.
		screen.new CacheSyncTask().execute().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(map.getItem("tone_e.wav").downloaded);
		assertFalse(map.getItem("tone_f.wav").downloaded);
	}

	@Test
	public void writeSettingsIsAskedForThisApp() {
		// MODE_ERRORED for the write-settings op makes the app appear to lack that permission, so
		// choosing the item brings up a dialog asking for it.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		rig.select(2, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button should open the system page for managing write settings, addressed
		// to this package.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
	}

	@Test
	public void aTrackStoppedAfterALaunchThatAskedForItStaysStoppedWhenTheScreenTurns() {
		// The screen opened in setUp is torn down so that a fresh one can start with the
		// AutoPlayTrack extra.
		rig.controller.pause().stop().destroy();
		rig.controller = Robolectric.buildActivity(Audio528515.class,
				new Intent(app, Audio528515.class).putExtra("AutoPlayTrack", 1)).setup();
		rig.runServices();
		assertTrue(rig.audioService.isPlaying());
		// The stop reaches the audio service directly through its own stop action, not through the
		// screen.
		app.startService(new Intent(rig.audioService.getStopAction(), null, app, AudioService.class));
		rig.runServices();

		// recreate builds the screen again from the same intent, which still carries
		// AutoPlayTrack; the track must stay stopped rather than start a second time.
		rig.controller.recreate();
		rig.runServices();

		assertTrue(rig.audioService.isStopped());
	}
}
