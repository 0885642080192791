/*
 * Robolectric tests for the Audio528520 screen, driven through a ScreenRig. Opening the screen
 * lists three tracks and a tap plays one; a track-info lookup on a bundled track reads tags from
 * ShadowMediaMetadataRetriever; and a lookup with nothing pending ends in a toast. Each test opens
 * the screen itself, so the tag test can register its metadata before the screen starts.
 */
package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio528520Test {
	@Rule
	public final ScreenRig<Audio528520, Audio528520_PlaylistManager> rig = new ScreenRig<>(Audio528520.class,
			Audio528520_PlaylistManager.class, Audio528520_PlaylistManager::onHandleIntent);

	@Test
	public void opensFromTheLauncherAndPlaysATappedTrack() {
		rig.open();
		// Two tones, and the bundled playlist file expanded by the manager into its one tone.
		assertEquals(3, rig.list().getAdapter().getItemCount());

		// Row 1, the second entry, is expected to play as "Tone 2".
		rig.row(1).performClick();
		rig.runServices();

		assertTrue(rig.audioService.isPlaying());
		assertEquals("Tone 2", rig.audioService.getTitle());
	}

	@Test
	public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
		// Every asset descriptor reads as the data source "asset", the key the tags below are
		// registered under.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Audio528520 screen = rig.open();

		rig.select(6, 0);
		// get waits for the lookup task, and the idle runs its result on the main thread before
		// the fields are read.
		screen.trackInfoTask.get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Artist", rig.dialogText(R.id.artist_text));
		assertEquals("Album", screen.trackInfoAlbum);
		assertEquals("1999", screen.trackInfoYear);
		assertEquals("Tone 1", screen.trackInfoTitle);
	}

	@Test
	public void trackInfoWithNoTrackPendingSaysItCannotGetIt() {
		Audio528520 screen = rig.open();

		// Nothing has been selected, so dialog 3 shown directly has no track to look up.
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
