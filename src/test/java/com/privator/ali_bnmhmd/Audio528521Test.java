/*
 * Robolectric tests for the Audio528521 screen, using a rig that runs the screen's tasks in place.
 * They cover playback with the play and pause buttons, the time view blinking while paused, the
 * cache scan that runs when the cache service reconnects, track info for a bundled tone, a live
 * stream whose status page failed, and the toast shown when nothing is pending. saveStream writes
 * a playlist file before open, so the screen loads that list instead of its bundled one.
 */
package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio528521Test {
	@Rule
	public final ScreenRig<Audio528521, Audio528521_PlaylistManager> rig = new ScreenRig<>(Audio528521.class,
			Audio528521_PlaylistManager.class, Audio528521_PlaylistManager::onHandleIntent).runTasksInPlace();

	/** Saves a list with one live stream as the screen's manager would have, so the screen loads it. */
	private void saveStream(String uri) throws Exception {
		new Playlist.PlaylistFile(new Playlist.PlaylistBuilder("Audio528521/playlist_969015_841869_528521", "Saved")
				.addTracks(new String[] { uri }, new String[] { "Radio" }, new String[] { "" }, new String[] { "live" }).build())
				.save(rig.app, "Audio528521_playlist.json");
	}

	private void trackInfo(int trackIndex) {
		// The second argument picks the row whose track info is asked for; the idle delivers the
		// result.
		rig.select(6, trackIndex);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensFromTheLauncherAndPlaysATappedTrack() {
		Audio528521 screen = rig.open();
		// The manager has expanded the bundled playlist file into its two tones.
		assertEquals(4, rig.list().getAdapter().getItemCount());

		// Row 3 is the last of four and should play Tone D; playing hides the play button and
		// shows pause.
		rig.list().getChildAt(3).performClick();
		rig.runServices();

		assertTrue(rig.audioService.isPlaying());
		assertEquals("Tone D", rig.text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void theTimeBlinksOnlyWhilePaused() {
		View time = rig.open().findViewById(R.id.time_current);
		rig.list().getChildAt(0).performClick();
		rig.runServices();

		rig.click(R.id.pause);
		// Advancing the main looper by 500 ms lets the blink step run; while paused the time view
		// ends invisible, and after play resumes it ends visible.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, time.getVisibility());

		rig.click(R.id.play);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void theCacheScanOnConnectStopsARowLeftPlaying() {
		rig.open();
		// Marks a row as PLAYING although nothing is playing it.
		rig.cacheService.setStatus("tone_b.wav", CacheItem.CacheState.PLAYING);

		// Stopping and starting the controller connects the cache service again, and its scan
		// should set the row back to STOPPED.
		rig.controller.stop().start();
		rig.runServices();

		assertEquals(CacheItem.CacheState.STOPPED, rig.cacheService.getItem("tone_b.wav").status);
	}

	@Test
	public void trackInfoOfABundledToneShowsItsTitleAndDescription() {
		Audio528521 screen = rig.open();
		trackInfo(0);

		assertTrue(screen.showingTrackInfo);
		assertEquals("Tone A", screen.trackInfoTitle);
		assertEquals("One second at 392 Hz", screen.trackInfoDescription);
	}

	@Test
	public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
		// The status page answers 404, so the status lookup fails.
		saveStream(rig.serve(404, () -> null));
		Audio528521 screen = rig.open();

		// Two lookups of the same stream each show the dialog, yet the server counts one request.
		for (int i = 0; i < 2; i++) {
			trackInfo(0);
			assertTrue(screen.showingTrackInfo);
		}
		assertEquals(1, rig.requests.get());
	}

	@Test
	public void trackInfoWithNoTrackLeftSaysSo() {
		// A freshly opened screen has no pending track, so dialog 3 can only end in the toast.
		rig.open().showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(rig.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
