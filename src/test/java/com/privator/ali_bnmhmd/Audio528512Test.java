package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Audio528512 opened from the launcher, with its services built by Robolectric and run by hand. */
@RunWith(RobolectricTestRunner.class)
public class Audio528512Test {
	private Application app;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private final Audio528512_PlaylistManager manager = Robolectric.buildService(Audio528512_PlaylistManager.class).create().get();
	private final List<Intent> otherServices = new ArrayList<>();
	private Intent bindAudio, bindCache;
	private ActivityController<Audio528512> controller;
	private Audio528512 screen;
	private RecyclerView recycler;

	@Before
	public void setUp() {
		// Bundled tones are played through asset descriptors, a new data source on every open.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The cache-state scan and the track-info tasks run at once, so no test races them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		bindAudio = new Intent("com.privator.ali_bnmhmd.audio.action.START", null, app, AudioService.class);
		bindCache = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio, new ComponentName(app, AudioService.class), audioService.onBind(bindAudio));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, new ComponentName(app, AudioCacheService.class), cacheService.onBind(bindCache));

		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		controller = Robolectric.buildActivity(Audio528512.class, shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller.get();
		runServices();
		recycler = (RecyclerView) screen.findViewById(R.id.recycler);
	}

	/** LocalBroadcastManager outlives a test, so the screen and the services drop their receivers. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		audioService.onDestroy();
		cacheService.onDestroy();
	}

	/** Hands the intents the app started to the built services, until none is left (binds are listed too). */
	private void runServices() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			String name = intent.getComponent().getClassName();
			if (intent.filterEquals(bindAudio) || intent.filterEquals(bindCache)) continue;
			if (name.equals(AudioService.class.getName())) audioService.onStartCommand(intent, 0, 1);
			else if (name.equals(AudioCacheService.class.getName())) cacheService.onStartCommand(intent, 0, 1);
			else if (name.equals(Audio528512_PlaylistManager.class.getName())) manager.onHandleIntent(intent);
			else otherServices.add(intent);
		}
	}

	private View row(int position) {
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		runServices();
	}

	private void contextItem(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) screen.onContextItemSelected(menu.getItem(i));
		}
		runServices();
	}

	private String title() {
		return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
	}

	@Test
	public void theListShowsTheExpandedTracksAndATapPlaysOne() {
		assertEquals(4, recycler.getAdapter().getItemCount());
		assertEquals("Tone D", ((TextView) row(3).findViewById(R.id.title)).getText().toString());

		row(0).performClick();
		runServices();

		assertTrue(audioService.isPlaying());
		assertEquals("Tone A", title());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void pauseAndNextGoThroughTheService() {
		row(0).performClick();
		runServices();

		click(R.id.pause);
		assertTrue(audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		click(R.id.next);
		assertEquals("Tone B", audioService.getCurrentItem().title);
		assertEquals("Tone B", title());
	}

	@Test
	public void shuffleAndRepeatAreStoredInTheModesFileAndShown() {
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("SHUFFLE", app.getSharedPreferences("com.privator.ali_bnmhmd.AudioActivity", 0).getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", app.getSharedPreferences("com.privator.ali_bnmhmd.AudioActivity", 0).getString("REPEAT_MODE", null));
		Menu menu = new PopupMenu(screen, null).getMenu();
		screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void shareSendsTheNowPlayingText() {
		row(1).performClick();
		runServices();

		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Tone B"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void notificationSoundFromTheContextMenuReachesSetRingtoneService() {
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		contextItem(2, 2);

		Intent intent = otherServices.get(otherServices.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		assertEquals("Tone C", ((AudioItem) intent.getParcelableExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio528512", intent.getStringExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_FOLDER"));
	}

	@Test
	public void trackInfoOpensForABundledTrack() {
		contextItem(0, 6);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Tone A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
	}
}
