/*
 * Opens the Audio528514 screen through a ScreenRig that runs its playlist manager and tasks in
 * place. The checks cover expansion of the bundled playlist, playing a tapped track, the
 * track-info and stop menu entries, and the cache scan on restart. They also check that a screen
 * stopped before the audio service connects holds no binding.
 */
package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio528514Test {
	@Rule
	public final ScreenRig<Audio528514, Audio528514_PlaylistManager> rig = new ScreenRig<>(Audio528514.class,
			Audio528514_PlaylistManager.class, Audio528514_PlaylistManager::onHandleIntent).runTasksInPlace();

	@Test
	public void opensFromTheLauncherExpandsItsPlaylistAndPlaysATappedTrack() {
		// The saved playlist is missing, so the manager expands the bundled .m3u entry.
		rig.open();
		// Three rows come from the bundled playlist; row 2 is Tone 3.
		assertEquals(3, rig.list().getAdapter().getItemCount());

		rig.row(2).performClick();
		rig.runServices();

		assertTrue(rig.audioService.isPlaying());
		assertEquals("Tone 3", rig.audioService.getTitle());
		assertEquals("Tone 3", rig.text(R.id.track_title));
	}

	@Test
	public void trackInfoOfABundledTrackShowsItsTitleAndDescription() {
		rig.open();
		rig.select(6, 0);
		rig.runServices();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Tone 1", rig.dialogText(R.id.title_text));
		assertEquals("Half a second at 440 Hz", rig.dialogText(R.id.description_text));
	}

	@Test
	public void stopFromTheContextMenuActsOnlyOnTheCurrentRow() {
		// onTrackSelected(0) starts the first track without a row click.
		rig.open().onTrackSelected(0);
		rig.runServices();

		// Entry 17 on row 1, which is not playing, leaves playback alone; the same entry on row 0
		// stops the service.
		rig.select(17, 1);
		rig.runServices();
		assertTrue(rig.audioService.isPlaying());
		rig.select(17, 0);
		rig.runServices();
		assertTrue(rig.audioService.isStopped());
	}

	@Test
	public void cacheScanKeepsDownloadedTracksWhoseFileIsThereAndDropsTheOthers() throws Exception {
		// Both names start in the map; the scan must keep tone_1.wav and drop tone_2.wav.
		AudioCacheMap map = rig.seedCache("tone_1.wav", "tone_2.wav");
		rig.open();

		// The scan runs when the cache service connects in onStart, once the list is there.
		rig.controller.stop().restart().start();
		rig.runServices();

		assertTrue(map.isInCache("tone_1.wav"));
		assertFalse(map.isInCache("tone_2.wav"));
	}

	@Test
	public void aScreenStoppedBeforeTheAudioServiceConnectsLetsGoOfItsBinding() {
		rig.open();
		// onStart binds again; the screen stops before the connection arrives.
		rig.controller.pause().stop().restart().start();
		// This stop comes before runServices, so the connection never arrives and the screen must
		// unbind on its own.
		rig.controller.stop();

		assertTrue(shadowOf(rig.app).getBoundServiceConnections().isEmpty());
	}
}
