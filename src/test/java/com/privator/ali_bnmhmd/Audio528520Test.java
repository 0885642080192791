package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio528520Test {
	private static final String P = "com.privator.ali_bnmhmd.";

	private Application app;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private ActivityController<Audio528520> controller;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		app = RuntimeEnvironment.getApplication();
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(P + "audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), audioService.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	/** LocalBroadcastManager outlives a test, so the screen and the services drop their receivers. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		audioService.onDestroy();
		cacheService.onDestroy();
	}

	/** Opens the screen the way a user does: its entry in the launcher's list. */
	private Audio528520 openFromLauncher() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		int position = Arrays.asList(app.getResources().getStringArray(R.array.audio_screen_classes)).indexOf(Audio528520.class.getName());
		((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, position, position);
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		controller = Robolectric.buildActivity(Audio528520.class, opened).setup();
		Audio528520 screen = controller.get();
		deliverStartedServices();
		return screen;
	}

	/** Hands what the screen started to the real AudioService and to its playlist manager. */
	private void deliverStartedServices() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			String name = started.getComponent().getClassName();
			if (AudioService.class.getName().equals(name)) {
				audioService.onStartCommand(started, 0, 1);
			} else if (Audio528520_PlaylistManager.class.getName().equals(name)) {
				Robolectric.buildService(Audio528520_PlaylistManager.class).create().get().onHandleIntent(started);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void opensFromTheLauncherAndPlaysATappedTrack() {
		Audio528520 screen = openFromLauncher();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// Two tones, and the bundled playlist file expanded by the manager into its one tone.
		assertEquals(3, list.getAdapter().getItemCount());

		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		deliverStartedServices();

		assertTrue(audioService.isPlaying());
		assertEquals("Tone 2", audioService.getTitle());
	}

	@Test
	public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Audio528520 screen = openFromLauncher();
		RoboMenuItem trackInfo = new RoboMenuItem(0);
		trackInfo.setGroupId(6);

		screen.onContextItemSelected(trackInfo);
		screen.trackInfoTask.get();
		shadowOf(Looper.getMainLooper()).idle();

		TextView artist = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
		assertEquals("Artist", artist.getText().toString());
		assertEquals("Album", screen.trackInfoAlbum);
		assertEquals("1999", screen.trackInfoYear);
		assertEquals("Tone 1", screen.trackInfoTitle);
	}

	@Test
	public void trackInfoWithNoTrackPendingSaysItCannotGetIt() {
		Audio528520 screen = openFromLauncher();

		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
