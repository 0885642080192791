/*
 * Robolectric tests for the Audio528522 screen, opened in setUp through a ScreenRig. They cover
 * the expanded list and playback, refresh with its spinner, resetting a saved position, track info
 * for a tagged remote file, a live stream without a status page, and the toast when no item is
 * set. trackInfoFor sets trackInfoItem directly, shows dialog 3 and waits on infoTask between two
 * main-looper idles, so items outside the bundled list can be looked up.
 */
package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Audio528522Test {
	@Rule
	public final ScreenRig<Audio528522, Audio528522_PlaylistManager> rig = new ScreenRig<>(Audio528522.class,
			Audio528522_PlaylistManager.class, Audio528522_PlaylistManager::onHandleIntent);
	private Audio528522 screen;

	@Before
	public void setUp() {
		screen = rig.open();
	}

	/** Opens the track-info dialog for an item the bundled list does not hold. */
	private void trackInfoFor(AudioItem item) throws Exception {
		screen.trackInfoItem = item;
		screen.showDialog(3);
		// Idling before and after the wait lets both the dialog's start of infoTask and the task's
		// posted result reach the screen.
		shadowOf(Looper.getMainLooper()).idle();
		if (screen.infoTask != null) screen.infoTask.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theManagerExpandsTheListAndATapPlaysATrack() {
		// Three rows after expansion, with Tone G at row 2.
		assertEquals(3, rig.list().getAdapter().getItemCount());
		assertEquals("Tone G", ((TextView) rig.row(2).findViewById(R.id.title)).getText().toString());

		rig.row(0).performClick();
		rig.runServices();

		assertTrue(rig.audioService.isPlaying());
		assertEquals("Tone E", rig.text(R.id.track_title));
	}

	@Test
	public void refreshExpandsAgainAndStopsTheSpinner() {
		// The refresh click puts a spinner in the item's action view; it stays until runServices
		// lets the manager finish, and then the view is cleared and the status reads SAVED.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		MenuItem refresh = screen.toolbar.getMenu().findItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		rig.runServices();

		assertNull(refresh.getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio528522_PlaylistManager.getStatus(screen));
	}

	@Test
	public void resetSavedPositionSeeksOnlyForTheCurrentTrack() {
		rig.row(0).performClick();
		rig.runServices();
		rig.click(R.id.pause);
		// Seeking to 1500 ms while paused gives a saved position that can be reset.
		rig.audioService.seekTo(1500);
		shadowOf(Looper.getMainLooper()).idle();

		// ContextMenuBuilder makes real MenuItems with chosen group and item ids to pass to
		// onContextItemSelected.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// Item id 1 names a row other than the one playing, so the position must stay at 1500;
		// item id 0, the current row, resets it to 0.
		screen.onContextItemSelected(menu.add(18, 1, 0, "other row"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1500, rig.audioService.getPosition());
		screen.onContextItemSelected(menu.add(18, 0, 0, "current row"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rig.audioService.getPosition());
	}

	@Test
	public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
		String uri = "http://localhost/tagged.mp3";
		// The retriever shadow keys metadata by DataSource, so the uri is wrapped with empty
		// headers and the tags register under that key.
		DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		trackInfoFor(new AudioItem(uri, "Tagged", "A remote file", AudioItem.Source.REMOTE));

		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Tagged", rig.dialogText(R.id.title_text));
		assertEquals("Artist", screen.trackInfoArtist);
		assertEquals("1999", screen.trackInfoYear);
	}

	@Test
	public void aLiveStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
		// The page answers 200 but holds no status line.
		String url = rig.serve(200, () -> "<html>no status here</html>");
		AudioItem live = new AudioItem(url, "Live", "A stream", AudioItem.Source.LIVE);
		trackInfoFor(live);
		// lastBadHtml records the url whose status page could not be read.
		assertEquals(url, screen.lastBadHtml);
		assertEquals("Live", rig.dialogText(R.id.title_text));

		// The dialog is dismissed and dialog 2 removed, so a new showDialog(3) goes through the
		// lookup path again.
		ShadowDialog.getLatestDialog().dismiss();
		screen.removeDialog(2);
		screen.trackInfoItem = live;
		screen.showDialog(3);
		// With the url already recorded as bad, no task starts, yet the dialog still shows after
		// idling.
		assertNull(screen.infoTask);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void trackInfoWithoutAnItemSaysSo() {
		// No trackInfoItem is set, so showing dialog 3 must end in the toast.
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
