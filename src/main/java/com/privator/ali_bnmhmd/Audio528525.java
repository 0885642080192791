/*
 * An Android activity that shows one audio playlist in a RecyclerView, with play, pause, previous,
 * next, seek, shuffle and repeat controls, and drives playback through a bound AudioService.
 * onStart binds AudioService and AudioCacheService and registers three local broadcast receivers;
 * onStop unbinds and unregisters them, so service references are only dependable between those two
 * calls. The playlist is built directly from resource arrays or, when it is expandable, loaded,
 * expanded and saved by Audio528525_PlaylistManager, which reports back through
 * PlaylistManagerReceiver. Context-menu commands set ringtones through a chain of permission
 * dialogs, share tracks, fetch track metadata shown in dialogs 3 and 2, and manage cached
 * downloads, while CacheSyncTask reconciles each item's cache flags in the background.
 */
package com.privator.ali_bnmhmd;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the adapter's track-click and
 * context-menu callback, so PlaylistAdapter calls onTrackSelected and buildContextMenu on this
 * instance.
 */
public class Audio528525
		extends AndromoActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextListener
{
	private static boolean enabled = true;
	/**
	 * A single checker held in a static field is shared by every instance of this activity;
	 * isParentReachable passes it this activity and the fixed key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The base class gets the candidate parent class names from the string array resource
		// rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	//region MEMBER VARIABLES

	private int toolbarColor;
	/**
	 * The last text put in the title bar by setTrackTitle. It is saved and restored across
	 * recreation, and updatePlayerUi and the receivers compare it with the no_track string to
	 * decide whether a new title may replace it.
	 */
	private String statusText;

	// Binding to/unbinding from the services.
	private boolean serviceBound = false;
	/**
	 * serviceBinding is set as soon as bindService is issued and serviceBound only once
	 * onServiceConnected runs; onStop unbinds when either is set, so a connection still in
	 * progress is also released.
	 */
	private boolean serviceBinding = false;
	/**
	 * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
	 * the binding; callers check it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set from the return value of bindService in onStart, so onStop unbinds even when the
	 * connection callback has not arrived yet.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcasts;
	private CacheHelper cacheHelper;

	/**
	 * Created anew on every cache connection and cancelled in onStop, so a background scan never
	 * runs while the activity is stopped.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * True while the track info dialog (id 2) is meant to be visible. The OK button and cancel
	 * clear it, onPrepareDialog refuses to fill the dialog without it, and it survives recreation
	 * through the saved state.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is captured from the live view in
	 * onSaveInstanceState, reapplied by onPrepareDialog, and reset to 0 whenever freshly fetched
	 * info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are filled by setTrackInfo or the metadata callback and read by
	 * onPrepareDialog; a null or empty value hides the matching section of the dialog.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Item whose metadata is being fetched. Group 6 of the context menu sets it before
	 * showDialog(3), onPrepareDialog reads it to start the fetch, and it is cleared when loading
	 * finishes or is cancelled; it is also parcelled into the saved state.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	MetadataTask infoTask;
	/**
	 * Written by the StreamInfoTask error callback and read by hasNewHtml; when a track's uri
	 * equals this value, onPrepareDialog skips the network fetch and shows empty stream metadata
	 * at once.
	 */
	volatile String lastBadHtml;

	/**
	 * Decides where the playlist comes from: true means the playlist manager loads or expands it
	 * and a refresh menu action is offered, false means it is built directly from the resource
	 * arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track starts as soon as both the playlist and the service exist; both
	 * places that act on it clear it afterwards.
	 */
	private boolean startupPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only while the menu keeps the refresh item, that is when needRefreshAction is true;
	 * showRefreshProgress puts a spinner action view on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress that arrived before the options menu existed;
	 * onCreateOptionsMenu honours it and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;	// Updated in onCreateOptionsMenu
	private Playlist playlist;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means the theme index has not been looked up yet; onCreate fills it once and the share
	 * fallbacks pass it to AppLabels.getAppLabel.
	 */
	int appNameIndex = -1;
	/**
	 * Carry a ringtone request through the permission dialogs, the system settings screen and
	 * onRequestPermissionsResult; -1 in either means no request is pending, and every cancel or
	 * completion path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerMode = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * Replaced by applyToolbarColors once the toolbar theme resolves; themeColor marks active
	 * controls and tintColor the inactive shuffle and repeat icons.
	 */
	private int themeColor = -536870913;
	private int tintColor = -536870913;		// A tint of themeColor

	/**
	 * Each flag gates one context-menu command; onContextItemSelected checks the same flag again
	 * before acting on the selection.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean shareActionEnabled = true;

	/**
	 * Flipped on every tick of the blink timer, so the current time alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted work runs on the UI thread; the metadata callbacks use
	 * it to touch dialogs from a background completion.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	/**
	 * Track index asked for by the launching intent; -1 means none. It is consumed once both the
	 * playlist and the service exist and then reset, so a reconnect does not start it again.
	 */
	private int autoPlayIndex = -1;
	private boolean retainedFlag;

	//endregion

	//region SERVICE BINDING

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through a reference whose get may return null, which
			// is why the later steps check audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Immediately update the UI.
			updatePlayerUi();

			// When this activity's playlist is the one paused in the service, the current time
			// starts blinking straight away.
			if (audioService != null &&
					isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}

			// Sync the local playlist with the service.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service already holds an equivalent playlist, the activity adopts
					// the service's instance so both share one current index and playback state,
					// and the adapter is pointed at it too.
					if (playlist.sameAs(servicePlaylist))
					{
						playlist = servicePlaylist;

						// The next start begins at position 0 and the service is told not to
						// resume on start, so adopting a playlist does not continue an old
						// position.
						audioService.startPosition = 0;
						audioService.setResumeOnStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// The service has no playlist yet, so give it the local one.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);
				}

				// A requested track plays only if the service is stopped, or paused on a different
				// playlist; anything already playing is left alone. Unlike refreshPlaylistView, a
				// pending startup here plays track 0 without checking the playback state.
				if (autoPlayIndex >= 0)
				{
					boolean playlistsEqual = playlist.sameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual))
						playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					startupPending = false;
				}
				else if (startupPending)
				{
					playTrack(0);
					startupPending = false;
				}
			}

			// Set state of shuffle and repeat UI elements.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The current cache file is set before the old per-activity file is merged into it and
			// deleted, and both happen before CacheSyncTask starts, because the task reads this
			// service's items.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Tell it what files it should use.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio528525_cache.dat");
			// The activity field must be set before execute because doInBackground reads the
			// playlist and both services through it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio528525.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// cacheHelper belongs to the lost connection and is dropped with it.
			cacheHelper = null;
		}
	};

	//endregion

	// Timer to handle blinking of the current time while paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run()
		{
			// Each tick shows the time if it was hidden and hides it if it was shown; nothing
			// happens while the time view has not been looked up yet.
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Runnable to update the progress bar each second.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// A position of -1 means the service has none; the bar then gets -1 and the
					// label shows "0:00".
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The updater reschedules itself one second later only while playing, so it
					// stops by itself on pause or stop and updatePlayerUi restarts it; once onStop
					// clears seekBar the loop also ends.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	//============================================================================================
	//region ACTIVITY LIFECYCLE

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio528525_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The body is empty and super is not called, so the base class's leave-hint handling does not
	 * run for this activity.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Builds the player controls, restores saved state, then picks the playlist source; services
	 * are bound later in onStart, so audioService is normally still null here.
	 */
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

		localBroadcasts = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio528525_activity_title);

		// Get references to the player UI elements (if any).
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is inflated with the music controls layout; NO_ID leaves the inflated root with
		// the id from its own layout. If no stub is found, the controls are looked up directly.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The list is sized by its container, not its contents, so item changes do not trigger a
		// full relayout.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The theme index is looked up only once per instance.
		if (appNameIndex == -1)
		{
			appNameIndex = AppLabels.getThemeIndex(this);
		}

		// True when the saved state shows the info dialog was open or a metadata fetch was in
		// progress; it selects the playlist age limit below.
		boolean restoredTrackInfo;
		if (savedState != null)
		{
			restoredTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredTrackInfo;
			// The key must match the one written in onSaveInstanceState, including its odd
			// spelling.
			lastBadHtml = savedState.getString("LastBad7Html");

			trackInfoItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				restoredTrackInfo = true;
			trackTitle = savedState.getString("TrackInfoTitle");
			trackAlbum = savedState.getString("TrackInfoAlbum");
			trackArtist = savedState.getString("TrackInfoArtist");
			trackYear = savedState.getString("TrackInfoYear");
			trackShoutcast = savedState.getString("TrackInfoShoutcast");
			trackDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

			statusText = savedState.getString("StatusText");
			// The saved title is shown at once so the bar is not blank until the service connects.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoredTrackInfo = false;

		Intent intent = getIntent();
		// Read only on a fresh start, so a rotation does not start the requested track again.
		if (intent != null && savedState == null)
		{
			// Notification triggers will cause this value to be positive.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startupPending = false;

		// When the playlist manager is already loading or expanding, no second request is sent;
		// the result arrives later through PlaylistManagerReceiver.
		if (!Audio528525_PlaylistManager.isLoadingOrExpanding(this))
		{
			// On this path the expandable flag is always recomputed from the track types and
			// files, overriding any restored value.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio528525_track_types, R.array.Audio528525_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Unless track info is being shown or restored, only accept a saved
				// playlist that is less than one day old.
				long maxAgeMillis;
				// Normally a saved playlist younger than 24 * 60 * 60 * 1000 = 86,400,000 ms is
				// accepted; while track info is shown or restored, 0 is passed as the age limit
				// instead.
				if (!showingTrackInfo && !restoredTrackInfo)
					maxAgeMillis = 24 * 60 * 60 * 1000;
				else
					maxAgeMillis = 0;

				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Build the playlist from the local resource files.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same playlist key is used when expanding, so the service can recognise the
				// result as the same playlist.
				builder.playlistKey = "Audio528525/playlist_969015_841869_528525";
				Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(
						this,
						R.array.Audio528525_track_files,
						R.array.Audio528525_track_titles,
						R.array.Audio528525_track_descriptions,
						R.array.Audio528525_track_types);
				// Shuffle and repeat come from the shared preferences, and the player class name
				// is stored in the playlist.
				resourceBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.playerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				// Attaches or updates the adapter and may autostart a track, although the service
				// is usually not bound yet at this point.
				refreshPlaylistView();
			}
		}
		else
		{
			// Only a fresh start recomputes the flags while the manager is busy; after recreation
			// the saved values stand.
			if (savedState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio528525_track_types, R.array.Audio528525_track_files);
			if (Audio528525_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Assign mediaplayer to streams with volume rockers.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The current display rotation is recorded at creation.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 tells applyToolbarColors to read the colours from the toolbar theme rather than from
		// a supplied colour.
		applyToolbarColors(-1);
	}

	/**
	 * Sets themeColor and tintColor and applies them to the player controls. themeColor goes to
	 * the play, pause, previous and next icons and the title and time labels, tintColor to the
	 * shuffle and repeat icons.
	 */
	private void applyToolbarColors(int tintBase)
	{
		// Set themeColor -- the color of the text and indicators.
		if (tintBase == -1)
		{
			// A tintBase of -1 means no colour was supplied; if the toolbar theme attribute also
			// resolves to 0, themeColor keeps its previous value.
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				themeColor = ThemeUtils.readStyleColor(ThemeUtils.resolveThemeStyle(this, toolbarThemeId));
			}
		}
		else
			themeColor = tintBase;

		// Set tintColor.
		// themeColor for text and indicators.
		// tintColor for the shuffle and repeat status icons.
		tintColor = themeColor;
		// tintColor starts equal to themeColor and is replaced by the theme style's colour, with
		// themeColor passed as the second argument, when the toolbar theme resolves.
		int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			tintColor = ThemeUtils.readStyleColor(ThemeUtils.resolveThemeStyle(this, toolbarThemeId), themeColor);
		}

		// Set the theme color on the play button.
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		// Set the theme color on the pause button.
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		// Set the theme color on the text elements.
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(themeColor);
		TextView currentText = (TextView)findViewById(R.id.time_current);
		if (currentText != null)
			currentText.setTextColor(themeColor);

		// Set the theme color on prev/next buttons.
		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null)
			prevIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null)
			nextIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		// Set the tint color on shuffle/repeat buttons.
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
			shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
			repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		// Set the theme color on the time total label.
		TextView totalText = (TextView)findViewById(R.id.time_total);
		if (totalText != null)
			totalText.setTextColor(themeColor);
	}

	/**
	 * A swatch of -1 means no colour was extracted, so the player background stays as it was, but
	 * the text and icon colours are still reapplied from tintBase.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int tintBase)
	{
		// Color the player background the same as the toolbar.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout playerBackground = (LinearLayout)findViewById(R.id.music_controls);
			if (playerBackground != null)
				playerBackground.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(tintBase);
	}

	/**
	 * Lowercasing "Audio" gives the event name "audio_event".
	 */
	private static String eventName() { return "Audio".toLowerCase() + "_event"; }

	/**
	 * Called after onCreate and also after onStop on future loads.
	 */
	@Override
	protected void onStart()
	{
		// Reads the player type, binds both services and registers the three local receivers; each
		// step is guarded so a repeated onStart does not do it twice.
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// Connect to the audio service (starting it if necessary).
		if (!serviceBound && !serviceBinding)
		{
			// Set before binding, so a second onStart before the connection arrives does not bind
			// twice. onStop clears it when it unbinds.
			serviceBinding = true;
			// serviceBinding is set just before this so a second onStart before the connection
			// arrives does not bind again; the START action lets the service know it is being
			// started for playback.
			Intent intent = new Intent(
					"com.privator.ali_bnmhmd.audio.action.START",
					null,
					this,
					AudioService.class);
			// Player type 0 is the value every play intent in this activity carries.
			intent.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// AudioCacheService is bound by its class name alone, with no action.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Set up receivers for responding to the audio service.
		if (audioReceiver == null)
		{
			// All five service broadcasts go to one receiver, which dispatches on the action
			// string.
			IntentFilter audioFilter = new IntentFilter("com.privator.ali_bnmhmd.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.privator.ali_bnmhmd.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.privator.ali_bnmhmd.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.privator.ali_bnmhmd.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.privator.ali_bnmhmd.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcasts.registerReceiver(audioReceiver, audioFilter);
		}

		// Set up receivers for when ringtones are set.
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.privator.ali_bnmhmd.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcasts.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		// Set up receivers for when the playlist is loaded and expanded/saved.
		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter(
					"com.privator.ali_bnmhmd.Audio528525.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
					"com.privator.ali_bnmhmd.Audio528525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
					"com.privator.ali_bnmhmd.Audio528525.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
					"com.privator.ali_bnmhmd.Audio528525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
					"com.privator.ali_bnmhmd.Audio528525.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcasts.registerReceiver(playlistReceiver, playlistFilter);
		}

		// Update the track info immediately so the screen will look nice at startup.
		updatePlayerUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Re-check the playlist manager in case it finished while we were away.
		if (playlistExpandable)
		{
			AdLoader.resume();
			// The manager may have finished while the activity was stopped: an EXPANDED status
			// starts a new expansion, and a SAVED status reloads the saved file with the one-day
			// age limit.
			PlaylistStatus status = Audio528525_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				// Reload the saved playlist.
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position and playback state are written every time the activity leaves the
		// foreground, before any stop.
		savePlayerState();

		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Only save the playlist if the playlist manager is not busy with it.
		if (playlistExpandable && !Audio528525_PlaylistManager.isSavingOrExpanding(this))
		{
			// Saving is skipped while the manager is saving or expanding, so it does not write
			// over the manager's own result.
			savePlaylist();
		}

		// Stop cache sync.
		if (cacheSyncTask != null)
		{
			// Cancelling with interrupt stops the scan; doInBackground checks isCancelled on every
			// track.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from the audio service.
		if (serviceBound || serviceBinding)
		{
			// Unbinding also cancels a connection still in progress, and both flags are cleared so
			// the next onStart binds afresh.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Stop listening for changes to the audio service.
		if (audioReceiver != null)
		{
			// Each receiver is unregistered and nulled, which is what lets onStart register a
			// fresh one next time.
			localBroadcasts.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Stop listening for ringtone set notifications.
		if (ringtoneReceiver != null)
		{
			localBroadcasts.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Stop listening for playlist manager progress.
		if (playlistReceiver != null)
		{
			localBroadcasts.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear any references that might otherwise leak.
		titleView = null;
		// updatePlayerUi and the setters look these views up again when needed.
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		// The metadata task is cancelled and the blink timer stopped before super.onDestroy, so
		// neither calls back into a destroyed activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		if (blinkTimer != null)
			blinkTimer.stop();

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag is only set here and cleared in onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);

		// trackInfoItem is stored only when non-null; onCreate then reads a missing key as null.
		if (trackInfoItem != null)
			savedState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The scroll offset is read from the live dialog view at save time, so the
				// restored dialog reopens at the same place.
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackTitle);
		savedState.putString("TrackInfoAlbum", trackAlbum);
		savedState.putString("TrackInfoArtist", trackArtist);
		savedState.putString("TrackInfoYear", trackYear);
		savedState.putString("TrackInfoShoutcast", trackShoutcast);
		savedState.putString("TrackInfoDescription", trackDescription);

		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	//endregion

	//============================================================================================
	//region PLAYLIST LOGIC AND UTILITIES

	private void expandPlaylist()
	{
		// Asks the playlist manager to rebuild the playlist from the resource arrays in the
		// background; the result comes back as a PLAYLIST_EXPANDED broadcast.
		Intent intent = new Intent(
				"com.privator.ali_bnmhmd.Audio528525.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio528525_PlaylistManager.class);

		// A playlist with the same key and current modes, with no tracks added here, is handed to
		// the manager through a static setter before the service starts, so the manager has it
		// when it handles the intent.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistKey = "Audio528525/playlist_969015_841869_528525";
		builder.autoMode = Playlist.AutoMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playerClassName = getClass().getName();

		Audio528525_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio528525_track_files);
		intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio528525_track_titles);
		intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio528525_track_descriptions);
		intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio528525_track_types);
		intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME",
				"Audio528525_playlist.json");
		// The manager is asked to save the expanded playlist to the same JSON file that
		// loadPlaylist reads.
		intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner shows now, or later through startProgressWhenReady if the menu is not built
		// yet.
		showRefreshProgress();
	}

	/**
	 * Points the list at the current playlist, scrolls to the saved row, and starts a track when
	 * one was requested. Without a RecyclerView it does nothing.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once; later calls just swap its playlist, so list state is kept.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio528525));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scroll to the saved list index.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// The saved row comes from savePlayerState, which uses this activity's private
		// preferences; 0 is used when nothing is stored.
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Autostart a track in the playlist if requested.
		if (playlist != null && audioService != null)
		{
			// A requested track or a pending startup plays only when the service is stopped, or
			// paused on a different playlist. When neither is requested, the method returns early.
			if (autoPlayIndex >= 0)
			{
				boolean playlistsEqual = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual))
					playTrack(autoPlayIndex);

				autoPlayIndex = -1;
			}
			else
			{
				if (!startupPending)
					return;
				boolean playlistsEqual = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual))
					playTrack(0);
			}
			startupPending = false;
		}
	}

	/**
	 * Starts a background save of the current playlist to the JSON file; the playlist travels
	 * through the manager's static setter, not the intent, so it must be set before startService.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.privator.ali_bnmhmd.Audio528525.PlaylistManager.action.SAVE",
				null,
				this,
				Audio528525_PlaylistManager.class);
		intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", "Audio528525_playlist.json");

		Audio528525_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void loadPlaylist(long ageMilliseconds)
	{
		// The manager checks the file and its age and answers with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED; the receiver then adopts the playlist or falls back to
		// expandPlaylist.
		Intent intent = new Intent(
				"com.privator.ali_bnmhmd.Audio528525.PlaylistManager.action.LOAD",
				null,
				this,
				Audio528525_PlaylistManager.class);
		intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", "Audio528525_playlist.json");
		intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
		startService(intent);
	}

	/**
	 * Shuffle and repeat choices live in this named preferences file, separate from the
	 * activity-private preferences that hold the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.privator.ali_bnmhmd.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies a shuffle mode to the local playlist, to the service's playlist, to the icon and to
	 * the preferences, and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			// Choosing SHUFFLE reshuffles the local playlist each time, and the list is redrawn in
			// the new order.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
			if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// When the service holds the same instance as the activity it has already been
				// shuffled above, so it is shuffled only when it is a different object.
				if (playlist == null || !servicePlaylist.isSameInstance(playlist))
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The mode is stored by enum name, which getShuffleMode turns back with valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service is told through its own setter, while the local playlist gets the field
		// directly; the choice is then persisted and the icon updated.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Returns the stored shuffle mode, defaulting to SEQUENTIAL; valueOf throws on an unknown
	 * stored name.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			shuffle = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// valueOf never returns null, so this fallback to the playlist, then the service, then
		// SEQUENTIAL only runs when no preferences object is returned.
		if (shuffle == null)
		{
			if (playlist != null)
				shuffle = playlist.shuffleMode;
			else
			{
				if (audioService != null)
					shuffle = audioService.getShuffleMode();
				else
					shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeat = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			repeat = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeat == null)
		{
			if (playlist != null)
				repeat = playlist.repeatMode;
			else
			{
				if (audioService != null)
					repeat = audioService.getRepeatMode();
				else
					repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}

	private void savePlayerState()
	{
		// Save the first completely visible list item and the playlist state.
		if (layoutManager == null)
			return;
		// NO_POSITION, for example when the list is empty or no row is fully visible, is stored as
		// row 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION)
		{
			listIndex = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				if (playlist != null)
				{
					// The playback state is stored by enum name together with the current track
					// index.
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	// Brings the new playlist in line with the one the audio service is playing.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Gives the service the new playlist while keeping its place. If the service holds a
		// different playlist that is not the same as the new one, nothing is handed over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();
				// When the service's playlist is not equal to the activity's but is the same as
				// the new one, the current track is carried across to the new playlist.
				if (!servicePlaylist.equalsPlaylist(playlist))
				{
					if (!servicePlaylist.sameAs(newPlaylist))
						return;
					// The service's index is kept unless it is -1 or no longer points at the item
					// being played; then the playing item is looked up in the new playlist, first
					// as an item and then by its uri.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// Example: the service index is -1 and the playing item sits at index
							// 5 of the new playlist, so indexOf returns 5 and that becomes the new
							// current index; -1 from both lookups leaves the index unchanged.
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOf(currentItem.uri);
						}
						else
							trackIndex = -1;
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The playback state is copied so the list's indicators match what the service is
				// doing.
				newPlaylist.playbackState = audioService.getState();
			}
			// The start position is reset so playback of the handed-over playlist starts from the
			// beginning.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Both icons are driven by the stored preferences rather than by the playlist.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	//endregion

	//======================================================================================================
	//region OPTIONS MENU HANDLERS

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the options menu, shows or removes the share action, and keeps the refresh item
		// only when the playlist can be refreshed.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled, the share item is always shown as an action and given the share
		// icon; otherwise it is removed from the menu.
		if (shareActionEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// Replace the menu icon.
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Hide the progress icon unless it's actually needed.
		if (needRefreshAction)
		{
			// The refresh item is kept for showRefreshProgress; a progress request made before the
			// menu existed is started here.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class's overload is called with the inflater and a third true argument.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		MenuItem subItem;
		SubMenu subMenu;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any shuffle mode other than SEQUENTIAL checks the "on" item.
				subItem = subMenu.findItem(shuffleMode ==
						Playlist.ShuffleMode.SEQUENTIAL ?
							R.id.shuffle_mode_off :
							R.id.shuffle_mode_on);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF and any unlisted mode check the "off" item.
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				subItem = subMenu.findItem(id);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles menu commands; anything that leaves handled false is passed on to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		int itemId = item.getItemId();
		switch (itemId)
		{
			// This command only shows a toast saying there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
			{
				// Save the current state before refreshing.
				savePlayerState();

				expandPlaylist();

				eventName();
				getActivityTitleForAnalytics();
			}
			handled = true;
			break;

			// Repeat changes need a loaded playlist; without one they fall through to the base
			// class.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = false;
				break;

			case R.id.share:
			{
				// The share text prefers the service's current title, unless it is the no_track
				// text, followed by a space and the item's uri; otherwise the local current item
				// is used; failing both, the app label goes into the listening_to string.
				String trackName = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getTitle();
					if (title != null && title.length() > 0 &&
							!title.equals(
									getString(R.string.no_track)))
					{
						trackName =
								getString(R.string.listening_to, title);
					}

					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.hasUri())
					{
						if (trackName.length() > 0)
							trackName += " ";
						trackName += trackItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Only reached when the service has no track but the local playlist has a
					// current index.
					trackName = buildShareText(playlist.getCurrentItem());
				}

				if (trackName.length() == 0)
				{
					trackName = getString(R.string.listening_to,
							AppLabels.getAppLabel(this, appNameIndex)
					);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
				startActivity(shareIntent);
			}
			handled = true;
			break;

			// Both shuffle commands set the mode and still return false, so the base class also
			// sees them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
			{
				// Explicitly stop playback.
				if (audioService != null)
				{
					// Stopping goes through the service's own stop action as a started-service
					// intent.
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
			}
			handled = true;
			break;

			default:
				handled = false;
				break;
		}

		return (handled ? true : super.onOptionsItemSelected(item));
	}

	//endregion

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when both exist and the local playlist is the same as the one loaded in the
		// service; most player commands and broadcasts are gated on this.
		boolean playingCurrentPlaylist = audioService != null &&
				playlist != null &&
				playlist.sameAs(audioService.getPlaylist());
		return playingCurrentPlaylist;
	}

	/**
	 * Each added item's id is the list index and its group id selects the command: 6 is track
	 * info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected
	 * decodes the same numbers.
	 */
	@Override
	public final void buildContextMenu(ContextMenu contextMenu, int listIndex)
	{
		// An invalid index adds nothing at all; a null item only gets the generic header.
		if (playlist != null && playlist.isValidIndex(listIndex))
		{
			AudioItem item = playlist.getItem(listIndex);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);

				contextMenu.add(
						6,
						listIndex,
						0,
						R.string.audio_context_menu_track_info);
			}
			else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			// Ringtone, notification, alarm and share commands use groupIds 1-4.

			if (ringtoneMenuEnabled && isPhone())
			{
				// The ringtone command is offered only on devices that report a phone type.
				contextMenu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				contextMenu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				contextMenu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				contextMenu.add(4, listIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reads the track index from the item id and runs the command chosen by the group id. Groups
	 * it handles return true even when their checks let nothing happen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 carries no track index, so the base class handles it.
		final int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		switch (groupId)
		{
			// Track info: the item is remembered and the progress dialog shown; onPrepareDialog
			// for dialog 3 then starts the fetch.
			case 6:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null)
					{
						trackItem.source.isLive();

						// Remember the item so its info survives a rotation.
						trackInfoItem = trackItem;

						// Display a progress dialog while metadata is being gathered.
						showDialog(3);
					}
				}
				break;

			// Ringtone types 1 to 3 first need WRITE_SETTINGS; without it requestWriteSettings
			// sends the user to system settings. The group id doubles as the permission request
			// code.
			case 1:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(1, trackIndex);
					else
						requestWriteSettings(1, trackIndex);
				}
				break;

			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(2, trackIndex);
					else
						requestWriteSettings(2, trackIndex);
				}
				break;

			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(3, trackIndex);
					else
						requestWriteSettings(3, trackIndex);
				}
				break;

			// Shares one chosen item; an empty text falls back to the app label, and a missing
			// item or playlist shows an error toast instead.
			case 4:
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null)
						{
							String trackName = buildShareText(trackItem);
							if (trackName.length() == 0)
							{
								trackName = getString(R.string.listening_to,
										AppLabels.getAppLabel(this, appNameIndex)
								);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
						}
						else
						{
							// Cannot get the selected item!
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// No playlist active!
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;

			// Downloads a remote, non-live track and then plays it: the play intent is wrapped in
			// a PendingIntent that the cache service fires once the download completes.
			case 11:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null && trackItem.isRemote() && !trackItem.source.isLive())
					{
						// Download the track, then play it through a pending intent.
						int requestCode = RequestCodes.nextRequestCode();
						// The play intent carries the track index, playlist id, manager prefix and
						// title, plus a PendingIntent that reloads the playlist from the JSON
						// file, so the service can rebuild the playlist itself.
						Playlist currentPlaylist = playlist;
						String title = trackItem.title;
						Intent playIntent = new Intent(
								"com.privator.ali_bnmhmd.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null)
							playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYLIST_MANAGER_PREFIX",
								Audio528525_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.privator.ali_bnmhmd.extra.TITLE", title);
						// Each PendingIntent gets its own RequestCodes.nextRequestCode() value.
						// PendingIntents that differ only in their extras count as the same intent
						// and would replace each other.
						Intent loadIntent = Audio528525_PlaylistManager.createLoadIntent(this, "Audio528525_playlist.json");
						playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));

						// Each PendingIntent gets its own request code from RequestCodes, so the
						// load and play intents do not replace each other.
						PendingIntent playIntentPending = PendingIntent.getService(
								this, requestCode, playIntent, 0);
						if (playIntentPending != null)
						{
							// A bound cache service is called directly; otherwise the same
							// download with autoplay is requested through a started-service
							// intent.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(
										trackItem.uri, false, true, playIntentPending);
							}
							else
							{
								Intent downloadIntent = new Intent(
										"com.privator.ali_bnmhmd.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.privator.ali_bnmhmd.extra.FROM_URI",
										trackItem.uri);
								downloadIntent.putExtra(
										"com.privator.ali_bnmhmd.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra(
										"com.privator.ali_bnmhmd.extra.AUTOPLAY_INTENT",
										playIntentPending);
								startService(downloadIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							// Failed to get the pending intent!
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;

			case 12:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null && trackItem.isRemote() && !trackItem.source.isLive())
					{
						// Queues a download without autoplay; live streams and local items are
						// ignored.
						if (audioCacheService != null)
						{
							audioCacheService.download(trackItem.uri);
						}
						else
						{
							Intent queueIntent = new Intent(
									"com.privator.ali_bnmhmd.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							queueIntent.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", trackItem.uri);
							queueIntent.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY", false);
							startService(queueIntent);
						}
					}
				}
			}
			break;

			case 13:
			{
				// Cancelling needs a bound cache service; without one the command does nothing.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null)
						audioCacheService.cancelDownload(trackItem.uri);
				}
			}
			break;

			case 14:
			{
				playTrack(trackIndex);
				eventName();
				getActivityTitleForAnalytics();
			}
			break;

			case 15:
			{
				playTrack(trackIndex);
				eventName();
				getActivityTitleForAnalytics();
			}
			break;

			// Pause (16) and stop (17) act only when the chosen track is the current track of the
			// playlist the service is playing.
			case 16:
				if (audioService != null && playlist != null &&
						playlist.sameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);

					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case 17:
				if (audioService != null && playlist != null &&
						playlist.sameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex))
				{
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);

					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;

			// Restarts a track from 0. For the playing track, the service seeks to 0 and the
			// cache's stored progress is reset; for any other track only the stored progress is
			// reset, and only when the cache service is bound.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.sameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setResumeOnStart(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletes the cached copy, directly through the bound service or through a DELETE
			// intent when it is not bound.
			case 19:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(trackItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent(
									"com.privator.ali_bnmhmd.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", trackItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	//=====================================================================================
	//region RINGTONE SETTER

	private void setRingtoneWithPermission(final int requestCode, final int trackIndex)
	{
		// The pending values are stored first because the dialog callbacks and
		// onRequestPermissionsResult read them rather than the parameters.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Setting a ringtone also needs external storage write permission; the request code
		// matches the cases in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user, then request the permission.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int result)
							{
								switch (result)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// The code is read from pendingRequestCode when the button
										// is pressed, not captured from the parameter.
										ActivityCompat.requestPermissions(
												Audio528525.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
									}
									break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										// Cancelled
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission has already been granted.
			switch (requestCode)
			{
				// With permission already held, the group id maps to the RingtoneManager type, and
				// the pending values are cleared at once.
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button value, while
	 * dismissing the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults)
	{
		switch (requestCode)
		{
			// Codes 1 to 3 are the ringtone, notification and alarm requests; an empty
			// grantResults array means the request was cancelled.
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared on every outcome, so a later result cannot reuse it.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// Without this permission, the default ringtone can't be changed.
	private void requestWriteSettings(final int requestCode, final int trackIndex)
	{
		// Stored before the dialog so onActivityResult can resume the request after the user
		// returns from system settings.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int result)
					{
						switch (result)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Request permission to write on system settings
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens the system WRITE_SETTINGS screen for this package; request
								// code 50 is matched in onActivityResult.
								intent.setData(Uri.parse("package:com.privator.ali_bnmhmd"));
								startActivityForResult(intent, 50);
							}
							break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// Cancelled
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Settings.System.canWrite exists from API 23; on earlier versions the method returns true
	 * without a check.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	//endregion

	//=================================================================================
	//region TRACK INFO

	private void onTrackInfoLoaded(final AudioItem item, final StreamMetadata metadata)
	{
		// Both fields are cleared on the callback's thread, before the UI work is posted, so a new
		// request can start.
		infoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			// Execute on the UI thread.
			handler.post
			(
				new Runnable()
				{
					@Override
					public final void run()
					{
						// Hide the "getting track info" dialog.
						removeDialog(3);

						setTrackInfo(item, metadata);
						trackInfoScrollY = 0;

						// Show the fetched track info.
						showingTrackInfo = true;
						// showingTrackInfo is set first because onPrepareDialog leaves dialog 2
						// unfilled without it.
						showDialog(2);
						hasNewHtml(item.uri);
					}
				}
			);
		}
	}

	/**
	 * Fills the dialog fields from stream metadata. Artist, album and year are always cleared, and
	 * the description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		// The comparison is by identity, so only the exact StreamMetadata.empty() object counts as
		// no metadata.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// A stream name goes two line separators below the item title, leaving a blank line
			// between them.
			if (metadata.getStreamName().length() > 0)
			{
				// Display the title alone on the first line.
				trackTitle =
						item.title + lineSeparator + lineSeparator +
								metadata.getStreamName();
			}
			else
				trackTitle = item.title;

			// Build the Shoutcast metadata section.
			trackShoutcast =
					getString(metadata.online != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) +
									lineSeparator +
									getString(R.string.metadata_current_listeners,
												metadata.currentListeners,
												metadata.totalListeners) +
									lineSeparator +
									getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
									lineSeparator +
									getString(R.string.metadata_max_listeners, metadata.maxListeners) +
									lineSeparator +
									getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			// No metadata available.
			trackTitle = item.title;
			trackShoutcast = "";
		}

		// The stream path has no artist, album or year, so those dialog sections stay hidden.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";

		trackDescription = item.description;
	}

	/**
	 * False for null or for a value equal to the last one recorded by the stream error callback.
	 */
	private boolean hasNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Called by the system to create dialogs when requested.
	 * @param id the ID of the dialog being requested (set in showDialog(int)
	 * @return the new dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				{
					// Create the view we will use to show the dialog.
					LayoutInflater inflater = LayoutInflater.from(this);
					// The inflated view is kept in trackInfoView because onPrepareDialog and
					// onSaveInstanceState look up its children.
					trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

					dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton
						(
							android.R.string.ok, new DialogInterface.OnClickListener()
							{
								// Closing the dialog either way clears showingTrackInfo, so it is
								// not reopened after recreation.
								@Override
								public final void onClick(DialogInterface dialog, int which)
								{
									showingTrackInfo = false;
								}
							}
						)
						.setOnCancelListener
						(
							new DialogInterface.OnCancelListener()
							{
								@Override
								public final void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							}
						)
						.create();
				}
				break;

			case 3:
				{
					// An indeterminate progress dialog shown while metadata loads; its cancel
					// listener stops the task.
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener
					(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								// Cancelling only acts when a task is running; the dialog is then
								// removed rather than just dismissed.
								if (infoTask != null)
								{
									infoTask.cancel(true);
									infoTask = null;
									trackInfoItem = null;
									removeDialog(3);
								}
							}
						}
					);
				}
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Called by the system before showing each dialog when requested.
	 * @param id the ID of the dialog being requested (set in showDialog(int)
	 * @param dialog the new dialog itself.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// For dialog 2, binds the stored fields to the view; for dialog 3, starts the metadata
		// fetch for trackInfoItem.
		if (id == 2)
		{
			if (!showingTrackInfo || trackInfoView == null)
				return;

			// Show the title.
			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
			// An empty title falls back to the track_has_no_title string.
			if (titleView != null)
			{
				if (trackTitle != null && trackTitle.length() > 0)
					titleView.setText(trackTitle);
				else
					titleView.setText(getString(R.string.track_has_no_title));
			}

			// Show the artist.
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// The artist, album, year, Shoutcast and description sections each show their heading,
			// divider and text only when their string is non-empty, and hide all three otherwise.
			if (trackArtist != null && trackArtist.length() > 0)
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistView != null)
				{
					artistView.setText(trackArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistView != null)
					artistView.setVisibility(View.GONE);
			}

			// Show the album.
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0)
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumView != null)
				{
					albumView.setText(trackAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumView != null)
					albumView.setVisibility(View.GONE);
			}

			// Show the year.
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0)
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearView != null)
				{
					yearView.setText(trackYear);
					yearView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearView != null)
					yearView.setVisibility(View.GONE);
			}

			// Show the ShoutCast metadata.
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastView != null)
				{
					shoutcastView.setText(trackShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastView != null)
					shoutcastView.setVisibility(View.GONE);
			}

			// Show the description.
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0)
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionView != null)
				{
					descriptionView.setText(trackDescription);
					descriptionView.setVisibility(View.VISIBLE);

					// Restore the saved scroll position.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					// The scroll is posted so it runs after the dialog lays out its content; it is
					// only restored when there is a description.
					if (scrollView != null)
					{
						scrollView.post
						(
							new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							}
						);
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionView != null)
					descriptionView.setVisibility(View.GONE);
			}
		}
		else if (id == 3)
		{
			// Live streams use StreamInfoTask, asset files AssetInfoTask, and other items
			// IcecastInfoTask; without an item the progress dialog is removed with a toast.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.source.isLive())
				{
					// Asynchronously load the stream metadata.
					if (hasNewHtml(item.uri))
					{
						// If the uri matches the value recorded by the stream error callback, the
						// fetch is skipped and empty metadata is shown instead.
						trackInfoItem = item;
						StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener()
						{
							@Override
							public void onMetadata(StreamMetadata metadata)
							{
								// Display the extracted metadata.
								onTrackInfoLoaded(item, metadata);
							}
							// Only the not-a-status-page and download error codes store the
							// returned text.
							@Override
							public void onError(String html, int statusCode)
							{
								// Only codes -3 and -1 keep the text, in lastBadHtml.
								if (statusCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || statusCode == StreamInfoTask.ERROR_DOWNLOAD)
									lastBadHtml = html;
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						infoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}

					onTrackInfoLoaded(item, StreamMetadata.empty());
					return;
				}

				// The callback prefers the item's own title over the fetched one when it is
				// non-empty; with null metadata, only the title is kept.
				trackInfoItem = item;
				MetadataCallback callback = new MetadataCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo metadata)
					{
						infoTask = null;
						trackInfoItem = null;

						if (metadata == null)
						{
							// Failed to get any metadata.
							trackTitle = item.title;
							trackArtist = "";
							trackAlbum = "";
							trackYear = "";
						}
						else
						{
							trackTitle = metadata.title;
							String title = item.title;
							if (title != null && title.length() > 0)
								trackTitle = title;
							trackArtist = metadata.artist;
							trackAlbum = metadata.album;
							trackYear = metadata.year;
						}
						trackShoutcast = "";
						trackDescription = item.description;
						trackInfoScrollY = 0;

						if (handler != null)
						{
							handler.post
							(
								new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(3);
										showingTrackInfo = true;
										showDialog(2);
									}
								}
							);
						}
					}
				};

				// Assets are opened relative to the playlist folder; for example folder "music"
				// and uri "a.mp3" open "music/a.mp3", while an empty folder opens the uri as is.
				if (item.hasAssetPath())
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					infoTask = task;
					try
					{
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder))
							fileName = folder + "/" + fileName;
						AssetFileDescriptor afd = getAssets().openFd(fileName);
						task.execute(new AssetFileDescriptor[]{afd});
						return;
					}
					catch (IOException e)
					{
						// A file that cannot be opened goes through the callback with null, so the
						// dialog still shows the item's title and description.
						e.printStackTrace();
						callback.onTrackInfo(null);
						return;
					}
				}

				IcecastInfoTask task = new IcecastInfoTask(callback);
				infoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// Hide the "getting track info" dialog.
			if (handler != null)
			{
				handler.post
				(
					new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(3);
							Toast.makeText(Audio528525.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					}
				);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 comes back from the WRITE_SETTINGS screen. If permission was granted and a
		// request is still pending, it continues into the storage permission step; otherwise the
		// request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// WRITE_SETTINGS was granted, go ahead and set the ringtone.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//endregion

	//============================================================================================
	//region UTILITY METHODS

	private boolean isPhone()
	{
		// A missing TelephonyManager is treated as a phone, and only PHONE_TYPE_NONE counts as no
		// telephony.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setRingtone(int trackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		// Checks, in order, that external storage is mounted, a playlist exists, the index is
		// valid, the item is not a live stream, and the device has telephony for the ringtone
		// type; each failure shows a toast.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				if (item != null)
				{
					if (item.source.isLive())
					{
						// Cannot set ringtone to a live stream!
						String typeName = ringtoneTypeName(ringtoneType);
						typeName = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, typeName, Toast.LENGTH_LONG).show();
						return;
					}

					if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						// A device without telephony can't have a ringtone.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The item, playlist folder and ringtone type go to SetRingtoneService, which
					// reports back through the RINGTONE_SET or ERROR broadcast.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					// pass the selected ringtone type, and start the service
					intent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					// Cannot get the selected item!
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// No playlist active!
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String typeName = ringtoneTypeName(ringtoneType);
			typeName =
					getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, typeName, Toast.LENGTH_LONG).show();
		}
	}

	private String ringtoneTypeName(int ringtoneType)
	{
		String typeName;
		// Only the three RingtoneManager types that setRingtone receives are named; any other
		// value throws.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	/**
	 * Builds "<title> (<album>, <year>, <artist>)", leaving out empty parts. For example, title
	 * "Song", album "Live" and artist "Band" give "Song (Live, Band)". URL items get their uri appended
	 * after a space, and a non-empty result is wrapped in listening_to.
	 */
	private String buildShareText(AudioItem item)
	{
		String trackName = "";
		if (item != null)
		{
			String base = item.title;
			if (base != null && base.length() > 0)
			{
				String details = "";

				String album = item.album;
				String year = item.year;
				String artist = item.artist;

				boolean infoAvailable = false;
				boolean albumAvailable = false;
				boolean yearAvailable = false;
				boolean artistAvailable = false;

				if (album != null && album.length() > 0)
				{
					albumAvailable = true;
					infoAvailable = true;
				}
				if (year != null && year.length() > 0)
				{
					yearAvailable = true;
					infoAvailable = true;
				}
				if (artist != null && artist.length() > 0)
				{
					artistAvailable = true;
					infoAvailable = true;
				}
				// Present parts are joined with ", " in the order album, year, artist; for example
				// with only the artist "Band", the title "Song" becomes "Song (Band)".
				if (infoAvailable)
				{
					details += " (";
					if (albumAvailable)
					{
						details += album;
						if (yearAvailable)
						{
							details += ", " + year;
							if (artistAvailable)
								details += ", " + artist;
						}
						else if (artistAvailable)
							details += ", " + artist;
					}
					else if (yearAvailable)
					{
						details += year;
						if (artistAvailable)
							details += ", " + artist;
					}
					else if (artistAvailable)
						details += artist;
					details += ")";
				}
				base += details;

				if (item.hasUri())
				{
					// Remote stream.
					if (base.length() > 0)
						base += " ";
					base += item.uri;
				}

				trackName = base;
			}
			else
			{
				// With no title the uri is shared alone; with neither, "" is returned.
				base = item.uri;
				if (base != null && base.length() > 0)
					trackName = item.uri;
			}
		}

		// An empty result is returned as is, so callers can test its length and use their own
		// fallback.
		return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : trackName;
	}

	//endregion

	//============================================================================================
	//region onClick handler

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Play hands the local playlist to the service and plays its current index; 0 is
				// sent only when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent startIntent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					int trackIndex = 0;
					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();
					startIntent.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next go through the service when it plays this playlist; otherwise
				// they only move the local selection and redraw the list, without playing.
				if (isPlayingCurrentPlaylist())
				{
					Intent prevTrackIntent = new Intent(
							audioService.getPrevAction(),
							null,
							this,
							audioService.getClass());
					startService(prevTrackIntent);
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();

					RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
					if (baseAdapter != null)
						baseAdapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent nextTrackIntent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(nextTrackIntent);
				}
				else if (playlist != null)
				{
					playlist.moveToNext(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
					if (baseAdapter != null)
						baseAdapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	//endregion

	//========================================================================================================================
	//region UI

	private void showRefreshProgress()
	{
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu shows the
		// spinner later.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_refresh_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void hideRefreshProgress()
	{
		// The flag is cleared even when there is no menu item, cancelling any deferred request.
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		startProgressWhenReady = false;
	}

	// Update the player based on the state of the audio service.
	private void updatePlayerUi()
	{
		// The seek bar is looked up on each call because onStop clears the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The service title replaces the bar only when there is no title view or
					// status text or the status is no_track, so error or now-playing text is kept.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTitle());
					}

					// Show the current position and the total time.
					int position = audioService.getPosition();
					// A position or duration of -1 shows "0:00"; the seek bar's maximum is the
					// service's duration.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// Start the timer to update the seek bar.
					if (audioService.isPlaying())
					{
						// Restarts the once-per-second progress updater; it only keeps running
						// while playback continues.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Add an event handler to allow changing the play position.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar,
												  int progress,
												  boolean fromUser)
					{
						// Only user drags seek, and only while this playlist is the one playing;
						// the time label follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				setPlayPauseVisible(audioService.isPlaying());
			}
			else
			{
				// When the service is not playing this playlist, the controls are reset to an
				// idle, no-track state and the list is redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void setTrackTitle(String message)
	{
		// The text is stored even when no title view exists, so it can still be saved and
		// restored.
		this.statusText = message;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(message);
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void setPlayPauseVisible(boolean playing)
	{
		// The pause button shows only while playing this playlist; otherwise play shows, so
		// exactly one of the two is visible.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
				// Sequential mode draws the shuffle icon in tintColor; shuffle mode recolours it
				// with themeColor.
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				// Repeat-one gets its own drawable; ALL_TRACKS uses the normal repeat icon in
				// themeColor, and OFF uses it in tintColor.
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so quick taps replace its text instead of queueing several
			// toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void startBlink()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void resetBlink()
	{
		// The timer may have stopped in the hidden phase, so the time is made visible explicitly.
		if (blinkTimer != null &&
				currentTimeView != null)
		{
			// Stop the blink timer and make sure the current time is visible.
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean cachedFileExists(String path)
	{
		// False while the cache service is unbound, or for an empty path, regardless of what is on
		// disk.
		return audioCacheService != null && path != null && path.length() > 0 &&
				new File(path).exists();
	}

	//endregion

	private void playTrack(int listIndex)
	{
		// Record the index into the playlist so we can later track state.
		if (playlist != null)
			playlist.setCurrentIndex(listIndex);

		// The item comes from the adapter; without an adapter or an item at that index, no play
		// command is sent.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(listIndex) : null;
		if (item != null && audioService != null)
		{
			// The service gets the playlist before the PLAY intent, so the track index refers to
			// it.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumeOnStart(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX", listIndex);
			startService(intent);

			// Clear the title view reference.
			titleView = null;

			// Bind if necessary, otherwise just update using existing bound connection.
			if (!serviceBound)
			{
				// When not bound, the same play intent is used to bind and the method returns;
				// onServiceConnected then refreshes the UI.
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlayerUi();
		}
	}

	@Override
	public final void onTrackSelected(int listIndex)
	{
		// Negative indexes are ignored.
		if (listIndex < 0)
			return;

		// Start playing the track.
		playTrack(listIndex);
		eventName();
		getActivityTitleForAnalytics();
	}

	//region RECEIVERS

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.privator.ali_bnmhmd.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The adopted playlist takes the stored shuffle and repeat modes, is synced with the
			// service, redrawn and saved back to the file.
			if ("com.privator.ali_bnmhmd.Audio528525.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Hand the playlist to the service if it has none or the same one.
				boolean isAudioStarting = true;
				// Computed before the local playlist is replaced: true when the service has no
				// playlist or the same one as the activity.
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)))
					isAudioStarting = false;

				// Transfer the current repeat and shuffle modes to the new playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio528525_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Refresh, and save the new info.
					refreshPlaylistView();
					updateModeIcons();
					// A loaded playlist is saved again straight away, unlike an expanded one.
					savePlaylist();

					if (isAudioStarting)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();

					// If we are paused, get the time to blink.
					if (audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
				}
			}
			else if ("com.privator.ali_bnmhmd.Audio528525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A playlist that could not be loaded is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.privator.ali_bnmhmd.Audio528525.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Hand the playlist to the service if it has none or the same one.
				boolean isAudioStarting = true;
				// Expansion follows the same steps as loading but skips savePlaylist, since
				// expandPlaylist already asked the manager to save after expanding, and it hides
				// the spinner.
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)))
					isAudioStarting = false;

				// Transfer the current repeat and shuffle modes to the new playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio528525_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIcons();

					if (isAudioStarting)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshProgress();
			}
			else if (!"com.privator.ali_bnmhmd.Audio528525.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					"com.privator.ali_bnmhmd.Audio528525.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is an enum name parsed with valueOf; only ERROR_EXPANDING hides
				// the spinner, and SAVED broadcasts get no response.
				String error = intent.getStringExtra(
						"com.privator.ali_bnmhmd.PlaylistManager.extra.STATUS");
				if (error != null)
				{
					PlaylistStatus statusCode = PlaylistStatus.valueOf(error);
					switch (statusCode)
					{
						case ERROR_SAVING:
							return;

						case ERROR_LOADING:
							return;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every service broadcast is ignored unless the service is playing this activity's
			// playlist.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.privator.ali_bnmhmd.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra(
						"com.privator.ali_bnmhmd.extra.STATE");
				intent.getIntExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// Preparing shows the pause button and the new title, resets blinking and
					// zeroes the position.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getTitle());
						setPlayPauseVisible(true);

						// Make time visible.
						resetBlink();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					break;

					case Stopped:
					{
						resetProgress();

						setPlayPauseVisible(false);
						resetBlink();

						// On stop, the title is cleared unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
					}
					break;

					case Playing:
					{
						// Playing goes through updatePlayerUi so the duration is set and the
						// progress updater restarts.
						updatePlayerUi();
						setPlayPauseVisible(true);
						resetBlink();
					}
					break;

					case Paused:
					{
						setPlayPauseVisible(false);
						startBlink();
					}
					break;

					default:
						break;
				}

				// Refresh the status indicator.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The list is redrawn after every state change so each row's indicator matches.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.privator.ali_bnmhmd.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra(
							"com.privator.ali_bnmhmd.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.privator.ali_bnmhmd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String message = intent.getStringExtra(
						"com.privator.ali_bnmhmd.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track. While stopped, other text is dropped
				// unless the bar already shows no_track.
				if (message == null || message.length() == 0)
					message = getString(R.string.no_track);
				else
				{
					// While stopped, clear the text unless "No track" is shown.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						message = "";
				}

				// Update the title bar.
				setTrackTitle(message);
			}
			else if (!"com.privator.ali_bnmhmd.broadcast.TRACK_CHANGED".equals(action) &&
					"com.privator.ali_bnmhmd.broadcast.ERROR".equals(action))
			{
				// The error text replaces the title; TRACK_CHANGED broadcasts are not acted on.
				String message = intent.getStringExtra(
						"com.privator.ali_bnmhmd.extra.ERROR_MESSAGE");
				if (message != null)
				{
					// Show the message in the title bar.
					setTrackTitle(message);
				}
			}
		}
	}

	//endregion

	// Updates the cache state flags of the playlist items.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; the task reads the playlist and both services through this
		 * field.
		 */
		Audio528525 activity;

		@Override
		protected final void onPostExecute(Object changed)
		{
			Boolean hasChanges = (Boolean)changed;
			// A cancelled task never refreshes the list, even if it found changes.
			if (!isCancelled() && hasChanges && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					// Update the track indicators.
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				// Settings are read once per run, so a change during the scan applies from the
				// next run on.
				boolean canUseCache = CacheSettings.canUseCachedFiles();
				boolean canDownload = CacheSettings.canStartDownloads();

				if (activity.audioService != null)
				{
					// When the service plays another playlist, AudioItem.none() is compared
					// instead, so no item here counts as active.
					boolean isCurrentPlaylist = playlist.sameAs(activity.audioService.getPlaylist());
					// AudioItem.none() stands in when another playlist is playing, so no item
					// here counts as active.
					AudioItem activeItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();

					int trackCount = playlist.size();
					// The loop stops early once the task is cancelled.
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item == null)
							continue;
						String uri = item.uri;
						boolean isActiveItem = item.sameTrack(activeItem);

						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cache = activity.audioCacheService.getItem(uri);
							// An item already marked downloaded loses the mark when cached files
							// may not be used or its file is gone. An item with DOWNLOADED status
							// is marked downloaded if its file is usable, or reset to NONE
							// otherwise.
							if (cache.downloaded)
							{
								// A custom user file: mark it missing if it's no longer on disk.
								if (!(canUseCache && activity.cachedFileExists(cache.path)))
								{
									// A custom item stays marked as downloaded only while
									// cached files may be used and its file exists.
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if (cache.status == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded media file may have been deleted.
								if (canUseCache && activity.cachedFileExists(cache.path))
									activity.audioCacheService.setDownloaded(uri, true);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}

							CacheItem.CacheState status = cache.status;
							// QUEUED items start downloading only when downloads are allowed and
							// the item is remote and not live. A PLAYING or STREAMING status on an
							// item the player does not have is turned into STOPPED.
							if (canDownload && status == CacheItem.CacheState.QUEUED)
							{
								// Only queue up files for download, not live streams.
								if (item.isRemote() && !item.source.isLive())
									activity.audioCacheService.download(item.uri);
							}
							else if ((status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING) &&
									(!isCurrentPlaylist || !isActiveItem))
							{
								// The file is not actually loaded in the player.
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The active item is marked STREAMING or PLAYING while playing, or PAUSED
						// when paused; in any other state it is skipped and not counted as a
						// change.
						if (isCurrentPlaylist && isActiveItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
							}
							else
							{
								if (!activity.audioService.isPaused())
									continue;
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							}
							changed = true;
						}
					}
				}
				else
				{
					// Without the audio service, only the downloaded flags are reconciled;
					// playback statuses are left as they are.
					int trackCount = playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item == null)
							continue;
						String uri = item.uri;
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cache = activity.audioCacheService.getItem(uri);
							// Example: an item marked downloaded whose file still exists while the
							// cache may be used is skipped; if the file is gone, its mark is
							// cleared and the run reports a change.
							if (cache.downloaded)
							{
								if (canUseCache && activity.cachedFileExists(cache.path))
									continue;
								activity.audioCacheService.setDownloaded(uri, false);
							}
							else
							{
								if (cache.status != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (canUseCache && activity.cachedFileExists(cache.path))
									activity.audioCacheService.setDownloaded(uri, true);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// The Boolean result reaches onPostExecute, which redraws the list only when something
			// changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
