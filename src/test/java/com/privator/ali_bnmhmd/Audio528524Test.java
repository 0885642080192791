package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio528524Test {
	@Rule
	public final ScreenRig<Audio528524, Audio528524_PlaylistManager> rig = new ScreenRig<>(Audio528524.class,
			Audio528524_PlaylistManager.class, Audio528524_PlaylistManager::onHandleIntent);

	/** Asks for the track info of an item the way the context menu does, and waits for the lookup. */
	private void showTrackInfo(Audio528524 screen, AudioItem item) throws Exception {
		screen.pendingItem = item;
		screen.showDialog(3);
		if (screen.metadataTask != null)
			screen.metadataTask.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensFromTheLauncherAndPlaysATappedTrack() {
		rig.open();
		// Two tones, and the bundled playlist file expanded by the manager into its one tone.
		assertEquals(3, rig.list().getAdapter().getItemCount());

		rig.row(1).performClick();
		rig.runServices();

		assertTrue(rig.audioService.isPlaying());
		assertEquals("Tone 2", rig.audioService.getTitle());
	}

	@Test
	public void aDownloadedTrackWhoseFileIsGoneLosesItsMarkOnceTheCacheIsBound() throws Exception {
		rig.open();
		rig.cacheService.setDownloaded("tone1.wav", true);

		// Coming back to the screen binds the cache again, which checks the list's entries.
		rig.controller.stop().start();
		for (int i = 0; i < 200 && rig.cacheService.isInCache("tone1.wav"); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertFalse(rig.cacheService.isInCache("tone1.wav"));
	}

	@Test
	public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		Audio528524 screen = rig.open();

		rig.select(6, 0);
		screen.metadataTask.get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Artist", rig.dialogText(R.id.artist_text));
		assertEquals("Album", screen.trackAlbum);
		assertEquals("Tone 1", screen.trackTitle);
		assertNull(screen.pendingItem);
	}

	@Test
	public void trackInfoOfAMissingAssetShowsOnlyTitleAndDescription() throws Exception {
		Audio528524 screen = rig.open();

		showTrackInfo(screen, new AudioItem("gone.wav", "Gone", "Not bundled", AudioItem.Source.ASSET));

		assertTrue(screen.showingTrackInfo);
		assertEquals("Gone", screen.trackTitle);
		assertEquals("Not bundled", screen.trackDescription);
		assertEquals("", screen.trackArtist);
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusAndAFailedOneIsNotFetchedAgain() throws Exception {
		String[] page = {"<html><body>5,1,9,50,7,128,Morning Show</body></html>"};
		String url = rig.serve(200, () -> page[0]);
		Audio528524 screen = rig.open();
		AudioItem radio = new AudioItem(url, "Radio", "Live", AudioItem.Source.LIVE);

		showTrackInfo(screen, radio);
		assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Morning Show", screen.trackTitle);
		assertTrue(screen.trackShoutcast.contains(screen.getString(R.string.metadata_current_listeners, 5, 7)));

		// A page that is not a status line: the dialog shows the bare item, and the same
		// stream is then shown without a second fetch.
		page[0] = "not a status page";
		showTrackInfo(screen, radio);
		showTrackInfo(screen, radio);
		assertEquals(2, rig.requests.get());
		assertEquals("Radio", screen.trackTitle);
		assertEquals("", screen.trackShoutcast);
	}

	@Test
	public void trackInfoWithNoTrackPendingSaysItCannotGetIt() {
		Audio528524 screen = rig.open();

		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBundledTrackLookupRecreatedBeforeThePlaylistIsBackEndsInTheInfoDialog() {
		rig.open();
		// The lookup is still running when the screen is recreated (a rotation).
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		rig.select(6, 0);
		rig.controller.recreate();
		Audio528524 screen = rig.controller.get();

		// On a device Activity.restoreManagedDialogs prepares the saved progress dialog now, before the manager has
		// sent the playlist back; Robolectric restores no managed dialog, so the test shows it.
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(screen.showingTrackInfo);
		assertEquals("Tone 1", screen.trackTitle);
	}
}
