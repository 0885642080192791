/*
 * Robolectric tests for the Audio528523 screen, opened in setUp through a ScreenRig. They cover
 * the expanded list and playback; pause, next, previous and a context-menu stop acting on the
 * audio service; refresh saving the playlist; track info for a bundled track and for a live stream
 * whose status page fails; and a cancelled expansion. Each control click is checked straight away
 * on the audio service, while manager work waits for runServices.
 */
package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio528523Test {
	@Rule
	public final ScreenRig<Audio528523, Audio528523_PlaylistManager> rig = new ScreenRig<>(Audio528523.class,
			Audio528523_PlaylistManager.class, Audio528523_PlaylistManager::onHandleIntent);
	private Audio528523 screen;

	@Before
	public void setUp() {
		screen = rig.open();
	}

	@Test
	public void theListShowsTheExpandedTracksAndATapPlaysOne() {
		// Four rows after expansion, with Tone H last.
		assertEquals(4, rig.list().getAdapter().getItemCount());
		assertEquals("Tone H", ((TextView) rig.row(3).findViewById(R.id.title)).getText().toString());

		rig.row(0).performClick();
		rig.runServices();

		assertTrue(rig.audioService.isPlaying());
		assertEquals("Tone E", rig.text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void pauseNextPrevAndTheContextMenuStopGoThroughTheService() {
		rig.row(0).performClick();
		rig.runServices();

		// These clicks are checked without runServices, so each one already shows on the audio
		// service.
		rig.click(R.id.pause);
		assertTrue(rig.audioService.isPaused());
		rig.click(R.id.next);
		assertEquals("Tone F", rig.text(R.id.track_title));
		rig.click(R.id.prev);
		assertEquals("Tone E", rig.audioService.getCurrentItem().title);

		// The context-menu stop for row 0 should leave the service stopped.
		rig.selectFromMenu(17, 0);
		assertTrue(rig.audioService.isStopped());
	}

	@Test
	public void refreshExpandsAndSavesThroughTheManager() {
		// The assert also confirms that setUp left a saved file; deleting it shows that the
		// refresh writes it anew.
		assertTrue(rig.app.getFileStreamPath("Audio528523_playlist.json").delete());

		shadowOf(screen).clickMenuItem(R.id.refresh);
		rig.runServices();

		assertEquals(PlaylistStatus.SAVED, Audio528523_PlaylistManager.getStatus(screen));
		assertEquals(4, rig.list().getAdapter().getItemCount());
		assertTrue(rig.app.getFileStreamPath("Audio528523_playlist.json").exists());
	}

	@Test
	public void trackInfoShowsABundledTrack() throws Exception {
		// Track info for row 1, expected to be Tone F.
		rig.selectFromMenu(6, 1);
		screen.trackInfoTask.get();
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Tone F", rig.dialogText(R.id.title_text));
	}

	@Test
	public void aLiveStreamWhoseStatusPageFailsIsNotFetchedAgain() throws Exception {
		// Port 1 on loopback refuses the connection.
		AudioItem live = new AudioItem("http://127.0.0.1:1/stream", "Live", "A stream", AudioItem.Source.LIVE);
		// pendingTrackItem is set directly so the lookup runs for an item that is not in the list.
		screen.pendingTrackItem = live;
		screen.showDialog(3);
		// get waits for the refused connection to fail; the uri is then recorded in lastBadHtml
		// and the dialog shows only the item's title.
		screen.trackInfoTask.get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(live.uri, screen.lastBadHtml);
		assertEquals("Live", rig.dialogText(R.id.title_text));

		// Removing dialog 2 lets it be built again; with the uri recorded as bad, showDialog(3)
		// starts no new task.
		screen.removeDialog(2);
		screen.pendingTrackItem = live;
		screen.showDialog(3);
		assertNull(screen.trackInfoTask);
	}

	@Test
	public void aCancelledExpansionEndsCancelled() {
		// CANCEL goes through onStartCommand before EXPAND is handled directly, so the expansion
		// sees the cancel and ends in CANCELLED_EXPANDING.
		rig.manager.onStartCommand(new Intent("com.privator.ali_bnmhmd.Audio528523.PlaylistManager.action.CANCEL"), 0, 1);
		rig.manager.onHandleIntent(new Intent("com.privator.ali_bnmhmd.Audio528523.PlaylistManager.action.EXPAND"));

		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio528523_PlaylistManager.getStatus(screen));
	}
}
