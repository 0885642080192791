package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio528514Test {
	@Rule
	public final ScreenRig<Audio528514, Audio528514_PlaylistManager> rig = new ScreenRig<>(Audio528514.class,
			Audio528514_PlaylistManager.class, Audio528514_PlaylistManager::onHandleIntent).runTasksInPlace();

	@Test
	public void opensFromTheLauncherExpandsItsPlaylistAndPlaysATappedTrack() {
		// The saved playlist is missing, so the manager expands the bundled .m3u entry.
		rig.open();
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
		assertEquals("Tone 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Half a second at 440 Hz", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void stopFromTheContextMenuActsOnlyOnTheCurrentRow() {
		rig.open().onTrackSelected(0);
		rig.runServices();

		rig.select(17, 1);
		rig.runServices();
		assertTrue(rig.audioService.isPlaying());
		rig.select(17, 0);
		rig.runServices();
		assertTrue(rig.audioService.isStopped());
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
		rig.open();

		// The scan runs when the cache service connects in onStart, once the list is there.
		rig.controller.stop().restart().start();
		rig.runServices();

		assertTrue(map.isInCache("tone_1.wav"));
		assertFalse(map.isInCache("tone_2.wav"));
	}
}
