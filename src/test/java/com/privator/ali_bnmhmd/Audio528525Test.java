/*
 * Robolectric tests for the Audio528525 screen, using a rig that runs the screen's tasks in place.
 * They cover opening with three tracks and playing one, track info for a bundled track and for a
 * saved track that cannot be opened, a stream whose status page failed, the toast when nothing is
 * pending, and the cache scan that keeps only downloads whose file exists. saveList writes a
 * one-track playlist under the screen's file name before open, so that list is loaded instead of
 * the bundled one.
 */
package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio528525Test {
	@Rule
	public final ScreenRig<Audio528525, Audio528525_PlaylistManager> rig = new ScreenRig<>(Audio528525.class,
			Audio528525_PlaylistManager.class, Audio528525_PlaylistManager::onHandleIntent).runTasksInPlace();

	/** Saves a list as the screen's manager would have, so the screen loads it instead of expanding its own. */
	private void saveList(String file, String type) throws Exception {
		new Playlist.PlaylistFile(new Playlist.PlaylistBuilder("Audio528525/playlist_969015_841869_528525", "Saved")
				.addTracks(new String[] { file }, new String[] { "Saved track" }, new String[] { "Kept" }, new String[] { type }).build())
				.save(rig.app, "Audio528525_playlist.json");
	}

	private void trackInfo(int track) {
		// runServices after the selection lets the lookup and any service work finish before the
		// asserts.
		rig.select(6, track);
		rig.runServices();
	}

	@Test
	public void opensFromTheLauncherExpandsItsPlaylistAndPlaysATappedTrack() {
		rig.open();
		RecyclerView recycler = rig.list();
		assertEquals(3, recycler.getAdapter().getItemCount());

		// findViewHolderForAdapterPosition finds the row by its adapter position rather than by
		// child index.
		recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
		rig.runServices();

		assertTrue(rig.audioService.isPlaying());
		assertEquals("Tone 3", rig.audioService.getTitle());
		assertEquals("Tone 3", rig.text(R.id.track_title));
	}

	@Test
	public void trackInfoOfABundledTrackAndOfOneThatCannotBeOpenedShowsItsTitle() throws Exception {
		Audio528525 screen = rig.open();
		trackInfo(0);
		assertTrue(screen.showingTrackInfo);
		assertEquals("Tone 1", screen.trackTitle);
		// The first screen is torn down so that the next open loads the list saved below.
		rig.controller.pause().stop().destroy();
		rig.runServices();

		// The saved asset is not bundled, yet the dialog still shows the saved title and
		// description.
		saveList("missing.wav", "asset");
		screen = rig.open();
		trackInfo(0);
		assertTrue(screen.showingTrackInfo);
		assertEquals("Saved track", screen.trackTitle);
		assertEquals("Kept", screen.trackDescription);
	}

	@Test
	public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
		// The status page answers 404; two lookups each show the dialog while the server counts
		// one request.
		saveList(rig.serve(404, () -> null), "live");
		Audio528525 screen = rig.open();
		for (int i = 0; i < 2; i++) {
			trackInfo(0);
			assertTrue(screen.showingTrackInfo);
		}
		assertEquals(1, rig.requests.get());
	}

	@Test
	public void trackInfoWithNoTrackLeftSaysSo() {
		rig.open().showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(rig.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cacheScanKeepsDownloadedTracksWhoseFileIsThereAndDropsTheOthers() throws Exception {
		// After the scan, the map returned here must still hold tone_1.wav and must no longer hold
		// tone_2.wav.
		AudioCacheMap map = rig.seedCache("tone_1.wav", "tone_2.wav");
		rig.open();

		// The scan runs when the cache service connects in onStart, once the list is there.
		rig.controller.stop().restart().start();
		// runServices lets the scan started by the reconnect finish before the map is checked.
		rig.runServices();

		assertTrue(map.isInCache("tone_1.wav"));
		assertFalse(map.isInCache("tone_2.wav"));
	}
}
