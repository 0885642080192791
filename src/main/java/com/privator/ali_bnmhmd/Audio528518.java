/*
 * Shows one fixed playlist of audio tracks with transport controls and keeps the list in step with
 * a bound AudioService, which plays the audio, and a bound AudioCacheService, which tracks
 * downloaded copies. The playlist is built directly from resource arrays, or, when
 * Playlist.isExpandable says so, loaded, expanded and saved through the
 * Audio528518_PlaylistManager service, whose replies arrive as local broadcasts. The playlist
 * field, audioService, the repeat and shuffle modes stored in preferences, and statusText are
 * shared by the receivers, service connections, menus and click handlers. onStart binds both
 * services and registers the receivers, and onStop undoes all of it. When the player connects, the
 * activity and the service settle on one playlist and any pending auto-play then starts.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Besides plain clicks, the activity receives row taps and context-menu building from
 * PlaylistAdapter, which gets this activity as its listener when refreshPlaylistView creates it.
 */
public class Audio528518 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextListener {

	private static boolean trackingEnabled = true;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * -1 means not yet resolved. onCreate fills it from AppLabels.getThemeIndex, and the share
	 * actions pass it to AppLabels.getAppLabel when no track text is available.
	 */
	int sourceId = -1;

	/*
	 * Actions and broadcasts
	 */
	private static final String ACTION_START = "com.privator.ali_bnmhmd.audio.action.START";
	/**
	 * Used only for the play intent that the cache service fires after a "download then play"
	 * request (context group 11).
	 */
	private static final String ACTION_PLAY = "com.privator.ali_bnmhmd.audio.action.PLAY";

	/**
	 * Sent by the player service and handled by AudioServiceReceiver, which ignores them unless
	 * this activity's playlist is the one the service holds.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.privator.ali_bnmhmd.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.privator.ali_bnmhmd.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.privator.ali_bnmhmd.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.privator.ali_bnmhmd.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.privator.ali_bnmhmd.broadcast.ERROR";

	/**
	 * The receiver registered for these two actions handles neither with any work.
	 */
	private static final String BROADCAST_RINGTONE_SET = "com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR = "com.privator.ali_bnmhmd.SetRingtoneService.ERROR";

	/**
	 * Intents for the playlist manager service; it answers with the PLAYLIST_* broadcasts below.
	 */
	private static final String ACTION_PLAYLIST_EXPAND = "com.privator.ali_bnmhmd.Audio528518.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_LOAD = "com.privator.ali_bnmhmd.Audio528518.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_SAVE = "com.privator.ali_bnmhmd.Audio528518.PlaylistManager.action.SAVE";

	/**
	 * Handled by PlaylistManagerReceiver. NOT_LOADED makes the activity expand the playlist, and
	 * ERROR stops the refresh spinner only for expansion failures.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.privator.ali_bnmhmd.Audio528518.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.privator.ali_bnmhmd.Audio528518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.privator.ali_bnmhmd.Audio528518.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.privator.ali_bnmhmd.Audio528518.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.privator.ali_bnmhmd.Audio528518.PlaylistManager.broadcast.ERROR";

	/**
	 * Sent to AudioCacheService by intent only when the cache service is not bound; when it is
	 * bound, the matching methods are called directly.
	 */
	private static final String CACHE_ACTION_DOWNLOAD = "com.privator.ali_bnmhmd.AudioCache.action.DOWNLOAD";
	private static final String CACHE_ACTION_DELETE = "com.privator.ali_bnmhmd.AudioCache.action.DELETE";

	/*
	 * Extras
	 */
	private static final String EXTRA_ERROR_MESSAGE = "com.privator.ali_bnmhmd.extra.ERROR_MESSAGE";
	private static final String EXTRA_STATE = "com.privator.ali_bnmhmd.extra.STATE";

	private static final String EXTRA_TRACK_INDEX = "com.privator.ali_bnmhmd.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.privator.ali_bnmhmd.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.privator.ali_bnmhmd.extra.FROM_URI";
	private static final String EXTRA_PLAYLIST_ID = "com.privator.ali_bnmhmd.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.privator.ali_bnmhmd.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.privator.ali_bnmhmd.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.privator.ali_bnmhmd.extra.PLAYLIST_LOAD_INTENT";

	private static final String EXTRA_SEEK_POSITION = "com.privator.ali_bnmhmd.extra.SEEK_POSITION";

	private static final String EXTRA_NOW_PLAYING_TEXT = "com.privator.ali_bnmhmd.extra.NOW_PLAYING_TEXT";

	/**
	 * Read from the launching intent only in onCreate and only when there is no saved state, so a
	 * rotation does not start the same auto-play again.
	 */
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * Resource ids of the four track arrays, passed so the playlist manager can build the expanded
	 * playlist itself.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.privator.ali_bnmhmd.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.privator.ali_bnmhmd.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privator.ali_bnmhmd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.privator.ali_bnmhmd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.privator.ali_bnmhmd.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privator.ali_bnmhmd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.privator.ali_bnmhmd.PlaylistManager.extra.STATUS";

	private static final String EXTRA_AUTOPLAY = "com.privator.ali_bnmhmd.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.privator.ali_bnmhmd.extra.AUTOPLAY_INTENT";

	private static final String EXTRA_AUDIO_ITEM = "com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_TYPE";

	/**
	 * Set as playlistKey on every playlist this activity builds, both the static one and the empty
	 * placeholder handed to the manager before expansion.
	 */
	private static final String PLAYLIST_KEY = "Audio528518/playlist_969015_841869_528518";
	/**
	 * The one file name used for loading, saving and expanding, so a saved expansion is what a
	 * later load reads back.
	 */
	private static final String PLAYLIST_FILENAME = "Audio528518_playlist.json";
	/**
	 * Shared-preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
	 * getPreferences, which holds the list scroll position.
	 */
	private static final String ACTIVITY_PREFS_NAME = "com.privator.ali_bnmhmd.AudioActivity";
	/**
	 * 86,400,000 ms is 24 hours; loadPlaylist sends it as the maximum age of the saved playlist
	 * file.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * The three codes both pick the sound type in setAsSound and serve as runtime-permission
	 * request codes. 50 is the activity-result code for the system write-settings screen, so it
	 * cannot clash with them.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 * STATE_GETTING_TRACK_INFO holds the AudioItem whose info was still being fetched.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_STRING = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_TITLE_TEXT = "StatusText";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Each receiver field is non-null exactly while it is registered: onStart creates and
	 * registers it, and onStop unregisters it and sets it back to null.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;

	private TextView titleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private Playlist playlist;

	/**
	 * Carry the chosen sound type and track across the asynchronous write-settings and
	 * storage-permission steps. -1 means nothing is pending, and every cancel, denial or
	 * completion resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Placeholders; applyThemeColors replaces both from the toolbar theme or the swatch before the
	 * controls are tinted.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int swatchColor;

	/**
	 * serviceBinding is set before bindService and serviceBound on connection. onStop unbinds when
	 * either is set, because a bind requested but not yet connected must still be released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from lookup
	 * callbacks run on that thread and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index to auto-play once the player is connected and the playlist is ready; -1 means
	 * none. Each path that acts on it resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Once connected, the activity refreshes the controls, makes the activity and the service
	 * share one playlist, applies any pending auto-play and redraws the mode icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {

			// The binder carries a reference to the service; the null checks that follow allow for
			// get() returning null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Runs before the playlists are reconciled, so it reflects whatever the service was
			// already playing.
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinker();
			}

			// If the service holds a non-empty playlist equal by sameAs to ours, the activity
			// adopts the service's instance so both see one current index and state. If the
			// service holds nothing, it is given ours. A different non-empty service playlist is
			// left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.sameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumeOnStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);
				}

				// An explicit track from the launching intent wins over autoPlayFirst. Both are
				// cleared here so a later reconnect does not start playback again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connection, the cache service is pointed at its data file, the per-activity backup is
	 * merged in and deleted, and then CacheStateTask brings each item's cache state up to date in
	 * the background.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {

			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
					.get();
			cacheBound = true;

			// The merge must finish before the task starts, because the task reads the cache
			// entries that the merge produces.
			cacheService.setCurrentFile(CACHE_FILE_NAME);
			cacheService.mergeAndDelete(CACHE_BACKUP_FILE_NAME);
			cacheTask = new CacheStateTask();
			cacheTask.activity = Audio528518.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// cacheService itself stays set, so direct calls can still reach the old instance
			// after a disconnect.
			cacheBound = false;
			cacheHelper = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors the player's broadcasts in the controls. Every action is dropped unless this
	 * activity's playlist is the service's current one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (isPlayingThisPlaylist() == false)
				return;

			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String stateString = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				// Enum valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateString);

				switch (state) {
				// Preparing shows the pause button and zeroes the seek bar and time before any
				// position reports arrive.
				case Preparing:
					if (audioService != null)
						setTitleText(audioService.getTitle());
					updatePlayPauseButtons(true);
					resetBlinkIndicator();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				// The seek bar is looked up again because onStop sets the field to null. A real
				// track title is then blanked, while a null title or the "no track" text is kept.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					resetBlinkIndicator();

					if (statusText == null
							|| statusText.equals(getString(R.string.no_track)))
						break;
					setTitleText("");
					break;

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					resetBlinkIndicator();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinker();
					break;

				default:
					break;
				}

				// Every state change redraws all rows so per-row playing indicators match the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}

			// The position extra uses the same units as getPosition and getDuration and is
			// formatted for display by TimeFormatter.
			if (BROADCAST_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}

			if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

				// An empty or missing text falls back to the "no track" string.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);

				} else {
					// A stopped player with a title already shown keeps an empty title
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& statusText.equals(getString(R.string.no_track)) == false) {
						nowPlayingText = "";
					}
				}

				setTitleText(nowPlayingText);
				return;
			}

			if (BROADCAST_TRACK_CHANGED.equals(action)) {
				return;
			}

			// A non-null error message replaces the title line; a missing one leaves the title as
			// it is.
			if (BROADCAST_ERROR.equals(action)) {
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorMessage != null)
					setTitleText(errorMessage);
			}
		}
	}

	// --------- Cache Service ---------

	private static final String CACHE_FILE_NAME = "audio_cache.dat";
	/**
	 * CACHE_FILE_NAME is the cache service's working file. The per-activity backup is merged into
	 * it and deleted each time the service connects.
	 */
	private static final String CACHE_BACKUP_FILE_NAME = "Audio528518_cache.dat";

	private AudioCacheService cacheService;
	private CacheHelper cacheHelper;
	private boolean cacheBound;

	/**
	 * The running track-info lookup. It is set to null when the result arrives or the progress
	 * dialog is cancelled, and it is cancelled in onDestroy.
	 */
	MetadataTask infoTask;

	/*
	 * Track Info
	 */
	private View trackInfoView;
	/**
	 * Values shown by the track-info dialog in onPrepareDialog. All of them are saved in the
	 * instance state so a rotated dialog shows the same text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set from the stream lookup's error callback. volatile makes a write from any thread visible
	 * to later reads; isNewTrackInfo compares a URI against it.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched. A non-null value is saved as a Parcelable, and onCreate
	 * then treats track info as in progress.
	 */
	AudioItem trackInfoItem;
	boolean showingTrackInfo;

	private SeekBar seekBar;

	/**
	 * Applies the playlist manager's replies: it installs a loaded or expanded playlist, falls
	 * back to expansion when nothing could be loaded, and stops the spinner when expansion ends.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {

				// Worked out before the playlist field is replaced. It is true when the service
				// has no playlist or holds one equal to our old one, and only then is the service
				// switched to the new list.
				boolean sameService = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().sameAs(playlist));

				// Captured first so the freshly loaded playlist keeps the modes the user has now
				// rather than those stored in the file.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio528518_PlaylistManager
						.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// Copies the service's current index and playback state into the new list and
					// hands it to the service.
					mergeServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Writes the loaded playlist straight back through the manager under
					// PLAYLIST_FILENAME.
					savePlaylist();

					if (sameService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinker();
					}
				}

			} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {

				// Try to expand/refresh
				expandPlaylist();

			} else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {

				// Same installation as LOADED but without a save here, since expandPlaylist
				// already asked the manager to save after expanding.
				boolean sameService = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().sameAs(playlist));

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio528518_PlaylistManager
						.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					mergeServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (sameService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Runs even if the manager had no playlist, so the spinner always stops once
				// expansion reports back.
				stopRefreshAnimation();

			} else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {

			} else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {

				String statusStr = intent.getStringExtra(EXTRA_STATUS);
				if (statusStr != null) {

					// Enum valueOf throws for a status name it does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_SAVING:
						// Nothing to do
						break;

					case ERROR_LOADING:
						// Nothing to do
						break;

					// Only an expansion failure stops the spinner; load and save failures leave
					// the UI as it is.
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (BROADCAST_RINGTONE_SET.equals(action)) {
			} else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
			}
		}

	}

	/**
	 * Each tick flips the current-time view between visible and invisible, so the time blinks
	 * while paused. startBlinker runs it on Paused and resetBlinkIndicator stops it and leaves the
	 * view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView == null)
				return;

			if (blinkVisible)
				currentTimeView.setVisibility(View.VISIBLE);
			else
				currentTimeView.setVisibility(View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	// ------------ Protected Methods ------------

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The static checker decides whether the parent activity can be reached, using the literal
		// key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio528518_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// ------------ Overriden Activity Methods ------------

	@Override
	public void onCreate(Bundle icicle) {

		// onCreate inflates the controls, wires the buttons, restores saved state, reads the
		// launch extras and then either builds the playlist from resources or asks the manager to
		// load it.
		super.onCreate(icicle);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio528518_activity_title);

		// Inflate controls layout and assign to ViewStub

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, which keeps whatever id the inflated root has in its own layout.
			controlsStub.setInflatedId(-1);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				// Make sure it's not visible
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Get UI controls
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
			indicatorShuffle.setOnClickListener(this);
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
			indicatorRepeat.setOnClickListener(this);

		// The layout must contain R.id.recycler; the calls below use the view without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get source id for sharing purposes
		if (sourceId == -1)
			sourceId = AppLabels.getThemeIndex(this);

		// True when the track-info dialog was open or a lookup was in flight when state was saved;
		// it then forces a maximum age of 0 for the playlist load.
		boolean fetchTrackInfo;
		if (icicle != null) {
			fetchTrackInfo = icicle.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = fetchTrackInfo;
			lastBadHtml = icicle.getString(STATE_TRACK_INFO_STRING);
			trackInfoItem = icicle.getParcelable(STATE_GETTING_TRACK_INFO);
			if (trackInfoItem != null)
				fetchTrackInfo = true;

			trackInfoTitle = icicle.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = icicle.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = icicle.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = icicle.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = icicle.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = icicle
					.getString(STATE_TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = icicle.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			// Puts the last title text back before the service reconnects, so refreshPlaybackUi
			// can tell whether the title is still "no track".
			statusText = icicle.getString(STATE_TITLE_TEXT);
			if (statusText != null)
				setTitleText(statusText);
			// Restored so onCreateOptionsMenu restarts the spinner if a refresh was still running
			// when the activity was recreated.
			progressPending = icicle
					.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = icicle.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = icicle.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);

		} else {
			fetchTrackInfo = false;
		}

		// Get any extras
		Intent intent = getIntent();
		// Read only on a fresh start; after a rotation the bundle carries the state instead, and
		// the auto-play request is not repeated.
		if (intent != null && icicle == null) {
			autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		// Default to not auto-play when playlist is loaded
		autoPlayFirst = false;

		// When the manager is idle, an expandable playlist is loaded from file and a fixed one is
		// built here at once. When the manager is busy, its broadcast delivers the result later,
		// so only the flags and spinner are restored.
		if (Audio528518_PlaylistManager.isLoadingOrExpanding(this) == false) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio528518_track_types,
					R.array.Audio528518_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// A fresh start with no track info passes 86,400,000 ms; a recreation with the
				// dialog open or a lookup pending passes 0.
				long maxAgeMillis = !showingTrackInfo && !fetchTrackInfo ? DEFAULT_MAX_AGE_MILLISECS
						: 0L;
				loadPlaylist(maxAgeMillis);

			} else {

				// A fixed playlist is built from the four parallel resource arrays and shown at
				// once without the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.playlistKey = PLAYLIST_KEY;
				Playlist.PlaylistBuilder tracksBuilder = builder.withTracks(
						this,
						R.array.Audio528518_track_files,
						R.array.Audio528518_track_titles,
						R.array.Audio528518_track_descriptions,
						R.array.Audio528518_track_types);

				// The modes come from the stored preferences, so the list opens with the user's
				// last shuffle and repeat choice.
				tracksBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.playerClassName = this.getClass().getName();

				playlist = tracksBuilder.build();

				refreshPlaylistView();
			}

		} else {

			// Refresh/load is in progress
			if (icicle == null) {
				// Worked out only on a fresh start; after a rotation both flags were restored from
				// the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio528518_track_types,
						R.array.Audio528518_track_files);
			}

			if (Audio528518_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take its colors from the toolbar theme instead of a swatch.
		applyThemeColors(-1);
	}

	/**
	 * Chooses the active tint from the swatch or, when given -1, from the toolbar theme's style
	 * color. The inactive tint is the toolbar theme color or, failing that, the active one.
	 * Shuffle and repeat get the inactive tint until updateShuffleIcon and updateRepeatIcon set
	 * their mode colors.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this,
					R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				Context toolbarContext = ThemeUtils.themedContext(this,
						toolbarThemeId);
				activeColor = ThemeUtils.readStyleColor(toolbarContext);
			}
		} else {
			activeColor = swatchColor;
		}
		inactiveColor = activeColor;

		int toolbarThemeId = ThemeUtils.resolveThemeAttr(this,
				R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context toolbarContext = ThemeUtils.themedContext(this,
					toolbarThemeId);
			// The inactive color is the toolbar theme's text color, else the active one. It stays equal
			// to the active color when the toolbar theme does not resolve.
			inactiveColor = ThemeUtils.readStyleColor(toolbarContext,
					activeColor);
		}

		// Play
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Pause
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Current track
		TextView currentTrack = (TextView) findViewById(R.id.track_title);
		if (currentTrack != null)
			currentTrack.setTextColor(activeColor);

		// Current time
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(activeColor);

		// Prev
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Next
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Shuffle
		ImageView shuffleMode = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleMode != null)
			shuffleMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		// Repeat
		ImageView repeatMode = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatMode != null)
			repeatMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		// Total time
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(activeColor);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A real swatch also becomes the controls' background. comfortableSwatchColor then tints the
	 * controls, and -1 there falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor,
			int comfortableSwatchColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(this.swatchColor);
		}
		applyThemeColors(comfortableSwatchColor);
	}

	/**
	 * Called when the activity is going to foreground state.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Read from the podcast preferences; the bind intent below still passes player type 0.
		playerType = PodcastPreferences.getPlayerType(Audio528518.this);

		// The two flags stop a second bind while one is already pending or connected.
		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			Intent bindIntent = new Intent(ACTION_START, null,
					this, AudioService.class);
			bindIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
		}
		// bindService returns true once the request is accepted, so cacheBound is set before
		// cacheConnection connects and onStop knows to unbind.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Registered with LocalBroadcastManager, so only broadcasts sent through this process's
		// local manager reach these receivers.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
			filter.addAction(BROADCAST_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {

			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Before the player connects, audioService is null, so this shows the reset "no track"
		// controls.
		refreshPlaybackUi();
	}

	/** Called when activity is restarted after stop. */
	@Override
	protected void onRestart() {

		// For expandable playlists, an EXPANDED status re-runs expansion and a SAVED status
		// reloads the file with the 24-hour maximum age.
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();

			PlaylistStatus status = Audio528518_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DEFAULT_MAX_AGE_MILLISECS);
			}
		}
	}

	/** Called when activity is ready to interact with. */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Called when activity loses focus. */
	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and current track are stored here so refreshPlaylistView can scroll
		// back to the same row later.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/** Called when activity is no longer visible. */
	@Override
	protected void onStop() {
		super.onStop();

		// A save is skipped while the manager is already saving or expanding, so two writes to the
		// playlist file do not overlap.
		if (playlistExpandable
				&& !Audio528518_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The cache task holds a reference to this activity; cancelling it also keeps
		// onPostExecute from redrawing the list.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the setters and refreshPlaybackUi look the views up again after a restart.
		// Clearing seekBar also ends progressUpdater's repost chain.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {

		// Cancelling the lookup keeps its callback from touching dialogs of a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		// Stopping the blinker ends the runnable that toggles currentTimeView.
		if (blinker != null)
			blinker.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change teardown; onPause resets it to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		outState.putString(STATE_TRACK_INFO_STRING, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read only while the dialog is showing; otherwise the last stored
		// trackInfoScrollY is kept.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY,
				progressPending);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATE_TITLE_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Hands the manager an empty placeholder playlist with this activity's key and modes, then
	 * asks it to expand from the four track arrays and save the result under PLAYLIST_FILENAME.
	 * The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {

		Intent refreshAction = new Intent(ACTION_PLAYLIST_EXPAND,
				null, getApplicationContext(), Audio528518_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistKey = PLAYLIST_KEY;
		builder.autoMode = Playlist.AutoMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playerClassName = this.getClass().getName();
		// No tracks are added here; the manager fills the list from the resource ids in the
		// intent.
		Audio528518_PlaylistManager.setCurrentPlaylist(builder.build());

		refreshAction.putExtra(EXTRA_FILES_RES_ID,
				R.array.Audio528518_track_files);
		refreshAction.putExtra(EXTRA_TITLES_RES_ID,
				R.array.Audio528518_track_titles);
		refreshAction.putExtra(EXTRA_DESCRIPTIONS_RES_ID,
				R.array.Audio528518_track_descriptions);
		refreshAction.putExtra(EXTRA_TRACK_TYPES_RES_ID,
				R.array.Audio528518_track_types);
		refreshAction.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		refreshAction.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(refreshAction);
		// The spinner keeps running until PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop stops it.
		startRefreshAnimation();
	}

	/**
	 * Set in onCreate and cleared once the first track has been started from the service
	 * connection or refreshPlaylistView.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	private MenuItem refreshItem;
	private boolean progressPending;
	/**
	 * needRefreshAction keeps the refresh menu item. progressPending records a spinner that was
	 * asked for before the menu existed.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private AudioService audioService;

	/**
	 * Shows the current playlist, scrolls to the saved row and then applies any pending auto-play.
	 * It needs both a playlist and a connected service before auto-play can run.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null)
			return;

		// The first call creates the adapter with this activity as its click and context listener;
		// later calls only swap the playlist inside it.
		if (recyclerView.getAdapter() == null) {

			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio528518);
			recyclerView.setAdapter(adapter);

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scroll to the saved list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// listIndex comes from savePlaylistPosition and defaults to 0, the top of the list.
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// If intent is auto-play, start playing now, otherwise clear so we
		// don't try it again later.
		if (playlist != null && audioService != null) {
			// An explicit auto-play track starts only if the service is preparing or stopped (also
			// when idle), or is paused on a different playlist. The index is cleared either way.
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist
						.sameAs(audioService.getPlaylist());

				// If the service is paused on this same playlist, playback is not interrupted, and
				// the index is still cleared.
				if (audioService.isPreparing() || audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayFirst)
					return;

				boolean samePlaylist = playlist
						.sameAs(audioService.getPlaylist());

				// Unlike the explicit track case, a stopped service does not trigger the
				// first-track auto-play.
				if (audioService.isPreparing()
						|| (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			autoPlayFirst = false;
		}
	}

	@Override
	public final void onTrackSelected(int position) {

		// Negative positions are ignored, which covers RecyclerView.NO_POSITION (-1).
		if (position < 0)
			return;
		playTrack(position);

		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the track as current, hands the playlist to the service and sends a play intent
	 * carrying the index. Nothing is sent when the adapter has no item at that position or the
	 * service is not connected.
	 */
	private void playTrack(int position) {

		if (playlist != null)
			playlist.setCurrentIndex(position);

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem nextItem = adapter == null ? null
				: adapter.getItem(position);

		if (nextItem != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumeOnStart(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(playIntent);

			// With titleView null, refreshPlaybackUi always takes the title from the service, so
			// the new track's name replaces the old one.
			titleView = null;
			if (serviceBound == false) {
				serviceBinding = true;
				// When not yet bound, the play intent is reused as the bind intent and
				// refreshPlaybackUi runs from onServiceConnected.
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private SharedPreferences getActivityPrefs() {
		return getSharedPreferences(ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service and the playlist, updates the icon and stores the
	 * mode name under REPEAT_MODE. commit writes synchronously, so getRepeatMode reads the new
	 * value at once.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);

		SharedPreferences prfs = getActivityPrefs();
		if (prfs != null) {
			SharedPreferences.Editor editor = prfs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// A null or empty text, as passed from the menu, shows no toast.
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Shuffles the activity's playlist when SHUFFLE is chosen. The service's playlist is shuffled
	 * on its own only when it is a different object, so a shared instance is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String toastText) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
			if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
		}

		Playlist servicePlaylist = audioService != null ? audioService
				.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.isSameInstance(playlist))
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences prfs = getActivityPrefs();
		if (prfs != null) {
			SharedPreferences.Editor editor = prfs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * The stored name takes precedence, defaulting to OFF. When preferences exist the result is
	 * never null, and the playlist and service fallbacks apply only without them. valueOf throws
	 * if the stored name is not a RepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode mode = null;
		SharedPreferences prfs = getActivityPrefs();
		if (prfs != null)
			mode = Playlist.RepeatMode.valueOf(prfs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the stored default under PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode mode = null;
		SharedPreferences prfs = getActivityPrefs();
		if (prfs != null)
			mode = Playlist.ShuffleMode.valueOf(prfs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int positionToSave = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible; 0 is saved instead so the scroll call gets a valid
			// position.
			if (positionToSave == -1)
				positionToSave = 0;

			SharedPreferences prfs = getPreferences(Context.MODE_PRIVATE);
			if (prfs != null) {
				SharedPreferences.Editor edr = prfs.edit();
				if (edr != null) {
					edr.putInt("listIndex", positionToSave);
					if (playlist != null) {
						edr.putString("playerState", playlist.playbackState.name());
						edr.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edr.commit();
				}
			}
		}
	}

	// ---------- Menus ----------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Configure Share Item
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. A spinner asked for before the
		// menu was built starts here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Checks the radio item that matches the stored shuffle mode; any mode other than
		// SEQUENTIAL checks "on".
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem selectedItem = shuffleSubMenu
						.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// OFF and any mode not listed keep the "off" item.
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem selectedItem = repeatSubMenu.findItem(id);
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
		case R.id.refresh:
			// The scroll position is stored first, because the new list arrives later and
			// refreshPlaylistView scrolls back to the saved row.
			savePlaylistPosition();
			expandPlaylist();

			getEventPrefix();
			getActivityTitleForAnalytics();

			consumed = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		// Repeat changes are consumed only when a playlist exists; otherwise the item goes on to
		// the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;

		case R.id.goto_current_track:

			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();

			consumed = true;
			break;

		// Share text comes from the service's track when it has one: "listening to" with the
		// title, then the URI. Otherwise it is built from our current item, and with nothing at
		// all it names the app.
		case R.id.share: {
			String nowPlaying = "";
			if (audioService != null && audioService.hasTrack()) {

				// Use selected track
				String title = audioService.getTitle();
				if (title != null && title.length() > 0
						&& title.equals(getString(R.string.no_track)) == false) {
					nowPlaying = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUri()) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += currentItem.uri;
				}

			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlaying.length() == 0)
				nowPlaying = getString(R.string.listening_to,
						AppLabels.getAppLabel(this, sourceId));

			// Send Intent
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			// MIME type of the data we want to share
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);

			consumed = true;
		}
			break;

		// The stop intent is sent only when the service is connected, but the item counts as
		// consumed either way.
		case R.id.stop:

			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));

			consumed = true;
			break;

		default:
			break;
		}

		return consumed ? consumed : super.onOptionsItemSelected(item);
	}

	// ------------- Public Methods ------------

	private boolean isPlayingThisPlaylist() {
		// True only when a connected service holds a playlist equal by sameAs to ours; most
		// control paths depend on it.
		return audioService != null
				&& playlist != null
				&& playlist.sameAs(audioService.getPlaylist());
	}

	/**
	 * Each context-menu group encodes an action: 6 track info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share. The item id is the track position, which onContextItemSelected reads back.
	 */
	@Override
	public final void buildContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item needs telephony as well, since setAsSound rejects ringtones on
			// devices without a phone.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id carries the track position given in buildContextMenu.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
		case 1:
			// Set as ringtone
			if (ringtoneEnabled) {
				// Each sound type needs two grants: write-settings first through the system
				// screen, then storage through a runtime request.
				if (canWriteSettings())
					requestStoragePermission(RINGTONE_PERMISSION_REQUEST,
							position);
				else
					requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST,
							position);
			}
			break;

		case 2:
			// Set as notification sound
			if (notificationEnabled) {
				if (canWriteSettings())
					requestStoragePermission(NOTIFICATION_PERMISSION_REQUEST,
							position);
				else
					requestWriteSettingsPermission(
							NOTIFICATION_PERMISSION_REQUEST, position);
			}
			break;

		case 3:
			// Set as alarm sound
			if (alarmEnabled) {
				if (canWriteSettings())
					requestStoragePermission(ALARM_PERMISSION_REQUEST, position);
				else
					requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST,
							position);
			}
			break;

		case 4:
			// Share

			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						String nowPlaying = buildNowPlayingText(selectedItem);
						if (nowPlaying.length() == 0)
							nowPlaying = getString(R.string.listening_to,
									AppLabels.getAppLabel(this, sourceId));

						// Send Intent
						intent = new Intent(android.content.Intent.ACTION_SEND);
						// MIME type of the data we want to share
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT,
								nowPlaying);

					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null)
					startActivity(intent);
			}
			break;

		// Only records the item and opens the progress dialog; onPrepareDialog starts the actual
		// lookup.
		case 6: // Track Info
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					selectedItem.source.isLive();

					trackInfoItem = selectedItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			break;

		// Wraps a play intent for this track, plus a pending intent that reloads the playlist
		// file, into PendingIntents, then asks the cache to download and fire them when done.
		case 11: // Download to cache, then play
		{
			if (playlist == null)
				break;

			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem == null)
				break;

			// Only remote, non-live items can be downloaded to the cache.
			if (!selectedItem.isRemote() || selectedItem.source.isLive())
				break;

			// Separate request codes keep the play and reload PendingIntents distinct, so one does
			// not replace the other.
			int requestCode = RequestCodes.nextRequestCode();

			Playlist currentPlaylist = playlist;
			String title = selectedItem.title;

			Intent playIntent = new Intent(ACTION_PLAY, null,
					this, AudioService.class);
			playIntent.putExtra(EXTRA_TRACK_INDEX, position);
			playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			if (currentPlaylist != null)
				playIntent.putExtra(EXTRA_PLAYLIST_ID,
						currentPlaylist.id);
			playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
					Audio528518_PlaylistManager.getActionPrefix());
			if (title != null && !title.isEmpty())
				playIntent.putExtra(EXTRA_TITLE, title);

			Intent loadPlaylistAction = Audio528518_PlaylistManager
					.createLoadIntent(this, PLAYLIST_FILENAME);
			playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
					PendingIntent.getService(this, RequestCodes.nextRequestCode(),
							loadPlaylistAction, 0));

			PendingIntent autoplayIntent = PendingIntent.getService(this,
					requestCode, playIntent, 0);

			if (autoplayIntent != null) {
				// A bound cache service is called directly; otherwise the same request goes out as
				// a DOWNLOAD intent.
				if (cacheService != null) {
					cacheService.startDownload(selectedItem.uri, false, true,
							autoplayIntent);
				} else {
					Intent intent = new Intent(CACHE_ACTION_DOWNLOAD,
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
					intent.putExtra(EXTRA_AUTOPLAY, true);
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
					startService(intent);
				}

				getEventPrefix();
				getActivityTitleForAnalytics();

			} else {
				Toast.makeText(this,
						R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
			}

			break;
		}

		case 12: // Download to cache
		{
			if (playlist == null)
				break;

			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem == null)
				break;

			if (!selectedItem.isRemote() || selectedItem.source.isLive())
				break;

			if (cacheService != null) {
				cacheService.download(selectedItem.uri);
			} else {
				Intent intent = new Intent(CACHE_ACTION_DOWNLOAD,
						null, getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
				intent.putExtra(EXTRA_AUTOPLAY, false);
				startService(intent);
			}

			break;
		}

		case 13: // Cancel download
		{
			// Cancelling needs a bound cache service; there is no intent fallback.
			if (playlist != null && cacheService != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					cacheService.cancelDownload(selectedItem.uri);
				}
			}

			break;
		}

		case 14: // Play
			playTrack(position);

			getEventPrefix();
			getActivityTitleForAnalytics();

			break;

		case 15: // Pause/Continue
		{
			playTrack(position);

			getEventPrefix();
			getActivityTitleForAnalytics();

			break;
		}

		case 16: // Pause
		{
			// Pause and stop act only when the service is on this playlist and the position can be
			// played.
			if (audioService != null
					&& playlist != null
					&& playlist.sameAs(audioService.getPlaylist())
					&& playlist.canPlay(position)) {
				audioService.startPosition = 0;
				audioService.setResumeOnStart(false);

				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}

			break;
		}

		case 17: // Stop
		{
			if (audioService != null
					&& playlist != null
					&& playlist.sameAs(audioService.getPlaylist())
					&& playlist.canPlay(position)) {
				audioService.startPosition = 0;
				audioService.setResumeOnStart(false);

				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}

			break;
		}

		case 18: // Restart
		{
			// On the playing playlist the track is rewound to 0 and its cached progress is reset.
			// On another playlist only the cached progress is reset, and the rows are redrawn if
			// either happened.
			if (audioService != null && playlist != null) {
				boolean restarted = false;
				if (playlist.sameAs(audioService.getPlaylist())
						&& playlist.canPlay(position)) {
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setProgress(playlist.getUri(position), 0);
					restarted = true;

				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(position), 0);
					restarted = true;
				}

				if (restarted) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}

			break;
		}

		case 19: // Delete
		{
			if (playlist == null)
				break;

			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem == null)
				break;

			// Deletes the cached copy directly or through a DELETE intent.
			if (cacheService != null) {
				cacheService.deleteCachedFile(selectedItem.uri);
			} else {
				Intent intent = new Intent(CACHE_ACTION_DELETE, null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
				startService(intent);
			}

			break;
		}
		default:
			return super.onContextItemSelected(item);
		}

		// Every handled group reports the item as consumed.
		return true;
	}

	/**
	 * Records the pending action, then either acts at once when storage permission is held, or
	 * asks for it with or without an explanation dialog first. The answer arrives in
	 * onRequestPermissionsResult.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Check if we have write permission
		if (ContextCompat
				.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The positive button requests the permission with the stored code; any
						// other button clears the pending action.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:

							String permissions[] = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
							ActivityCompat.requestPermissions(
									Audio528518.this, permissions,
									pendingRequestCode);

							break;
						default:

							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, listener,
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {

				// No explanation needed, we can request the permission.

				String permissions[] = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(this, permissions,
						requestCode);
			}

		} else {

			// Permission has already been granted
			switch (requestCode) {
			// With permission already held, the request code picks the sound type directly.
			case RINGTONE_PERMISSION_REQUEST:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PERMISSION_REQUEST:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * Uses pendingTrackIndex from the earlier request and clears both pending fields afterwards
	 * for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {

		switch (requestCode) {

		case RINGTONE_PERMISSION_REQUEST: {

			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case NOTIFICATION_PERMISSION_REQUEST: {

			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case ALARM_PERMISSION_REQUEST: {

			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Opens the system write-settings screen for this package. onActivityResult with code 50 then
	 * continues to the storage step if the grant was given.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:

					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent,
							WRITE_SETTINGS_PERMISSION_REQUEST);

					break;
				default:

					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, listener,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Before API 23, write-settings access is granted at install time, so the check passes.
	 */
	private boolean canWriteSettings() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private CacheStateTask cacheTask;
	/**
	 * Shows the service's position every second while it plays, reposting itself. The chain ends
	 * once the service is not playing, seekBar is null or the service is gone.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			if (audioService != null) {

				if (seekBar != null) {

					int position = audioService.getPosition();
					// -1 means the service has no position; the time then shows "0:00".
					if (position != -1) {

						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));

					} else {
						// Allow user to see it didn't work
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Clears the lookup state, then on the handler's thread replaces the progress dialog with the
	 * info dialog. A stream name "X" for track "Song" gives a title of "Song", two line
	 * separators, then "X".
	 */
	private void showTrackInfo(final AudioItem selectedItem,
			final StreamMetadata metadata) {

		infoTask = null;
		trackInfoItem = null;

		if (handler != null)
			handler.post(new Runnable() {

				@Override
				public void run() {

					removeDialog(DIALOG_PROGRESS);

					// Show results
					if (metadata != null
							&& metadata != StreamMetadata.empty()) {
						String separator = System.getProperty("line.separator");
						if (metadata.getStreamName().length() > 0)
							trackInfoTitle = selectedItem.title
									+ separator
									+ separator
									+ metadata.getStreamName();
						else
							trackInfoTitle = selectedItem.title;

						// A non-zero online value selects the online status string; the listener
						// counts and bitrate are formatted from the metadata.
						trackInfoShoutcast = getString(
								metadata.online != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ separator
								+ getString(
										R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.totalListeners)
								+ separator
								+ getString(
										R.string.metadata_peak_listeners,
										metadata.peakListeners)
								+ separator
								+ getString(
										R.string.metadata_max_listeners,
										metadata.maxListeners)
								+ separator
								+ getString(
										R.string.metadata_bitrate,
										metadata.bitrate);

					} else {
						trackInfoTitle = selectedItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = selectedItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewTrackInfo(selectedItem.uri);
				}
			});
	}

	/**
	 * False for a null URI or one equal to lastBadHtml. For live streams, onPrepareDialog then
	 * shows the stored title without a new lookup.
	 */
	private boolean isNewTrackInfo(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Managed dialogs are built once per id and reused until removeDialog, while onPrepareDialog
	 * runs on every showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the view's text and
		// scroll fields.
		case DIALOG_TRACK_INFO: {
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the flag makes a later save and recreation treat the dialog
							// as closed.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		}

		case DIALOG_PROGRESS: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);

			// If the user cancels instead of the operation completing, set
			// infoTask to null so we know not to show the results.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling before the result arrives drops the task and item, so
					// showTrackInfo's results are not shown later.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});

			return dialog;
		}

		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO: {
			// Each section shows only when its value is non-empty; otherwise its heading, line and
			// text are hidden.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore the saved scroll position once laid out
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						// Posted so the scroll happens after the dialog has been laid out, when
						// the scroll view can move.
						if (scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}

			break;
		}

		// Preparing the progress dialog starts the lookup, so reopening it after a rotation with a
		// restored trackInfoItem starts the fetch again.
		case DIALOG_PROGRESS: {

			final AudioItem selectedItem = trackInfoItem;
			// Without an item, the dialog is removed and a toast shown through the handler, after
			// the current show has finished.
			if (selectedItem == null) {
				if (handler != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
							Toast.makeText(Audio528518.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				break;
			}

			// Live streams query the stream's status page. Other items use an asset or remote tag
			// lookup that reports through MetadataCallback.
			if (selectedItem.source.isLive()) {

				if (isNewTrackInfo(selectedItem.uri)) {

					trackInfoItem = selectedItem;

					StreamInfoTask task = new StreamInfoTask(
							new StreamInfoTask.DownloadListener() {
								@Override
								public void onMetadata(
										StreamMetadata metadata) {
									showTrackInfo(selectedItem, metadata);
								}

								@Override
								public void onError(String html, int statusCode) {
									// Keep the text only for status codes -3 and -1
									if (statusCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || statusCode == StreamInfoTask.ERROR_DOWNLOAD)
										lastBadHtml = html;
								}
							});
					// Stored so cancelling the progress dialog or onDestroy can cancel the lookup.
					infoTask = task;
					task.execute(selectedItem.uri);

				} else {
					// Shows the title and description without stream details.
					showTrackInfo(selectedItem, StreamMetadata.empty());
				}

			} else {

				trackInfoItem = selectedItem;

				// Both asset and remote lookups fill the dialog from the item's title and
				// description, and from the artist, album and year the lookup found.
				MetadataCallback trackInfoCallbacks = new MetadataCallback() {
					@Override
					public void onTrackInfo(TrackInfo trackInfo) {
						infoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_PROGRESS);
						trackInfoTitle = selectedItem.title;
						// A null TrackInfo leaves artist, album and year empty, so their sections
						// are hidden.
						trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
						trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
						trackInfoYear = trackInfo != null ? trackInfo.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = selectedItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};

				if (selectedItem.hasAssetPath()) {
					AssetInfoTask task = new AssetInfoTask(trackInfoCallbacks);

					infoTask = task;
					try {

						// The playlist folder is put in front of the asset name: folder "music"
						// and uri "a.mp3" open "music/a.mp3".
						String path = selectedItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder))
							path = folder + "/" + path;

						// openFd throws IOException when the asset is missing or stored
						// compressed. The catch below then clears the lookup state and shows the
						// item's title and description.
						AssetFileDescriptor afd = getAssets().openFd(path);
						task.execute(afd);

					} catch (IOException e) {
						e.printStackTrace();
						showTrackInfo(selectedItem, null);
					}

				} else {

					// Non-asset items pass their URI to the remote tag lookup.
					IcecastInfoTask task = new IcecastInfoTask(
							trackInfoCallbacks);
					infoTask = task;
					task.execute(selectedItem.uri);
				}
			}

			break;
		}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {

			// If the grant was given, the stored action moves on to the storage permission step;
			// otherwise it is dropped.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode,
							pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only a reported phone type of NONE counts as having no telephony; a null manager counts as
	 * having it.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			return false; // Wifi-only device
		return true;
	}

	/**
	 * Needs mounted external storage, a playlist, a valid index and a non-live item. Ringtones
	 * also need telephony. The item, its folder and the RingtoneManager type are then sent to
	 * SetRingtoneService, and each failure shows its own toast.
	 */
	private void setAsSound(int trackIndex, int soundType) {

		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {

			if (playlist != null) {

				AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist
						.getItem(trackIndex) : null;
				if (selectedItem != null) {

					if (selectedItem.source.isLive()) {

						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();

					} else {
						if (hasTelephony() == false
								&& soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(Audio528518.this,
									SetRingtoneService.class);
							intent.putExtra(EXTRA_AUDIO_ITEM, selectedItem);
							intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
							intent.putExtra(EXTRA_RINGTONE_TYPE, soundType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Throws for any type other than ringtone, notification and alarm; the callers here pass only
	 * those three.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + soundType);
	}

	/**
	 * A non-empty result is wrapped in listening_to. With title "Song", artist "A" and album "B",
	 * the inner text is "Song (A, B)", followed by a space and the URI when there is one. Without
	 * a title, only the URI is used.
	 */
	private String buildNowPlayingText(AudioItem selectedItem) {

		String nowPlaying = "";
		if (selectedItem != null) {

			String title = selectedItem.title;
			if (title != null && title.length() > 0) {

				String artist = selectedItem.artist;
				String album = selectedItem.album;
				String year = selectedItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the parts present are joined with ", ": title "Song" with artist "A" and
				// year "1999" gives "Song (A, 1999)", and year alone gives "Song (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = title + " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else {
						if (hasYear) {
							nowPlaying += year;
						}
					}
					nowPlaying += ")";
				} else {
					nowPlaying = title;
				}

				if (selectedItem.hasUri()) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += selectedItem.uri;
				}

			} else {
				// A track without a title is shared by its URI alone; with neither, the result is
				// empty and not wrapped.
				String url = selectedItem.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = selectedItem.uri;
				}
			}
		}

		// Format with "Listening to..."
		if (nowPlaying.length() > 0)
			nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	@Override
	public void onClick(View anchor) {

		if (anchor == null)
			return;

		int id = anchor.getId();

		if (id == R.id.play) {

			if (audioService != null) {

				// Hands our playlist to the service and starts at its current index, or at 0 when
				// there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				int position = playlist != null ? playlist.getCurrentIndex()
						: 0;

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, position);
				intent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(intent);

				getEventPrefix();
				getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {

			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}

		} else if (id == R.id.stop) {

			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}

		} else if (id == R.id.prev) {

			// When the service is on this playlist it moves the track; otherwise only the local
			// current index moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {

				startService(new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass()));

			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {

			if (isPlayingThisPlaylist()) {

				startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));

			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from preferences.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));

		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
			// the new mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * With a menu item present, the progress view is shown at once; without one, progressPending
	 * records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean needProgress = true;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.action_refresh_progress);
			needProgress = false;
		}
		progressPending = needProgress;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressPending = false;
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. Controls are reset
	 * to "no track" when the service is missing or on another playlist, and the one-second updater
	 * starts when playing.
	 */
	private void refreshPlaybackUi() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService == null || !isPlayingThisPlaylist()) {

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			resetBlinkIndicator();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasTrack()) {

			// The bar's range is the track duration, so progress values are positions in the
			// service's units.
			seekBar.setMax(audioService.getDuration());

			// The service's title is used only when no title view is cached, no title is stored,
			// or the title is still "no track", so newer broadcast text is not overwritten.
			if (titleView == null || statusText == null
					|| statusText.equals(getString(R.string.no_track)))
				setTitleText(audioService.getTitle());

			int position = audioService.getPosition();
			if (position != -1) {

				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));

			} else {
				// Allow user to see it didn't work
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int duration = audioService.getDuration();
			if (duration != -1) {
				setTotalTimeText(TimeFormatter.format(duration));
			} else {
				// Allow user to see it didn't work
				setTotalTimeText("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);

		} else {
			seekBar.setProgress(0);
		}

		// Replaced on every refresh. A user drag seeks the service only while it plays this
		// playlist, but the shown time follows the thumb either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand the playlist.
	 */
	private void loadPlaylist(long maxAgeMillis) {

		Intent refreshAction = new Intent(ACTION_PLAYLIST_LOAD,
				null, this, Audio528518_PlaylistManager.class);

		refreshAction.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		refreshAction.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		startService(refreshAction);
	}

	private void savePlaylist() {

		Intent action = new Intent(ACTION_PLAYLIST_SAVE,
				null, this, Audio528518_PlaylistManager.class);
		action.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		// The intent carries only the file name, so the playlist to write is handed over through
		// the manager's static current playlist first.
		Audio528518_PlaylistManager.setCurrentPlaylist(playlist);
		startService(action);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		// Exactly one of play and pause is visible: pause only while playing this playlist, play
		// otherwise.
		boolean showPauseButton = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle on keeps the current image tinted active; sequential and any other mode restore the
	 * shuffle image with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

		ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one image. ALL_TRACKS and OFF use the plain image, tinted
	 * active and inactive respectively.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (repeatMode) {
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * One toast is reused, so rapid taps replace the text instead of queueing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * The last title set, kept even while no title view exists. It is saved across rotations and
	 * decides whether broadcasts and refreshes may overwrite the title.
	 */
	private String statusText;

	private void setTitleText(final String text) {
		statusText = text;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Stops the blinker and makes the time visible again; it does nothing until the time view has
	 * been looked up.
	 */
	private void resetBlinkIndicator() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinker() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Needs a bound cache service and an existing file at the given path.
	 */
	private boolean hasLocalFile(String fileName) {
		return cacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(fileName).exists();
	}

	/**
	 * Gives the service the new playlist after carrying over the service's current track and
	 * playback state. When the service's list differs from ours and is not sameAs the new one, the
	 * service is left unchanged.
	 */
	private void mergeServicePlaylist(Playlist newPlaylist) {

		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {

			Playlist.reset();

			if (!servicePlaylist.equalsPlaylist(playlist)) {

				if (!servicePlaylist.sameAs(newPlaylist))
					return;

				// Update current index
				int currentIndex = servicePlaylist.getCurrentIndex();
				// The service's index is trusted only if it points at the item the service is
				// playing; otherwise the item is looked up in the new list, first as an item, then
				// by URI.
				if (currentIndex == -1
						|| AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false) {

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						currentIndex = newPlaylist.indexOf(currentItem);
						if (currentIndex == -1)
							currentIndex = newPlaylist.indexOf(currentItem.uri);
					} else {
						currentIndex = -1;
					}
				}

				// An index that is -1 or out of range leaves the new playlist's own current index.
				if (newPlaylist.isValidIndex(currentIndex))
					newPlaylist.setCurrentIndex(currentIndex);
			}

			newPlaylist.playbackState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/*
	 * Brings the cache state of each playlist item in line with the files on
	 * disk and the current playback state.
	 */
	final class CacheStateTask extends AsyncTask {
		/**
		 * Must be set before execute; both callbacks read the playlist and services through it.
		 */
		Audio528518 activity;

		/**
		 * Redraws the rows only when something changed and the task was not cancelled in onStop.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * With a player, each item's download flag and status are reconciled with its file and the
		 * item currently playing; without one, only the flags are checked against the files.
		 * Returns whether any entry changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean storageReady = CacheSettings.canUseCachedFiles();
				boolean canDownload = CacheSettings.canStartDownloads();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = currentPlaylist
							.sameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, a placeholder item is compared instead, so
					// the playing-item checks below do not match.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.none();
					int size = currentPlaylist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.sameTrack(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A downloaded flag whose file is gone, or whose storage cannot be
								// used, is cleared.
								if (cacheItem.downloaded) {
									if (!(storageReady && activity.hasLocalFile(cacheItem.path))) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.hasLocalFile(cacheItem.path)) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.status;
								// Queued downloads resume only when downloads are allowed and the
								// item is remote and not live.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.source.isLive()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									// PLAYING or STREAMING left on an item that is not the one
									// playing from this list is marked STOPPED.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing item's status follows the service: STREAMING or PLAYING
							// while it plays, PAUSED when paused.
							if (playingThisPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									// When the service neither plays nor is paused, the item's
									// status is left and changed stays as it was.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a player, only the downloaded flags are checked against the files;
					// statuses are not touched.
					int size = currentPlaylist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (storageReady && activity.hasLocalFile(cacheItem.path)) {
										continue;
									}
									activity.cacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.hasLocalFile(cacheItem.path)) {
										activity.cacheService.setDownloaded(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}
	}

}
