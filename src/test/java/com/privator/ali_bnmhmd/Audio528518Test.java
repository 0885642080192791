/*
 * Robolectric tests for the Audio528518 screen, driven through a ScreenRig rule. setUp makes every
 * asset file descriptor read as the data source "asset", so tags registered under that key with
 * ShadowMediaMetadataRetriever reach the screen's lookup. The tests cover playing a tapped track,
 * writing the shuffle and repeat modes to shared preferences, track info for a bundled track, a
 * missing asset, no item and a live stream, and the autoplay intent carried by a download request.
 * trackInfoFor bypasses the menu: it sets trackInfoItem, shows dialog 3, blocks on infoTask and
 * idles the main looper.
 */
package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio528518Test {
	/**
	 * Package prefix used to build the preference file name, intent actions and extra keys checked
	 * below.
	 */
	private static final String P = "com.privator.ali_bnmhmd.";

	@Rule
	public final ScreenRig<Audio528518, Audio528518_PlaylistManager> rig = new ScreenRig<>(Audio528518.class,
			Audio528518_PlaylistManager.class, Audio528518_PlaylistManager::onHandleIntent);
	private Audio528518 screen;

	@Before
	public void setUp() {
		// A bundled track's descriptor is read as the data source "asset".
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Its manager loads, then expands the playlist.
		screen = rig.open();
	}

	/** Asks for the item's track info, as the context menu does, and waits for the lookup. */
	private void trackInfoFor(AudioItem item) throws Exception {
		screen.trackInfoItem = item;
		screen.showDialog(3);
		// infoTask can be null when no lookup starts; then only the idle runs.
		if (screen.infoTask != null)
			screen.infoTask.get();
		// Idling delivers the task's result on the main thread, where the dialog or the toast is
		// made.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensFromTheLauncherExpandsItsPlaylistAndPlaysATappedTrack() {
		// Two bundled tones and the two of the bundled playlist file.
		assertEquals(4, rig.list().getAdapter().getItemCount());

		// Row 3 is expected to be Tone H, and starting playback should make the pause button
		// visible.
		rig.row(3).performClick();
		rig.runServices();

		assertTrue(rig.audioService.isPlaying());
		assertEquals("Tone H", rig.text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void shuffleAndRepeatGoToTheModesFileAllScreensShare() {
		// The clicks should write both modes to the preference file named for AudioActivity rather
		// than for this screen, and pass the repeat mode on to the audio service.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

		SharedPreferences modes = rig.app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audioService.getRepeatMode());
	}

	@Test
	public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
		// Tags are registered under "asset", the key that setUp makes every asset descriptor read
		// as.
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		rig.select(6, 0);
		// get blocks until the background lookup has finished; the idle then lets its result fill
		// the dialog.
		screen.infoTask.get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Tone E", rig.dialogText(R.id.title_text));
		assertEquals("Artist", rig.dialogText(R.id.artist_text));
		assertEquals("1999", screen.trackInfoYear);
	}

	@Test
	public void trackInfoOfAMissingAssetShowsTitleAndDescriptionAndWithoutAnItemSaysSo() throws Exception {
		// The asset is not bundled, so no tags can be read, but the dialog still shows the item's
		// own title and description.
		trackInfoFor(new AudioItem("missing.wav", "Missing", "Not bundled", AudioItem.Source.ASSET));
		assertEquals("Missing", rig.dialogText(R.id.title_text));
		assertEquals("Not bundled", screen.trackInfoDescription);

		// A null item starts no lookup and ends in the toast instead of the dialog.
		trackInfoFor(null);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLiveStreamWhoseStatusPageFailsIsNotAskedAgain() throws Exception {
		// The page answers 200 but holds no status line, so reading the stream's status fails.
		String url = rig.serve(200, () -> "<html>no status here</html>");
		AudioItem live = new AudioItem(url, "Live", "A stream", AudioItem.Source.LIVE);
		trackInfoFor(live);
		assertEquals("Live", rig.dialogText(R.id.title_text));

		trackInfoFor(live);
		assertEquals("Live", rig.dialogText(R.id.title_text));
		// The server counted one request: the second lookup of the same url still shows the dialog
		// but does not fetch the page again.
		assertEquals(1, rig.requests.get());
	}

	@Test
	public void playAndDownloadAsksToPlayThisPlaylistById() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// This id is what the autoplay intent must carry back to the player.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio528518/playlist_969015_841869_528518", "Remote");
		Audio528518_PlaylistManager.setCurrentPlaylist(builder.addTracks(new String[]{"http://localhost/remote.wav"},
				new String[]{"Remote"}, new String[]{"A remote file"}, new String[]{"remote"}).build());
		// Broadcasting PLAYLIST_LOADED with the default category lets the screen take up the
		// playlist just made current.
		LocalBroadcastManager.getInstance(rig.app).sendBroadcast(new Intent(Audio528518_PlaylistManager.getActionPrefix()
				+ "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		rig.runServices();

		// Choosing this item on the remote row should start FileDownloader with a PendingIntent
		// that plays the playlist by its id.
		rig.select(11, 0);
		rig.runServices();
		Intent download = rig.lastStarted();

		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		// shadowOf unwraps the PendingIntent to read the intent it would send.
		PendingIntent autoplay = download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
		Intent play = shadowOf(autoplay).getSavedIntent();
		assertEquals(P + "audio.action.PLAY", play.getAction());
		assertEquals("Audio528518/playlist_969015_841869_528518", play.getStringExtra(P + "extra.PLAYLIST_ID"));
	}
}
