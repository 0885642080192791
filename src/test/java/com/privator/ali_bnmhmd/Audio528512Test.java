/*
 * Drives the Audio528512 screen through a ScreenRig that pairs it with its playlist manager and
 * runs tasks in place. The checks cover the list of expanded bundled tracks, playback through
 * AudioService, the shuffle and repeat modes kept in preferences, sharing, the ringtone and
 * track-info context menu entries, and a launch extra that picks a track. Every test but the last
 * starts from the screen opened in setUp; the last rebuilds the activity with its own intent.
 */
package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio528512Test {
	/**
	 * A rule, so the rig wraps each test; the manager's onHandleIntent is handed in as a method
	 * reference for the rig to call.
	 */
	@Rule
	public final ScreenRig<Audio528512, Audio528512_PlaylistManager> rig = new ScreenRig<>(Audio528512.class,
			Audio528512_PlaylistManager.class, Audio528512_PlaylistManager::onHandleIntent).runTasksInPlace();
	private Audio528512 screen;

	@Before
	public void setUp() {
		screen = rig.open();
	}

	@Test
	public void theListShowsTheExpandedTracksAndATapPlaysOne() {
		// Four rows, one per bundled track; the playlist manager checks expand the same playlist
		// to four tracks, the fourth being Tone D.
		assertEquals(4, rig.list().getAdapter().getItemCount());
		assertEquals("Tone D", ((TextView) rig.row(3).findViewById(R.id.title)).getText().toString());

		rig.row(0).performClick();
		// The click's work reaches AudioService only after runServices, so playing state is
		// checked after it.
		rig.runServices();

		assertTrue(rig.audioService.isPlaying());
		assertEquals("Tone A", rig.text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void pauseAndNextGoThroughTheService() {
		rig.row(0).performClick();
		rig.runServices();

		rig.click(R.id.pause);
		assertTrue(rig.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		rig.click(R.id.next);
		// Next moves from Tone A, the first row, to Tone B, the second, in both the service and
		// the screen.
		assertEquals("Tone B", rig.audioService.getCurrentItem().title);
		assertEquals("Tone B", rig.text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatAreStoredInTheModesFileAndShown() {
		rig.click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		rig.click(R.id.indicator_repeat);
		// After one click the repeat indicator shows the repeat-one icon.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		// The modes are stored as enum names in the AudioActivity preferences file; the menu item
		// has just moved repeat from one track to all tracks.
		assertEquals("SHUFFLE", rig.app.getSharedPreferences("com.privator.ali_bnmhmd.AudioActivity", 0).getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", rig.app.getSharedPreferences("com.privator.ali_bnmhmd.AudioActivity", 0).getString("REPEAT_MODE", null));
		Menu menu = new PopupMenu(screen, null).getMenu();
		screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		// onPrepareOptionsMenu must check the items that match the stored modes.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void shareSendsTheNowPlayingText() {
		rig.row(1).performClick();
		rig.runServices();

		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The text is the listening_to string filled with the current title, Tone B from row 1.
		assertEquals(screen.getString(R.string.listening_to, "Tone B"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void notificationSoundFromTheContextMenuReachesSetRingtoneService() {
		// SetRingtoneService relies on the screen to check permission and storage first, so both
		// are granted here.
		shadowOf(rig.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// Row 2 (Tone C), menu entry 2; the started intent must carry the track and the playlist's
		// asset folder.
		rig.selectFromMenu(2, 2);

		Intent intent = rig.lastStarted();
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		assertEquals("Tone C", ((AudioItem) intent.getParcelableExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio528512", intent.getStringExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_FOLDER"));
	}

	@Test
	public void trackInfoOpensForABundledTrack() {
		// Menu entry 6 on row 0 opens the track info dialog for Tone A.
		rig.selectFromMenu(6, 0);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Tone A", rig.dialogText(R.id.title_text));
	}

	@Test
	public void aTrackTheServiceMovedToWhileTheScreenWasStoppedStaysCurrentAndResumes() {
		rig.row(0).performClick();
		rig.runServices();
		// The screen stops while Tone A plays, then the service alone is sent its next action, so
		// it moves to Tone B unseen by the screen.
		rig.controller.pause().stop();
		rig.app.startService(new Intent(rig.audioService.getNextAction(), null, rig.app, AudioService.class));
		rig.runServices();
		// After restarting, Tone B must stay current: a pause and play still play it and its row
		// shows the playing marker.
		rig.controller.restart().start().resume();
		rig.runServices();

		rig.click(R.id.pause);
		rig.click(R.id.play);
		assertEquals("Tone B", rig.audioService.getCurrentItem().title);
		assertEquals(View.VISIBLE, rig.row(1).findViewById(R.id.playing).getVisibility());
	}

	@Test
	public void shuffleFromTheMenuRedrawsTheRowsInTheNewOrder() {
		// After shuffling, each row must show the title at the same position in the adapter.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);

		PlaylistAdapter adapter = (PlaylistAdapter) rig.list().getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++)
			assertEquals(adapter.getItem(i).title, ((TextView) rig.row(i).findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void aLaunchAskingForATrackPlaysItOnAnIdleService() {
		// The old screen is destroyed, so the new one, launched with AutoPlayTrack 1 (Tone B),
		// meets a service that plays nothing.
		rig.controller.pause().stop().destroy();
		rig.controller = Robolectric.buildActivity(Audio528512.class,
				new Intent(rig.app, Audio528512.class).putExtra("AutoPlayTrack", 1)).setup();
		rig.runServices();

		assertTrue(rig.audioService.isPlaying());
		assertEquals("Tone B", rig.audioService.getCurrentItem().title);
	}
}
