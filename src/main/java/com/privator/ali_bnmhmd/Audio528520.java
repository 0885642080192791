/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The playlist is either built
 * at once from resource arrays or, when it can be expanded, loaded and expanded by
 * Audio528520_PlaylistManager, which reports back through local broadcasts. A second bound
 * service, AudioCacheService, tracks downloaded copies of tracks, and a background CacheUpdateTask
 * keeps its per-track states in line with the files and the player. Services are bound and
 * receivers registered in onStart, then released in onStop, so every callback that uses
 * audioService, audioCacheService or the receivers checks for null first. Shuffle and repeat modes
 * persist in a named preferences file, while list scroll position and current track go to the
 * activity's own preferences. Track info, ringtone and share actions run through managed dialogs,
 * background metadata tasks and a chain of permission requests.
 */
package com.privator.ali_bnmhmd;

import android.Manifest;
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
 * Listens for its own control buttons and for the PlaylistAdapter's track click and context
 * callbacks, which is why updateAdapter passes this activity to the adapter as both listeners.
 */
public class Audio528520 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener
{
	private static boolean enabled = true;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		// The answer comes entirely from the shared ParentChecker, queried with the fixed key
		// "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog; they
	 * must stay distinct from each other and from any id the base class handles.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Both onCreate and expandPlaylist prefix this with "Audio528520/" to form the playlist key,
	 * so the direct build and the expanded build carry the same key.
	 */
	private static final String AUDIO_FOLDER = "playlist_969015_841869_528520";
	/**
	 * Passed to the playlist manager for every load, save and expand request, and to
	 * createLoadIntent, so all of them work on the same stored playlist file.
	 */
	private static final String AUDIO_FILENAME = "Audio528520_playlist.json";

	/**
	 * Set in onCreate, which always runs before onStart registers the receivers and onStop
	 * unregisters them through it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	private CacheHelper cacheHelper;

	/**
	 * Mirror of the text last shown as the track title; setTrackTitle writes it even when the view
	 * is missing, it is saved across recreation, and several handlers compare it with the no_track
	 * string to decide whether the title may be replaced.
	 */
	private String statusText;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio528520_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// init toolbar
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio528520_activity_title);

		// The controls layout is inflated into a stub so its placement comes from audio_main; if
		// the stub is absent the screen simply has no controls and the lookups below find nothing.
		ViewStub controlView = (ViewStub)findViewById(R.id.music_controls);
		if (controlView != null)
		{
			controlView.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps whatever id its own layout gives it
			// instead of taking a new one from the stub.
			controlView.setInflatedId(-1);
			View inflated = controlView.inflate();
			if (inflated == null)
			{
				controlView.setVisibility(View.GONE);
			}
		}

		// Buttons are cached in fields only when not already set; updatePlayPauseButtons uses the
		// same look-up-if-null pattern, so either path can fill them first.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The recycler is required here; later code reads recyclerView.getAdapter() without a null
		// check on the recycler itself.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the theme index as not yet resolved; it is later passed to
		// AppLabels.getAppLabel when building share text.
		if (themeIndex == -1)
		{
			themeIndex = AppLabels.getThemeIndex(this);
		}

		// isRetained records whether the activity is coming back with track info work pending,
		// either the dialog showing or a query saved mid-flight; it picks the playlist's maximum
		// age below.
		boolean isRetained;
		if (savedInstanceState != null)
		{
			isRetained = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isRetained;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			// A parceled item means a track info query was running when state was saved; it counts
			// as retained so the progress dialog can restart the query in onPrepareDialog.
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
			{
				isRetained = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			isRetained = false;
		}

		// Autoplay is read only on a fresh launch, so recreating the activity after rotation does
		// not start the same track again; -1 means no track was requested.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on every create; it is only consumed in onServiceConnected and updateAdapter,
		// where it makes track 0 play.
		playFirstPending = false;
		// If nothing else is happening
		if (!Audio528520_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio528520_track_types, R.array.Audio528520_track_files);
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				// A fresh launch lets the manager reuse a stored playlist up to a day old; when
				// coming back with track info pending it passes 0 instead. For example, rotating
				// with the info dialog open restores ShowingTrackInfo as true and loads with 0.
				loadPlaylist(!showingTrackInfo && !isRetained ? 86400000L : 0L);  // refresh if >1 day old
				// Update starts when loading task finishes
			}
			else
			{
				// Non-expandable playlists are built synchronously from the four resource arrays,
				// take shuffle and repeat from preferences, and are shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistKey = "Audio528520/" + AUDIO_FOLDER;
				builder = builder.withTracks(this, R.array.Audio528520_track_files, R.array.Audio528520_track_titles, R.array.Audio528520_track_descriptions, R.array.Audio528520_track_types);
				builder.autoMode = Playlist.AutoMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.playerClassName = getClass().getName();
				playlist = builder.build();
				updateAdapter();
			}
		}
		else
		{
			// still loading or expanding
			if (savedInstanceState == null)
			{
				// While the manager is still busy, a fresh launch recomputes whether the playlist
				// is expandable; a recreated activity keeps the value it restored from saved
				// state.
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio528520_track_types, R.array.Audio528520_track_files);
			}
			// Only expansion shows the refresh spinner; if the menu is not built yet,
			// startRefreshAnimation records the request for onCreateOptionsMenu.
			if (Audio528520_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// volume control keys control music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ads load into contentAdLayout; onDelayedAdLoad repeats the same call later.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The current screen rotation is recorded in displayRotation.
		Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyThemeColors to take its colors from the theme, since no toolbar swatch is
		// known yet.
		applyThemeColors(-1);
	}

	/**
	 * Colors the player controls with two tints: selectedTint for play, pause, prev, next, the
	 * title and the time texts, and defaultTint for the shuffle and repeat buttons in their idle
	 * state.
	 */
	private void applyThemeColors(int itemColor)
	{
		// -1 is the sentinel for reading the color from the theme. As an ARGB int -1 is also
		// opaque white, so a swatch color of pure white takes the theme path too.
		if (itemColor == -1)
		{
			int accentTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (accentTheme != 0)
			{
				selectedTint = ThemeUtils.readStyleColor(ThemeUtils.resolveThemeStyle(this, accentTheme));
			}
		}
		else
		{
			selectedTint = itemColor;
		}

		// defaultTint starts equal to selectedTint and is replaced by the two-argument
		// readStyleColor result when the toolbar theme attribute resolves to a style.
		defaultTint = selectedTint;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			defaultTint = ThemeUtils.readStyleColor(ThemeUtils.resolveThemeStyle(this, toolbarTheme), selectedTint);
		}
		ImageView playIndicator = (ImageView)findViewById(R.id.play);
		if (playIndicator != null)
		{
			playIndicator.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIndicator = (ImageView)findViewById(R.id.pause);
		if (pauseIndicator != null)
		{
			pauseIndicator.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(selectedTint);
		}
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setTextColor(selectedTint);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null)
		{
			totalView.setTextColor(selectedTint);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int itemColor)
	{
		// -1 means the swatch produced no background color, so the controls keep their current
		// background and only the item tints are reapplied.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null)
			{
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(itemColor);
	}

	/**
	 * These flags gate the context menu entries and the toolbar share action; each is checked both
	 * when building the menu and when handling the selection.
	 */
	private boolean showRingtoneAction = true;

	private boolean showNotificationAction = true;

	private boolean showAlarmAction = true;

	private boolean showShareAction = true;

	private boolean showShareMenu = true;

	/**
	 * Set in onCreate and saved across recreation; when true, onStop saves the playlist, onRestart
	 * may reload or expand it, and the refresh menu item is offered.
	 */
	private boolean playlistIsExpandable;
	private boolean playFirstPending;
	/**
	 * Set when the system retains a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
	 * it is saved so the dialog content survives recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * May become the very same object the AudioService holds (see onServiceConnected), so changes
	 * to its index or modes can reach the player directly; setShuffleMode and CacheUpdateTask lock
	 * on it.
	 */
	private Playlist playlist;      // Current playlist
	private CacheUpdateTask cacheTask;

	int themeIndex = -1;

	/**
	 * A pending permission request, kept across the rationale dialog, the system prompt and the
	 * settings screen; -1 in either field means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	private int selectedTint = 0xdfffffff;
	private int defaultTint = 0xdfffffff;
	private int toolbarColor;

	/**
	 * serviceBinding is raised before bindService and serviceBound once the connection arrives;
	 * onStart checks both to avoid a second bind, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run there; it is
	 * used to move dialog work out of task callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Both use -1 for unset; autoPlayIndex is consumed once by whichever of onServiceConnected and
	 * updateAdapter first sees both a playlist and a service.
	 */
	private int displayRotation = -1;
	private int autoPlayIndex = -1;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Runs on the main thread when the bind completes. audioService comes from the binder's
		// serviceRef and may still be null, which is why every step below checks it.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Called when the connection with the service has been established
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Update the ui
			refreshPlayerUi();
			// A service already paused on this playlist gets the blinking time display right away,
			// matching what a Paused broadcast would do.
			if (audioService != null && isServicePlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTask != null) blinkTask.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks adopts this playlist without resuming. If the service
				// holds the same playlist, the activity adopts the service's instance instead, so
				// current index and playback state come from the player.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Set service playlist
					audioService.setPlaylist(playlist);
					// reset autoplay index
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);
				}
				else
				{
					// synch with current version
					if (playlist.sameAs(servicePlaylist))
					{
						// From here on activity and service share one Playlist object, and the
						// adapter is switched to it so the highlighted row follows the player.
						playlist = servicePlaylist;
						// reset autoplay index
						audioService.startPosition = 0;
						audioService.setResumeOnStart(false);
						// setup adapter
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// If auto-play is queued
				if (autoPlayIndex >= 0)
				{
					// A requested autoplay wins over playFirstPending; both flags are cleared so
					// the play happens only once per request.
					playItemAt(autoPlayIndex);
					autoPlayIndex = -1;
					playFirstPending = false;
				}
				else if (playFirstPending)
				{
					playItemAt(0);
					playFirstPending = false;
				}
			}
			// Indicators are redrawn from the persisted modes, which may differ from what the
			// service was using.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy or
		// the next connection replaces it.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Called when the connection with the service has been
			// unexpectedly disconnected
			serviceBound = false;
		}
	};

	/**
	 * Connects to the cache service; each connection starts a fresh CacheUpdateTask, and onStop
	 * cancels it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// The shared cache file is selected first, then this activity's own cache file is
			// merged into it and deleted, so the update task reads merged states.
			audioCacheService.setCurrentFile("audio_cache.dat");
			// Clean up cache
			audioCacheService.mergeAndDelete("Audio528520_cache.dat");
			// The task reaches activity fields through its activity field, which must be set
			// before execute.
			cacheTask = new CacheUpdateTask();
			cacheTask.activity = Audio528520.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// cacheBound is cleared here and in onStop, letting the next onStart bind again.
			cacheBound = false;
			// cacheHelper belongs to the lost connection and is dropped with it.
			cacheHelper = null;
		}
	};

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean cacheBound;

	/**
	 * The preference always wins: getString falls back to OFF's name and Enum.valueOf never
	 * returns null, so the fallback chain below runs only if getPrefs returns null. A stored name
	 * that is not a RepeatMode makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String repeatPref = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// A stored name matching no constant makes valueOf throw IllegalArgumentException.
			repeatMode = Playlist.RepeatMode.valueOf(repeatPref);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same rules as getRepeatMode, under the key "PLAYLIST_MODE" with SEQUENTIAL as default; the
	 * fallback chain runs only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shufflePref = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shufflePref);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Compares playlists only, not playback state: true when both the service and a local playlist
	 * exist and sameAs matches. Broadcast handling, prev/next routing and the pause button all
	 * depend on it.
	 */
	private boolean isServicePlayingPlaylist()
	{
		boolean samePlaylist = false;
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			samePlaylist = playlist.sameAs(servicePlaylist);
		}
		return samePlaylist;
	}

	/**
	 * ONE_TRACK shows the repeat-one icon in selectedTint, ALL_TRACKS the plain repeat icon in
	 * selectedTint, and OFF or anything else the plain icon in defaultTint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					final int colorAttr = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
					repeatView.setColorFilter(colorAttr);
					// This second setColorFilter replaces the colorPrimary filter set just before,
					// so the visible tint is selectedTint.
					repeatView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SHUFFLE changes only the tint and keeps the current drawable; SEQUENTIAL resets the drawable
	 * and uses defaultTint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleButton.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pause is shown only when the service is playing and holds this playlist; otherwise play is
	 * shown. Exactly one of the two buttons ends up visible whenever both exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = false;
		if (isPlaying && isServicePlayingPlaylist())
		{
			showPause = true;
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One Toast is reused so that quick mode toggles replace its text instead of queueing separate
	 * toasts; null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Views cached on first lookup; onStop and playItemAt null some of them so the next use looks
	 * them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Each tick flips the current time between visible and invisible while paused. blinkVisible
	 * starts false, so the first tick hides the time; stopBlinking forces it visible but leaves
	 * blinkVisible as it is.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second and re-posts itself only while the service is playing, so
	 * after a pause or stop the chain ends until refreshPlayerUi posts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					// -1 means the service has no position; the SeekBar clamps that to its minimum
					// and the time reads 0:00.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Update after 1 second
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private void setTotalTimeText(final String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(final String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even if the title view cannot be found, so saved state and later
	 * comparisons still see the latest title.
	 */
	private void setTrackTitle(final String title)
	{
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Does nothing until currentTimeView has been looked up, since there is nothing to make
	 * visible before then.
	 */
	private void stopBlinking()
	{
		if (blinkTask != null && currentTimeView != null)
		{
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies a repeat mode to the service, the local playlist, the indicator and the preferences,
	 * in that order. Because getRepeatMode reads the preference first, the commit is what makes
	 * the new mode stick for every later read.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// Set audio service
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		// Set playlist
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Update controls UI
		updateRepeatIndicator(repeatMode);

		// persist as preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so the next getRepeatMode call already sees the new
				// value.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Shuffling the local playlist happens under its own lock, the same lock CacheUpdateTask holds
	 * while copying items, so the copy never sees a half-shuffled list. Switching to SEQUENTIAL
	 * only sets the mode field.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Set playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				synchronized (playlist)
				{
					playlist.shuffle();
				}
			}
			if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
		}

		// Set audio service
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's playlist is shuffled separately only when it is a different object; if
			// both hold the same instance it was already shuffled above and is not shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		// Update controls UI
		updateShuffleIndicator(shuffleMode);

		// persist as preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}

		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * A named preferences file for shuffle and repeat; scroll position and current track go to
	 * getPreferences instead, which is a separate store per activity.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.privator.ali_bnmhmd.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * If the refresh menu item does not exist yet, only the request is recorded;
	 * onCreateOptionsMenu starts the spinner once the item is found.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * The pending flag is cleared even when there is no menu item, so a later menu build does not
	 * restart the spinner.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Produces "audio_event"; the calls in this class discard the result.
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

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

	/**
	 * Binding happens here rather than in onCreate because onStop unbinds, so each return to the
	 * foreground binds again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Player type is reread on every start, so a preference change takes effect on the next
		// return to this screen.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to audio service
		if (!serviceBound && ! serviceBinding)
		{
			// The bind intent carries the START action and a player type of 0.
			serviceBinding = true;
			Intent intent = new Intent("com.privator.ali_bnmhmd.audio.action.START",
									   null, this, AudioService.class);
			intent.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes bindService's return value, so it is true as soon as the bind request
		// is accepted, before cacheConnection runs.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers are registered on the local broadcast manager, so only broadcasts sent within
		// this app reach them; each is created only when onStop has cleared it.
		if (audioServiceReceiver == null)
		{
			// Register receiver
			IntentFilter filter = new IntentFilter("com.privator.ali_bnmhmd.broadcast.STATE_CHANGED");
			filter.addAction("com.privator.ali_bnmhmd.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.privator.ali_bnmhmd.broadcast.POSITION_CHANGED");
			filter.addAction("com.privator.ali_bnmhmd.broadcast.TRACK_CHANGED");
			filter.addAction("com.privator.ali_bnmhmd.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			// Register receiver
			IntentFilter filter = new IntentFilter("com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.privator.ali_bnmhmd.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.privator.ali_bnmhmd.Audio528520.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.privator.ali_bnmhmd.Audio528520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.privator.ali_bnmhmd.Audio528520.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.privator.ali_bnmhmd.Audio528520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.privator.ali_bnmhmd.Audio528520.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Binding finishes asynchronously, so if audioService is still null this shows the idle
		// state; onServiceConnected refreshes again once the service arrives.
		refreshPlayerUi();
	}

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

	/**
	 * Only expandable playlists are revisited on return. An EXPANDED status triggers a fresh
	 * expansion and skips loading; a SAVED status reloads with the same one-day limit; other
	 * statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistIsExpandable)
		{
			// Maybe refresh playlist
			AdLoader.resume();

			PlaylistStatus status = Audio528520_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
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

	/**
	 * Scroll position and current track are saved on every pause so updateAdapter can restore
	 * them.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// save selected index for return trip
		savePlaylistState();

		retainingInstance = false;
	}

	int trackInfoScrollY;

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Tears down in reverse of onStart: save, cancel the cache task, unbind both services and
	 * unregister the three receivers. audioService itself is kept.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Don't save while the playlist manager is saving or expanding
		if (playlistIsExpandable && ! Audio528520_PlaylistManager.isSavingOrExpanding(this))
		{
			// The playlist is saved only when the manager is neither saving nor expanding, so two
			// writes to the same file never overlap.
			savePlaylist();
		}

		// Cancel cache update task
		if (cacheTask != null)
		{
			// cancel(true) interrupts the worker, and the task's loops check isCancelled on every
			// item, so it stops early.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A bind that is still pending is undone as well as a completed one.
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so the next onStart, refresh or broadcast looks them up again.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// The metadata query is cancelled before the activity goes away so its callback does not
		// try to show a dialog afterwards.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		if (blinkTask != null)
			blinkTask.stop();
		super.onDestroy();
	}

    /**
     * Runs during a configuration change, after onStop; onPause of the new cycle resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
	    retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under the same name.
     */
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise
		// onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			// Get views and current positions
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * True when newHtml is non-null and differs from lastHtml; a null lastHtml makes any non-null
	 * value new. It never updates lastHtml. Example: lastHtml "a" and newHtml "a" give false, so
	 * the stream is treated as already queried.
	 */
	private boolean hasNewHtml(String newHtml)
	{
		boolean newHtmlAvailable = false;
		if (newHtml != null && ! newHtml.equals(lastHtml))
		{
			newHtmlAvailable = true;
		}
		return newHtmlAvailable;
	}

	/**
	 * Called from the metadata listener or the asset error path. Task and item are cleared at
	 * once, while the dialog work is posted to the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata result)
	{
		// Hide progress dialog
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
			// Create dialog content
			final Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed, not just dismissed, so the next showDialog
					// builds it afresh and reruns onPrepareDialog.
					removeDialog(DIALOG_PROGRESS);

					// if active stream
					if (result != null && result != StreamMetadata.empty())
					{
						// Set title
						String newLine = System.getProperty("line.separator");
						// StreamMetadata.empty() is compared by reference. A non-empty stream name
						// is appended to the title after a blank line, and the status text becomes
						// five lines: online or offline, current and total listeners, peak,
						// maximum and bitrate.
						if (result.getStreamName().length() > 0)
						{
							trackInfoTitle = item.title + newLine + newLine + result.getStreamName();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// Set Description
						trackInfoShoutcast = (result.online != 0? getString(R.string.metadata_status_online): getString(R.string.metadata_status_offline))
										 + newLine
										 + getString(R.string.metadata_current_listeners, result.currentListeners, result.totalListeners)
										 + newLine
										 + getString(R.string.metadata_peak_listeners, result.peakListeners)
										 + newLine
										 + getString(R.string.metadata_max_listeners, result.maxListeners)
										 + newLine
										 + getString(R.string.metadata_bitrate, result.bitrate);
					}
					else    // If not active stream
					{
						// Without stream metadata, including the null passed after an asset
						// failure, only title and description are shown.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The result is discarded, so this call leaves lastHtml unchanged.
					hasNewHtml(item.uri);
				}
			};
			handler.post(runnable);
		}
	}

	/**
	 * Managed dialogs are created once per id and reused; onPrepareDialog runs before every show
	 * and fills in the content.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
				// its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// OK and cancel both clear the flag, so the dialog content is not
								// kept as showing on the next save.
								showingTrackInfo = false;
							}
						})

						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}

			case DIALOG_PROGRESS:
			{
				// Indeterminate because the metadata task reports no progress; canceling it stops
				// the task and removes the dialog so it is rebuilt next time.
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
	                    if (trackInfoTask != null)
                        {
	                        trackInfoTask.cancel(true);
		                    trackInfoTask = null;
		                    gettingTrackInfoItem = null;
		                    removeDialog(DIALOG_PROGRESS);
	                    }
                    }
		        });
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Preparation does real work: for the track info dialog it fills the fields, and for the
	 * progress dialog it starts the metadata query. Since both run on every show, a restored
	 * progress dialog restarts its query.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Each of artist, album, year, stream status and description is shown with its
				// heading and divider only when its text is non-empty; otherwise all three views
				// are gone.
				if (showingTrackInfo && trackInfoView != null)
				{
					// Set title
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							title.setText(trackInfoTitle);
						}
						else
						{
							title.setText(getString(R.string.track_has_no_title));
						}
					}

					// Set artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artist != null)
						{
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artist != null)
						{
							artist.setVisibility(View.GONE);
						}
					}

					// Set album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (album != null)
						{
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (album != null)
						{
							album.setVisibility(View.GONE);
						}
					}

					// Set year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (year != null)
						{
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (year != null)
						{
							year.setVisibility(View.GONE);
						}
					}

					// Set shoutcast
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcast != null)
						{
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcast != null)
						{
							shoutcast.setVisibility(View.GONE);
						}
					}

					// Set description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (description != null)
						{
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new text has been laid
							// out; earlier, the content height would still be the old one.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (description != null)
						{
							description.setVisibility(View.GONE);
						}
					}
				}
				break;

			// The item is copied to a final local so the listeners below keep it even after the
			// field is cleared.
			case DIALOG_PROGRESS:
				// Show track info
				final AudioItem item = gettingTrackInfoItem;
				if (item != null)
				{
					// Live streams are queried through StreamInfoTask. Other items are read from
					// their tags, from an asset file descriptor for bundled tracks or through
					// IcecastInfoTask for everything else.
					if (item.source.isLive())
					{
						// if existing stream info html is not from this item
						if (hasNewHtml(item.uri))
						{
							gettingTrackInfoItem = item;
							// Results come back through this listener; onMetadata leads to
							// showTrackInfo, which removes the progress dialog.
							StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener()
							{
								@Override
								public void onMetadata(StreamMetadata result)
								{
									showTrackInfo(item, result);
								}

								@Override
								public void onError(String html, int statusCode)
								{
									// Only codes -3 and -1 keep the text, in lastHtml.
									if (statusCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || statusCode == StreamInfoTask.ERROR_DOWNLOAD)
										lastHtml = html;
								}
							};

							// Query for status to get bitrate
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
							// listener will update this view asynchronously
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else
					{
						gettingTrackInfoItem = item;
						// Shared by both the asset and the remote task; it shows the title and
						// description plus whatever tags arrived.
						MetadataCallback listener = new MetadataCallback()
						{
							@Override
							public void onTrackInfo(TrackInfo result)
							{
								// The tags fill the dialog; a null result leaves them empty.
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								removeDialog(DIALOG_PROGRESS);
								trackInfoTitle = item.title;
								trackInfoArtist = result != null ? result.artist : "";
								trackInfoAlbum = result != null ? result.album : "";
								trackInfoYear = result != null ? result.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						};
						if (item.hasAssetPath())   // If asset
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try
							{
								final String assetFileName = item.uri;
								// Assets live under the playlist folder when one is set. Example:
								// folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
								// empty folder opens "a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								String assetPath;
								if (folder != null && !"".equals(folder))
								{
									assetPath = folder + "/" + assetFileName;
								}
								else
								{
									assetPath = assetFileName;
								}
								// openFd throws IOException when the asset cannot be opened as a
								// file descriptor, which leads to the catch below.
								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException exception)
							{
								// On failure the dialog still appears, with null metadata, so the
								// user sees the title and description without tags.
								exception.printStackTrace();
								// Hide progress dialog
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_PROGRESS);
											showTrackInfo(item, null);
										}
									});
								}
							}
						}
						else
						{
							IcecastInfoTask icecastTask = new IcecastInfoTask(listener);
							trackInfoTask = icecastTask;
							icecastTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// No item to query, for example after a restore without one: the progress
					// dialog is removed and a toast reports the failure.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// Hide progress dialog
								removeDialog(DIALOG_PROGRESS);
								Toast.makeText(Audio528520.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * The running metadata query, or null; set when a query starts and cleared when it finishes,
	 * is cancelled or the activity is destroyed.
	 */
	MetadataTask trackInfoTask;
	/**
	 * volatile, so a value written by a task callback on one thread is seen by readers on another.
	 */
	volatile String lastHtml;
	/**
	 * The item whose info is being fetched; it is parceled into saved state so a recreated
	 * activity can restart the query.
	 */
	AudioItem gettingTrackInfoItem;

	/**
	 * Dialog content, filled before showDialog and read in onPrepareDialog, and saved across
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoAlbum;
	String trackInfoDescription;

	// Track info dialog UI
	private View trackInfoView;

	/**
	 * Asks the manager service to load the stored playlist if it is no older than the given age;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		// Load playlist and then expand if needed
		Intent intent = new Intent("com.privator.ali_bnmhmd.Audio528520.PlaylistManager.action.LOAD",
								   null, this, Audio528520_PlaylistManager.class);
		intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);
		intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The intent carries only the filename, so the playlist itself is handed over through the
	 * manager's static current playlist, set before the service is started.
	 */
	private void savePlaylist()
	{
		// Save playlist
		Intent intent = new Intent("com.privator.ali_bnmhmd.Audio528520.PlaylistManager.action.SAVE",
								   null, this, Audio528520_PlaylistManager.class);
		intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);
		Audio528520_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is completely visible, for example an empty list, so position 0 is
			// stored.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						// Playback state is stored by enum name and the current track by index,
						// next to the scroll position.
						AudioService.PlaybackState playerState = playlist.playbackState;
						editor.putString("playerState", playerState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The builder gets key, modes and player class but no tracks; the manager fills it from the
	 * resource arrays whose ids travel in the intent, then saves it because SAVE_AFTER_EXPANDING
	 * is true.
	 */
	private void expandPlaylist()
	{
		// Start expand service
		Intent intent = new Intent("com.privator.ali_bnmhmd.Audio528520.PlaylistManager.action.EXPAND",
								   null, getApplicationContext(), Audio528520_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistKey = "Audio528520/" + AUDIO_FOLDER;
		builder.autoMode = Playlist.AutoMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playerClassName = getClass().getName();

		// As with saving, the playlist passes through the manager's static slot and must be set
		// before startService.
		Audio528520_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528520_track_files);
		intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528520_track_titles);
		intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528520_track_descriptions);
		intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528520_track_types);
		intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);
		intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stops when PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
		// ERROR_EXPANDING.
		startRefreshAnimation();
	}

	/*
	 * Bring the service playlist in line with a newly loaded playlist
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Moves the service onto newPlaylist while keeping its position. A service without a
		// playlist simply adopts it; otherwise the current index is carried over and playback
		// state copied before the switch.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();
				// When the service's playlist equals the one this activity showed, no index is
				// carried over. Otherwise a service on some unrelated playlist is left untouched,
				// returning before setPlaylist.
				if (!servicePlaylist.equalsPlaylist(playlist))
				{
					if (!servicePlaylist.sameAs(newPlaylist))
					{
						return;
					}
					// The service's own index is kept only if it still points at the service's
					// current item; otherwise that item is looked up in the new list by item, then
					// by uri. Example: index 3 no longer matches, and the item is found at 5, so 5
					// becomes current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so the adapter and saved state
				// report the same status.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/*
	 * Receive playlist loaded/not loaded/expanded/broadcast
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Each action string is matched separately; PLAYLIST_LOADED and PLAYLIST_EXPANDED take the
		 * manager's current playlist as the new local one.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.privator.ali_bnmhmd.Audio528520.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean updateService = true;
				// && binds tighter than ||, so the service is left alone only when it is missing
				// or holds a different, non-null playlist; a service with no playlist is updated.
				// The test runs before playlist is replaced, so it compares with the old one.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist))
				{
					updateService = false;
				}

				// get current shuffle and repeat settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Modes are read before the loaded playlist replaces the local one, so the
				// persisted preferences win over whatever the file stored.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio528520_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Adopt saved repeat and shuffle settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist, now with the current modes, is written back at once.
					savePlaylist();
					// Here updateService cannot be true with a null audioService, because the test
					// above set it false in that case.
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();

					if (audioService != null && isServicePlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTask != null)
						{
							blinkTask.start();
						}
					}
				}
			} // if playlist loaded...

			else if ("com.privator.ali_bnmhmd.Audio528520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A playlist that could not be loaded is rebuilt by expansion, which reports back
				// as PLAYLIST_EXPANDED.
				expandPlaylist();
				// Update starts when loading task finishes
			} // if playlist not loaded...

			else if ("com.privator.ali_bnmhmd.Audio528520.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load, except the playlist is not saved here, since the
				// manager was asked to save after expanding, and the spinner always stops even if
				// no playlist came back.
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist))
				{
					updateService = false;
				}

				// get current shuffle and repeat settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio528520_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Adopt saved repeat and shuffle settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			} // if playlist expanded...

			else if ("com.privator.ali_bnmhmd.Audio528520.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// nothing to do
			} // if playlist saved...

			else if ("com.privator.ali_bnmhmd.Audio528520.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING needs a reaction, stopping the spinner. A status string
				// that names no PlaylistStatus constant makes valueOf throw.
				String statusText = intent.getStringExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					} // switch...
				} // if statusText != null...
			} // if error...
		}
	}

	/*
	 * Receive service broadcast
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every service broadcast is ignored unless the service is playing this activity's
		 * playlist, so another screen's playback never touches these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isServicePlayingPlaylist())
			{

				if ("com.privator.ali_bnmhmd.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.privator.ali_bnmhmd.extra.STATE");
					intent.getIntExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws on a missing or unknown state name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
					switch (playbackState)
					{
						// A new track is starting: take the title from the service, show pause,
						// stop blinking and reset the time to 0:00.
						case Preparing:
							if (audioService != null)
							{
								String title = audioService.getTitle();
								setTrackTitle(title);
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");

							break;

						// The seek bar is looked up again if onStop dropped it. Any title other
						// than the no_track text is cleared to an empty string.
						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							} // if ! statusText = no_track...
							break;

						// Playing rebuilds the whole player UI, which also restarts the
						// once-a-second progress updater.
						case Playing:
							refreshPlayerUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						// Paused shows the play button and starts the blinking time display.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTask != null)
							{
								blinkTask.start();
							}
							break;

						default:
							break;
					}
					// The list is redrawn after every state change so row highlights follow the
					// player.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}

				else if ("com.privator.ali_bnmhmd.broadcast.POSITION_CHANGED".equals(action))
				{
					// Nothing is updated while the seek bar is not cached, for example between
					// onStop and the next refresh.
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.privator.ali_bnmhmd.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}

				else if ("com.privator.ali_bnmhmd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))     // title bar text
				{
					String title = intent.getStringExtra("com.privator.ali_bnmhmd.extra.NOW_PLAYING_TEXT");
					// A non-empty title is blanked when the service is stopped and the title shows
					// something other than no_track; a missing or empty title is replaced by the
					// no_track text.
					if (title != null && title.length() != 0)
					{
						// Don't overwrite an error title while stopped
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null && ! statusText.equals(getString(R.string.no_track)))
						{
							title = "";
						}
					}
					else
					{
						title = getString(R.string.no_track);
					}
					setTrackTitle(title);
				}

				else if ("com.privator.ali_bnmhmd.broadcast.TRACK_CHANGED".equals(action))
				{
					// nothing to do
				}

				else if ("com.privator.ali_bnmhmd.broadcast.ERROR".equals(action))
				{
					// The error message replaces the title until the next state or title
					// broadcast.
					String errorMessage = intent.getStringExtra("com.privator.ali_bnmhmd.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					} // if errorMessage != null...
				} // if error...
			}
		}
	}

	/*
	 * Receive set ringtone broadcast
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Registered in onStart for the two ringtone results; neither branch changes any activity
		 * state.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// ringtone set
			}
			else if ("com.privator.ali_bnmhmd.SetRingtoneService.ERROR".equals(action))
			{
				// error
			}
		}
	}

	/*
	 * Receive cache service broadcast
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * The request code doubles as the sound type: 1 ringtone, 2 notification, 3 alarm. Both values
	 * are stored first because the rationale dialog and the system prompt answer later.
	 */
	private void requestWritePermission(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		// Without storage permission, a rationale dialog or the system prompt takes over and the
		// answer arrives in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// OK forwards the stored code to the system prompt; cancel, back or any other
				// button clears the pending request.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio528520.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
			}
			else
			{

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
				// Already granted: the sound is set at once and the pending request cleared, since
				// no callback will come.
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers back and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Called on return from ActivityCompat.requestPermissions()
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 match the ones requestWritePermission sends. An empty grantResults array
		// means the prompt was cancelled.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// The track index comes from the field stored before the prompt, since the
					// callback carries only the request code.
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		// The pending request is cleared after every result, granted or not, including codes
		// handed to the base class.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Needed when the system's write-settings permission is missing; OK opens the settings screen
	 * with request code 50, and onActivityResult continues the chain.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The data uri names this package so the settings screen opens on
								// this app's entry.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.privator.ali_bnmhmd"));
								startActivityForResult(intent, 50);
								break;
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});

	}

	private boolean canWriteSettings()
	{
		boolean hasPermission = true;
		// Before Android M, write-settings access needs no runtime grant, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	/**
	 * A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; without a
	 * TelephonyManager it is also treated as a phone.
	 */
	private boolean hasPhoneRadio()
	{
		boolean hasPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasPhone = false;
			}
		}
		return hasPhone;
	}

	/**
	 * Dispatches by view id. Play, pause and stop do nothing without a bound service; prev and
	 * next fall back to moving the local cursor when the service is on another playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands the service this playlist first, so pressing play moves
					// the player onto this list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// The track index defaults to 0 only when there is no playlist; otherwise
					// getCurrentIndex is sent as it is.
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX", index);
					intent.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
					startService(intent);
					// These two calls only compute values that are then discarded.
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// True only with a non-null audioService, so the service is safe to use on this
				// branch.
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					// Not playing this list: only the highlighted position moves, and the list is
					// redrawn.
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes, with a toast for the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the code used by requestSettingsPermission; the outcome is judged by
		// canWriteSettings, not by resultCode.
		switch (requestCode)
		{
			case 50:
				// returning from the write settings screen
				if (canWriteSettings())
				{
					// If we have settings permission
					if (permissionRequestCode != -1 && permissionTrackIndex != -1)
					{
						// With settings access granted, the chain moves on to the storage
						// permission and then sets the sound.
						requestWritePermission(permissionRequestCode, permissionTrackIndex);
					}
				}
				else
				{
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds share text for an item. Example: title "Song", no album, artist "Ann", year "1999"
	 * and a uri u give "Song (Ann, 1999) u", then wrapped in listening_to. With no title the uri
	 * alone is used; with neither, the result is "".
	 */
	private String buildTrackLabel(AudioItem item)
	{
		// This will always start with "Listening to"
		String trackString = "";
		if (item != null)
		{
			String titleString = item.title;
			if (titleString != null && titleString.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean includeAlbum = false;
				if (album != null && album.length() > 0)
				{
					includeAlbum = true;
				}
				boolean includeArtist = false;
				if (artist != null && artist.length() > 0)
				{
					includeArtist = true;
				}
				boolean includeYear = false;
				if (year != null && year.length() > 0)
				{
					includeYear = true;
				}
				// The parenthesis holds only the non-empty parts in album, artist, year order,
				// joined with ", ".
				if (includeAlbum || includeArtist || includeYear)
				{
					titleString += " (";
					if (includeAlbum)
					{
						titleString += album;
						if (includeArtist)
						{
							titleString += ", " + artist;
						}
						if (includeYear)
						{
							titleString += ", " + year;
						}
					}
					else if (includeArtist)
					{
						titleString += artist;
						if (includeYear)
						{
							titleString += ", " + year;
						}
					}
					else if (includeYear)
					{
						titleString += year;
					}
					titleString += ")";
				}
				if (item.hasUri())
				{
					if (titleString.length() > 0)
					{
						titleString += " ";
					}
					titleString += item.uri;
				}
				trackString = titleString;
			}
			else
			{
				String fileString = item.uri;
				if (fileString != null && fileString.length() > 0)
				{
					trackString = item.uri;
				}
			}
		}
		// An empty label stays unwrapped so callers can detect it and fall back to the app name.
		if (trackString.length() > 0)
			trackString = getString(R.string.listening_to, trackString);
		return trackString;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share action is pinned to the toolbar, and refresh is kept only for expandable
		// playlists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenu)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				tintShareMenuAction(shareItem);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// A spinner requested before the menu existed is started now that the item is known.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Show the share action in the toolbar with its icon
	 * @param item share menu item
	 */
	private void tintShareMenuAction(MenuItem item)
	{
		// Pins the item to the toolbar with the share icon; no tint is applied here.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (item != null)
		{
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(R.drawable.ic_share_black_24dp);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the persisted modes; any shuffle mode other than
		// SEQUENTIAL counts as on.
		MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
		if (modeMenu != null)
		{
			SubMenu submenu = modeMenu.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int modeMenuId = R.id.shuffle_mode_off;
				if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
				{
					modeMenuId = R.id.shuffle_mode_on;
				}
				MenuItem modeItem = submenu.findItem(modeMenuId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		modeMenu = menu.findItem(R.id.repeat_mode);
		if (modeMenu != null)
		{
			SubMenu submenu = modeMenu.getSubMenu();
			if (submenu != null)
			{
				int modeMenuId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
						modeMenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeMenuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = submenu.findItem(modeMenuId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * Handle menu selections
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Cases that leave handled false still pass the item to the base class, through the final
		// return.
		boolean handled = false;
		switch (item.getItemId())
		{
			// This entry always shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(Audio528520.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Scroll state is saved before expansion so the list returns to the same position when
			// the new playlist arrives.
			case R.id.refresh:
				// Save state
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// Ask audio service to stop play
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.share:
				// Share prefers what the service is playing: "listening to" plus the title, then
				// the uri after a space. It falls back to the local current item, then to the app
				// label.
				String shareSpec = "";
				if (audioService != null && audioService.hasTrack())
				{
					// Get now playing text
					String songTitle = audioService.getTitle();
					// The no_track placeholder is never shared as a title.
					if (songTitle != null && songTitle.length() > 0
							&& !songTitle.equals(getString(R.string.no_track)))
					{
						shareSpec = getString(R.string.listening_to, songTitle);
					}

					// Get listening description
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUri())
					{
						if (shareSpec.length() > 0)
						{
							shareSpec += " ";
						}
						shareSpec += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					shareSpec = buildTrackLabel(audioItem);
				}
				// Sharing always sends something: empty text is replaced with the app label.
				if (shareSpec.length() == 0)
				{
					shareSpec = getString(R.string.listening_to, AppLabels.getAppLabel(this, themeIndex));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareSpec);
				startActivity(shareIntent);
				handled = true;
				break;

			// The shuffle entries do not set handled, so the base class also sees them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat changes from the menu take effect only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	} // onOptionsItemSelected

	/**
	 * Each entry's group id encodes the action and its item id carries the track index;
	 * onContextItemSelected decodes both.
	 */
	@Override
	public final void buildContextMenu(ContextMenu menu, final int index)
	{
		// Invalid indexes get an empty menu.
		if (playlist != null && playlist.isValidIndex(index))
		{
			// Add "track_info" context menu item (group = 6)
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6 is track info, offered only when the item exists; a missing item gets
				// the generic header.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add "Set as Ringtone" context menu item
			// only an option on phones
			if (showRingtoneAction && hasPhoneRadio())
			{
				// The ringtone entry, group 1, is offered only on devices with a phone radio.
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			// Add Notification sound option
			if (showNotificationAction)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			// Add Alarm sound option
			if (showAlarmAction)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			// Add Share option
			if (showShareAction)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		} // if params...
	}

	/*
	 * Sets the ringtone for a type of ringtone
	 * @param position
	 * @param type
	 */
	private void setRingtone(final int position, final int type)
	{
		// Get external storage state
		final String storageState = Environment.getExternalStorageState();
		// Setting a sound needs mounted external storage, a playlist, a valid item that is not a
		// live stream and, for the ringtone type, a phone radio. Each failed check shows its own
		// toast.
		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					// A live stream has no file to copy, so it cannot become a sound.
					if (item.source.isLive())
					{
						// Inform user that stream cannot be set
						Toast.makeText(Audio528520.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Notification and alarm sounds work on any device; only the ringtone
						// needs a phone radio.
						if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE)
						{
							// The service gets the item, the playlist folder and the sound type;
							// its result comes back as a broadcast to SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(Audio528520.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio528520.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// external storage not mounted
			Toast.makeText(Audio528520.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager constants have names; any other type throws.
	 */
	private String getRingtoneTypeName(int type)
	{
		switch(type)
		{
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * The menu item id is the track index set in buildContextMenu and the group id the action; -1
	 * goes straight to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		final int index = menuItem.getItemId();
		if (index != -1)
		{
			switch (menuItem.getGroupId())
			{
				// For groups 1 to 3 the group id becomes the request code: settings access first
				// when missing, otherwise straight to the storage permission.
				case 1:     // Set as Ringtone
					if (showRingtoneAction)
					{
						if (canWriteSettings())
						{
							requestWritePermission(1, index);
						}
						else
						{
							requestSettingsPermission(1, index);
						}
					}
					break;

				case 2:     // Set notification sound
					if (showNotificationAction)
					{
						if (canWriteSettings())
						{
							requestWritePermission(2, index);
						}
						else
						{
							requestSettingsPermission(2, index);
						}
					}
					break;

				case 3:     // Set alarm sound
					if (showAlarmAction)
					{
						if (canWriteSettings())
						{
							requestWritePermission(3, index);
						}
						else
						{
							requestSettingsPermission(3, index);
						}
					}
					break;

				// Sharing a row uses buildTrackLabel, falling back to the app label when the label
				// is empty.
				case 4: // Share
					if (showShareAction)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(index);
							if (item != null)
							{
								String shareSpec = buildTrackLabel(item);
								if (shareSpec.length() == 0)
								{
									shareSpec = getString(R.string.listening_to, AppLabels.getAppLabel(this, themeIndex));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareSpec);
							}
							else
							{
								Toast.makeText(Audio528520.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio528520.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					} // if showShareAction...
					break;

				// Start applies only to remote tracks that are not live: the track is downloaded
				// and then played through the pending PLAY intent.
				case 11:    // Start
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isRemote() && !item.source.isLive())
						{
							// The two PendingIntents get separate request codes from
							// RequestCodes.nextRequestCode(). Otherwise, intents equal apart from extras
							// would resolve to the same PendingIntent.
							int requestCode = RequestCodes.nextRequestCode();
							Playlist itemPlaylist = playlist;
							String title = item.title;
							// The PLAY intent carries the track index, player type 0, playlist id,
							// manager prefix, title and a nested pending intent that reloads the
							// playlist, so playback can start with the playlist loaded again.
							Intent intent = new Intent("com.privator.ali_bnmhmd.audio.action.PLAY",
									null, this, AudioService.class);
							intent.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX", index);
							intent.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
							if (itemPlaylist != null)
							{
								intent.putExtra("com.privator.ali_bnmhmd.extra.PLAYLIST_ID", itemPlaylist.id);
							}
							intent.putExtra("com.privator.ali_bnmhmd.extra.PLAYLIST_MANAGER_PREFIX", Audio528520_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								intent.putExtra("com.privator.ali_bnmhmd.extra.TITLE", title);
							}
							Intent playlistIntent = Audio528520_PlaylistManager.createLoadIntent(this, AUDIO_FILENAME);
							intent.putExtra("com.privator.ali_bnmhmd.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.nextRequestCode(), playlistIntent, 0));
							// A null PendingIntent leads to the toast below.
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (pendingIntent != null)
							{
								// A bound cache service downloads and autoplays directly;
								// otherwise the same request goes out as a DOWNLOAD intent with
								// the autoplay flag and pending intent.
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(item.uri, false, true, pendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.privator.ali_bnmhmd.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(Audio528520.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						} // if item != null...
					} // if playlist != null...
					break;

				// Download without autoplay, with the same remote-and-not-live rule and the same
				// bound-or-intent choice.
				case 12:    // Download
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isRemote() && !item.source.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(item.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.privator.ali_bnmhmd.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;

				// Cancelling a download needs the bound cache service; there is no intent
				// fallback.
				case 13:    // Stop Download
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;

				case 6:     // Track info
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							item.source.isLive();
							// Only the item is recorded here; onPrepareDialog for the progress
							// dialog starts the query.
							gettingTrackInfoItem = item;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;

				// Groups 14 and 15 both play the chosen track.
				case 14:
					playItemAt(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 15:
					playItemAt(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause, stop and reset act on the player only when the chosen row is the current
				// track of the playlist the service holds.
				case 16:    // Pause
					if (audioService != null && playlist != null)
					{
						boolean isCurrentSelection = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.sameAs(servicePlaylist) && playlist.isCurrentIndex(index))
						{
							isCurrentSelection = true;
						}
						if (isCurrentSelection)
						{
							audioService.startPosition = 0;
							audioService.setResumeOnStart(false);
							startService(new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass()));
						}
					}
					break;

				case 17:    // Stop
					if (audioService != null && playlist != null)
					{
						boolean isCurrentSelection = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.sameAs(servicePlaylist) && playlist.isCurrentIndex(index))
						{
							isCurrentSelection = true;
						}
						if (isCurrentSelection)
						{
							audioService.startPosition = 0;
							audioService.setResumeOnStart(false);
							startService(new Intent(audioService.getStopAction(),
									null, this, audioService.getClass()));
						}
					}
					break;

				case 18:    // Reset
					if (audioService != null && playlist != null)
					{
						boolean isCurrentSelection = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.sameAs(servicePlaylist) && playlist.isCurrentIndex(index))
						{
							isCurrentSelection = true;
						}
						boolean updated = false;
						if (isCurrentSelection)
						{
							// Stop and reset service
							audioService.startPosition = 0;
							audioService.setResumeOnStart(false);
							// The current track is rewound in the player, and its cached progress
							// is cleared too.
							audioService.seekTo(0);
							// Update cache service state
							if (audioCacheService != null)
							{
								String uri = playlist.getUri(index);
								audioCacheService.setProgress(uri, 0);
								updated = true;
							}
						}
						else
						{
							// Reset cached state
							if (audioCacheService != null)
							{
								String uri = playlist.getUri(index);
								audioCacheService.setProgress(uri, 0);
								updated = true;
							}
						}
						if (updated)
						{
							// Refresh adapter so it will see updated cache state
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletion goes to the bound cache service, or as a DELETE intent when it is not
				// bound.
				case 19:    // Delete
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(item.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.privator.ali_bnmhmd.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				// Groups not handled here go to the base class; handled groups return true.
				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		else
		{
			return super.onContextItemSelected(menuItem);
		}
	}

	/*
	 * Create the adapter for the list of playlist items
	 */
	private void updateAdapter()
	{
		// The adapter is created once with this activity as both listeners; later calls only swap
		// its playlist.
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio528520));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			// Restores the scroll position saved by savePlaylistState, 0 if none.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}

			if (playlist != null && audioService != null)
			{
				// If auto-play is queued
				if (autoPlayIndex >= 0)
				{
					boolean isCurrentSelection = false;
					Playlist servicePlaylist = audioService.getPlaylist();
					isCurrentSelection = playlist.sameAs(servicePlaylist);
					// && binds tighter than ||: autoplay starts when the service is stopped, or
					// paused on a different playlist. Example: paused on this same playlist,
					// nothing plays.
					if (audioService.isStopped() || audioService.isPaused() && ! isCurrentSelection)
					{
						playItemAt(autoPlayIndex);
					}
					// The request is consumed even when nothing played, so it cannot fire later.
					autoPlayIndex = -1;
					playFirstPending = false;
				}
				else if (playFirstPending)
				{
					boolean isCurrentSelection = false;
					Playlist servicePlaylist = audioService.getPlaylist();
					isCurrentSelection = playlist.sameAs(servicePlaylist);
					if (audioService.isStopped() || audioService.isPaused() && ! isCurrentSelection)
					{
						playItemAt(0);
					}
					playFirstPending = false;
				}
			}
		}
	}

	@Override
	public final void onTrackSelected(int index)
	{
		// A negative index is ignored.
		if (index < 0)
		{
			return;
		}
		playItemAt(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Plays one track of the local playlist through the service.
	 */
	private void playItemAt(int index)
	{
		if (playlist != null)
		{
			// The playlist cursor moves first, so the service, which is handed this playlist
			// below, starts from the same index.
			playlist.setCurrentIndex(index);
		}
		// The item comes from the adapter, so with no adapter or an invalid index nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}

		if (item != null)
		{
			if (audioService != null)
			{
				// Set playlist for service
				audioService.setPlaylist(playlist);
				// reset autoplay index
				audioService.startPosition = 0;
				audioService.setResumeOnStart(false);

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX", index);
				startService(intent);

				// The title view is dropped so the next title update looks it up again.
				titleView = null;

				// If the service is not bound yet, the same play intent is used to bind and
				// onServiceConnected later refreshes the UI; otherwise the UI refreshes now.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Two outcomes: with the service on this playlist the seek bar is enabled, synced and wired
	 * for dragging; otherwise everything resets to the idle state with the no_track title.
	 */
	private void refreshPlayerUi()
	{
		// Looked up on every call so a bar dropped in onStop is found again.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isServicePlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's title is shown only when no title is set yet, so an error
					// message already displayed is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTitle());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					// Each call while playing posts another progressUpdater run.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// User drags seek only while the service still holds this playlist, but the time
				// text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isServicePlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Idle state: disabled bar, zeros, no_track title, no blinking, list redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/*
	 * True when the cache service has an existing local file for the path
	 */
	private boolean isCachedFileAvailable(String path)
	{
		// Also false when the cache service is not bound or the path is null or empty.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(path).exists();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/*
	 * Brings the cache states of the playlist items up to date
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		/**
		 * Set before execute; the task reads the activity's playlist and both services through it.
		 */
		Audio528520 activity;

		/**
		 * Runs on the main thread; the list is redrawn only when a state changed and the task was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Runs on a worker thread and returns whether any cache state changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// Both settings are read once per run, so every item is judged against the same
				// values.
				boolean storageReady = CacheSettings.canUseCachedFiles();
				boolean downloadAllowed = CacheSettings.canStartDownloads();
				AudioItem[] items;
				// The items are copied under the playlist lock, the same one setShuffleMode holds
				// while shuffling, and the loop then runs on the copy without the lock.
				synchronized (currentPlaylist)
				{
					items = new AudioItem[currentPlaylist.size()];
					for (int i = 0; i < items.length; i++)
					{
						items[i] = currentPlaylist.getItem(i);
					}
				}
				// With a player bound, besides repairing file states, the task also moves play
				// states to match what the player is doing.
				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = currentPlaylist.sameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, isCurrentItem never counts, since
					// both checks that use it also require isCurrentPlaylist.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
					int count = items.length;
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = items[i];
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.sameTrack(currentItem);
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A track marked downloaded whose file is gone, or whose storage
								// cannot be used, loses the flag.
								if (cacheItem.downloaded)
								{
									if (!(storageReady && activity.isCachedFileAvailable(cacheItem.path)))
									{
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED status without the flag is repaired: the flag
									// is set if the file exists, otherwise the status drops to
									// NONE.
									if (storageReady && activity.isCachedFileAvailable(cacheItem.path))
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The status is read again from the same cacheItem object after
								// the updates above.
								CacheItem.CacheState state = cacheItem.status;
								// Queued downloads start only when downloads are allowed and the
								// track is remote and not live.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() && !item.source.isLive())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
								{
									// A PLAYING or STREAMING mark left on a track the player no
									// longer holds becomes STOPPED. Example: A was playing, the
									// service now plays B, so A becomes STOPPED and B is marked
									// below.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The player's current track is marked STREAMING, PLAYING or PAUSED
							// from the service state; a stopped player leaves its mark unchanged.
							if (isCurrentPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player only the file consistency repairs run; tracks already
					// consistent are skipped without counting as changed.
					int count = items.length;
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = items[i];
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									if (storageReady && activity.isCachedFileAvailable(cacheItem.path))
									{
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageReady && activity.isCachedFileAvailable(cacheItem.path))
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// Boxed because the raw AsyncTask passes an Object to onPostExecute, which unboxes it.
			return new Boolean(changed);
		}

		/**
		 * AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so a
		 * cancelled run never redraws the list.
		 */
		@Override
		protected final void onCancelled()
		{
		}
	}
}
