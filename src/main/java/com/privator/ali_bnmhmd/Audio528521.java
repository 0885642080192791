/*
 * Runs a screen that lists an audio playlist and controls playback through a bound AudioService,
 * with a bound AudioCacheService keeping per-track download state. The list is built directly from
 * resource arrays, or, when Playlist.isExpandable says so, it is loaded, expanded and saved by the
 * playlist manager service, which answers with local broadcasts. onStart binds both services and
 * registers three local receivers, and onStop undoes all of it. The service connection callback
 * reconciles the activity's list with the service's copy and runs any pending autoplay.
 * AudioServiceReceiver, the seek bar and the buttons act on service state only while
 * isPlaylistPlaying reports that the service holds this list. Long-pressing a track opens a
 * context menu that chains permission prompts into setting a ringtone, notification or alarm
 * sound, and also offers sharing, downloads and a track info dialog filled by background metadata
 * tasks.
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
 * Acts as the click listener for the control buttons and as the adapter's track click and context
 * menu listener, so refreshAdapter passes this activity to the adapter in each of these roles.
 */
public class Audio528521
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {

    /**
     * -1 means not yet read; onCreate fills it from AppLabels.getThemeIndex, and the share actions
     * pass it to AppLabels.getAppLabel when the share text would otherwise be empty.
     */
    int themeColor = -1;
    /**
     * Set as playlistKey on both the resource-built list in onCreate and the list handed to the
     * manager in expandPlaylist.
     */
    private static final String PLAYLIST_PATH = "Audio528521/playlist_969015_841869_528521";
    /**
     * The one file name sent to the playlist manager for load, save and expand, and used in the
     * nested load intent of the download-and-play action.
     */
    private static final String PLAYLIST_FILENAME = "Audio528521_playlist.json";
    /**
     * Name of the shared preferences file that getPrefs opens; it holds only the repeat and
     * shuffle modes.
     */
    private static final String AUDIO_PREFS = "com.privator.ali_bnmhmd.AudioActivity";
    /**
     * Stored as the enum name and read back with RepeatMode.valueOf in getRepeatMode.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * This key and the next two are written to the activity's own getPreferences file in
     * savePlaybackState, not to the AUDIO_PREFS file.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Holds pendingItem as a Parcelable; when it comes back in onCreate, the playlist load uses a
     * maximum age of 0.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Saves lastBadHtml so that isUrlChanged keeps skipping the same failed stream after
     * recreation.
     */
    private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Scroll offset of the description text; written only while the info dialog is showing and
     * read with a default of 0.
     */
    private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    /**
     * Saves startProgressPending, so a spinner requested before the menu existed is still shown
     * once the recreated menu is built.
     */
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    /**
     * 86400000 ms is 24 hours; it is the maximum age passed to loadPlaylist on a plain start and
     * on onRestart when the manager reports SAVED.
     */
    private static final int REFRESH_MAX_AGE_MILLISECS = 86400000;
    /**
     * System property read in fetchTrackInfo to get the platform newline for the track info text.
     */
    private static final String LINE_SEPARATOR = "line.separator";
    /**
     * This and the next four actions are the local broadcasts that AudioServiceReceiver is
     * registered for in onStart.
     */
    private static final String AUDIO_SERVICE_BROADCAST_ERROR = "com.privator.ali_bnmhmd.broadcast.ERROR";
    private static final String AUDIO_SERVICE_BROADCAST_TRACK_CHANGED = "com.privator.ali_bnmhmd.broadcast.TRACK_CHANGED";
    private static final String AUDIO_SERVICE_BROADCAST_POSITION_CHANGED = "com.privator.ali_bnmhmd.broadcast.POSITION_CHANGED";
    private static final String AUDIO_SERVICE_BROADCAST_NPTEXT_CHANGED = "com.privator.ali_bnmhmd.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String AUDIO_SERVICE_BROADCAST_STATE_CHANGED = "com.privator.ali_bnmhmd.broadcast.STATE_CHANGED";
    /**
     * Extra on the state broadcast that carries a PlaybackState name; onReceive passes it to
     * valueOf.
     */
    private static final String EXTRA_StateExtra = "com.privator.ali_bnmhmd.extra.STATE";
    private static final String EXTRA_SeekPositionExtra = "com.privator.ali_bnmhmd.extra.SEEK_POSITION";
    private static final String EXTRA_NowPlayingTextExtra = "com.privator.ali_bnmhmd.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ErrorMessageExtra = "com.privator.ali_bnmhmd.extra.ERROR_MESSAGE";
    private static final String EXTRA_PlayerType = "com.privator.ali_bnmhmd.extra.PLAYER_TYPE";
    private static final String EXTRA_TrackIndex = "com.privator.ali_bnmhmd.extra.TRACK_INDEX";
    /**
     * Action of the intent used to bind to AudioService in onStart.
     */
    private static final String AUDIO_SERVICE_ACTION_START = "com.privator.ali_bnmhmd.audio.action.START";
    /**
     * Action of the intent that is wrapped in a PendingIntent so the service plays a track after
     * its download completes.
     */
    private static final String AUDIO_SERVICE_ACTION_PLAY = "com.privator.ali_bnmhmd.audio.action.PLAY";
    /**
     * Delay between seek bar refreshes while the service is playing; progressRunnable reposts
     * itself with it.
     */
    private static final int MSG_UPDATE_DELAY_MILLISECS = 1000;
    /**
     * Ids for the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private boolean showingTrackInfoUnused;
    /**
     * True while the track info dialog is up; it is saved across recreation and, like a pending
     * fetch, makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * These six strings fill the track info dialog; a null or empty value hides that row with its
     * heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; context menu group 6 sets it before showing the progress
     * dialog, whose onPrepareDialog reads it, and fetchTrackInfo or the file callback clears it.
     */
    AudioItem pendingItem;
    /**
     * Written from the stream task's error callback; isUrlChanged compares a track's uri with it,
     * and when they are equal no stream request is made and empty metadata is shown instead.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata task, if any; onDestroy and a cancelled progress dialog cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Inflated again each time onCreateDialog builds the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Actions that SetRingtoneReceiver is registered for in onStart.
     */
    private static final String AUDIO_ACTION_RING_SET = "com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_SET";
    private static final String AUDIO_ACTION_ERROR = "com.privator.ali_bnmhmd.SetRingtoneService.ERROR";
    /**
     * Request code for the system write settings screen; it is kept apart from 1, 2 and 3, which
     * are used for the storage permission.
     */
    private static final int REQ_PERMISSION_WRITE_SETTINGS = 50;
    /**
     * Base request code: 1 sets a ringtone, 2 a notification sound and 3 an alarm sound, and
     * onRequestPermissionsResult and requestStoragePermission map each code back to its type.
     */
    private static final int REQ_PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Type values handed to SetRingtoneService; getRingtoneTypeName throws for any other value.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 4;
    /**
     * Cache service actions, sent with startService only when the cache service is not bound.
     */
    private static final String AUDIO_CACHE_ACTION_DOWNLOAD = "com.privator.ali_bnmhmd.AudioCache.action.DOWNLOAD";
    private static final String AUDIO_CACHE_ACTION_DELETE = "com.privator.ali_bnmhmd.AudioCache.action.DELETE";
    private static final String EXTRA_FromUri = "com.privator.ali_bnmhmd.extra.FROM_URI";
    private static final String EXTRA_AutoPlay = "com.privator.ali_bnmhmd.extra.AUTOPLAY";
    /**
     * This and the next four extras are put on the download-and-play PendingIntent built in
     * context menu group 11.
     */
    private static final String EXTRA_PlaylistId = "com.privator.ali_bnmhmd.extra.PLAYLIST_ID";
    private static final String EXTRA_PlaylistManagerPrefix = "com.privator.ali_bnmhmd.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_Title = "com.privator.ali_bnmhmd.extra.TITLE";
    private static final String EXTRA_PlaylistLoadIntent = "com.privator.ali_bnmhmd.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_AutoPlayIntent = "com.privator.ali_bnmhmd.extra.AUTOPLAY_INTENT";
    /**
     * Playlist manager actions and the broadcasts that PlaylistManagerReceiver filters on.
     */
    private static final String AUDIO_PLAYLIST_ACTION_EXPAND = "com.example.audioplayer.Audio528521.PlaylistManager.action.EXPAND";
    private static final String AUDIO_PLAYLIST_BROADCAST_LOADED = "com.example.audioplayer.Audio528521.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String AUDIO_PLAYLIST_BROADCAST_EXPANDED = "com.example.audioplayer.Audio528521.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String AUDIO_PLAYLIST_BROADCAST_NOTLOADED = "com.example.audioplayer.Audio528521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String AUDIO_PLAYLIST_BROADCAST_ERROR = "com.example.audioplayer.Audio528521.PlaylistManager.broadcast.ERROR";
    private static final String AUDIO_PLAYLIST_BROADCAST_SAVED = "com.example.audioplayer.Audio528521.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String AUDIO_PLAYLIST_ACTION_SAVE = "com.example.audioplayer.Audio528521.PlaylistManager.action.SAVE";
    private static final String AUDIO_PLAYLIST_ACTION_LOAD = "com.example.audioplayer.Audio528521.PlaylistManager.action.LOAD";
    private static final String EXTRA_Status = "com.example.audioplayer.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FileName = "com.example.audioplayer.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age in milliseconds that loadPlaylist passes to the manager.
     */
    private static final String EXTRA_MaxAgeMilliseconds = "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Each receiver is null while unregistered; onStart creates and registers it only when it is
     * null, and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean showShareAction = true;
    /**
     * Looked up again by each refreshPlayerUi and set to null in onStop, so position broadcasts
     * are ignored until the next refresh.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set when the spinner is asked for before refreshItem exists; onCreateOptionsMenu then calls
     * showRefreshItem, which clears it.
     */
    private boolean startProgressPending;
    /**
     * Toggled on each blinker tick; when it is true the next tick shows the time label, otherwise
     * it hides it.
     */
    private boolean blinkState = false;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the list comes from the playlist manager; onRestart and onStop use it to decide
     * whether to reload or save.
     */
    private boolean playlistExpandable;
    /**
     * Menu item that carries the progress action view; it is null until the menu is built and
     * whenever refresh is removed.
     */
    private MenuItem refreshItem;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle; it is saved across recreation and compared with the
     * no_track string to decide whether a title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Created with the activity, so posted runnables run on the main thread, where the dialog
     * methods are called.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Requests that track 0 be played once the service and the list are both available; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    private static AndromoActivity.ParentChecker sHelper = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cancelled and cleared in onStop; the cache connection creates a new one each time it
     * connects.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private AsyncTask cacheMonitor;
    /**
     * Placeholder tint values; applyColorFilters overwrites them when the toolbar theme resolves
     * or a color is passed in.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Background color given to the music controls in onToolbarSwatchReady.
     */
    private int toolbarColor;

    @Override
    protected boolean isParentReachable() {
        return sHelper.isReachable(this, "material");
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
        return getString(R.string.Audio528521_activity_title);
    }

    /**
     * Loads an ad into contentAdLayout again once the base class reports that delayed ads may
     * load; onCreate makes the same call at startup.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
    }

    private static boolean defaultEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; nearly every use
     * checks for null first.
     */
    private AudioService audioService;
    /**
     * serviceBindPending is set before bindService so that onStart and playTrack do not bind twice
     * while the callback is outstanding; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * The permission request in flight: its request code and the track index. Both stay set across
     * the explanation dialog, the settings screen and the permission result, and -1 means none.
     */
    private int permRequestCode = -1;
    private int permRequestExtra = -1;
    /**
     * These flags decide which context menu entries are added and which context actions run.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * The list shown in the adapter; it may be replaced by the service's own instance when sameAs
     * matches, or by the list the playlist manager produces.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showMessage, so rapid taps replace its text instead of queuing new
     * toasts.
     */
    private Toast toast = null;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Display rotation captured in onCreate; it stays -1 if no display is found.
     */
    private int rotationValue = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra on a fresh start; -1 means none.
     * onServiceConnected or refreshAdapter uses it once and resets it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Opens the AUDIO_PREFS file, which is kept apart from the getPreferences file that
     * savePlaybackState writes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, and, when there is a
     * playlist, its playback state name and current index; commit writes them synchronously.
     * Nothing is saved while layoutManager is null. It runs from onPause and before a refresh, and
     * refreshAdapter scrolls back to the saved row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int itemPublic = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPublic == RecyclerView.NO_POSITION)
                itemPublic = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, itemPublic);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Bridges the bound AudioService to this screen; the connect callback chooses between the
     * local and the service copy of the list and then fires any pending autoplay once.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Assumes the bound service returns a ServiceBinder; serviceRef.get() can yield null,
            // which is why the code below checks audioService.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Refreshing first makes the seek bar, clock and buttons reflect the service before
            // any autoplay starts.
            refreshPlayerUi();
            // When the service is paused on this list, the time label starts blinking just as it
            // does for a Paused broadcast.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            // Do we have a playlist, and does the service exist?
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service doesn't have a playlist. Set this one.
                    audioService.setPlaylist(playlist);
                    // The list is installed without starting playback; startPosition 0 and no
                    // resume mean a later play starts from the beginning.
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                }
                else if (playlist.sameAs(servicePlaylist)) {
                    // Same playlist: use the service's copy.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An index from the launching intent takes precedence over autoPlayPending; both
                // are cleared so each fires at most once. Both branches run only when playlist and
                // audioService are non-null.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons come from the stored preferences, not from the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at its current file, merges the older cache file into
     * it, and starts a CacheStateTask to reconcile the row states with the disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio528521_cache.dat");
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio528521.this;
            cacheStateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheBound false lets the next onStart bind again.
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * Reconciles the cache's per-track state with the files on disk and with what the service is
     * playing. The activity field must be assigned before execute, because doInBackground
     * dereferences it without a check. It runs off the main thread; it reads the playlist once and the
     * activity's other fields as they are at each step.
     */
    final class CacheStateTask extends AsyncTask<Object, Void, Boolean> {
        Audio528521 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean doRefresh) {
            // onStop cancels the task, so a late result does not touch an adapter that may no
            // longer be shown.
            if (isCancelled())
                return;

            if (doRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Object[] parms) {
            boolean doRefresh = false;

            // The playlist is read once, so if the activity swaps its list mid-run, the loop keeps
            // iterating the list it started with.
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {
                // check if cache is enabled
                boolean isEnabled = CacheSettings.canUseCachedFiles();
                // check if auto download is enabled
                boolean autoDownload = CacheSettings.canStartDownloads();
                if (activity.audioService != null) {
                    // currentItem stays AudioItem.none() unless the service holds this same list,
                    // so otherwise no row counts as the current track.
                    boolean samePlaylist = currentPlaylist.sameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = AudioItem.none();
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }

                    int ndx = 0;
                    // iterate through the playlist
                    int size = currentPlaylist.size();
                    // The isCancelled check ends the loop early once onStop cancels the task.
                    for (ndx = 0; ndx < size  && !isCancelled(); ++ndx) {
                        AudioItem item = currentPlaylist.getItem(ndx);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameTrack = item.sameTrack(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                // The cache contains an item for this uri
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                CacheItem.CacheState state = CacheItem.CacheState.NONE;
                                // A row marked downloaded whose file is gone loses the flag. With
                                // cached files disabled, fileExists stays false, so every
                                // downloaded row is unmarked.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (isEnabled && activity.cacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0) {
                                        String path = cacheItem.path;
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        doRefresh = true;
                                    }
                                }
                                else {
                                    // A row whose status says DOWNLOADED but whose flag is clear
                                    // gets the flag back if its file exists, otherwise its status
                                    // drops to NONE; the rows are redrawn in both cases.
                                    if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (isEnabled && activity.cacheService != null &&
                                                cacheItem.path != null && cacheItem.path.length() > 0) {
                                            String path = cacheItem.path;
                                            File file = new File(path);
                                            fileExists = file.exists();
                                        }
                                        if (fileExists) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        }
                                        else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        doRefresh = true;
                                    }
                                }
                                // The cached item has a state, check it
                                state = cacheItem.status;
                                // Queued rows are downloaded only when automatic downloads are
                                // allowed, and only for remote, non-live sources.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Queue it for download.
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track in this list is reset to STOPPED.
                                    if (!samePlaylist || !isSameTrack) {
                                        // The item is set as playing, but is not the current track.
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        doRefresh = true;
                                    }
                                }
                            }

                            // The current track takes the service's live state: STREAMING or
                            // PLAYING while it plays, PAUSED while paused; in any other state its
                            // status is left as it is.
                            if (samePlaylist && isSameTrack) {
                                // this is the current track
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        doRefresh = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        doRefresh = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    doRefresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service: only verify the downloaded files.
                    int ndx = 0;
                    int size = currentPlaylist.size();
                    for (ndx = 0; ndx < size  && !isCancelled(); ++ndx) {
                        AudioItem item = currentPlaylist.getItem(ndx);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                // The cache contains an item for this uri
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (isEnabled && activity.cacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0) {
                                        String path = cacheItem.path;
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        doRefresh = true;
                                    }
                                }
                                else {
                                    if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (isEnabled && activity.cacheService != null &&
                                                cacheItem.path != null && cacheItem.path.length() > 0) {
                                            String path = cacheItem.path;
                                            File file = new File(path);
                                            fileExists = file.exists();
                                        }
                                        if (fileExists) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        }
                                        else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        doRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null && activity.cacheService == null) {
                AudioCacheService service = activity.cacheService;
            }

            // The result is true when any status or flag changed, which makes onPostExecute redraw
            // the rows.
            return new Boolean(doRefresh);
        }
    }

    /**
     * Builds the lower-cased type name plus a suffix: "Audio" becomes "audio", then "audio_event".
     */
    private static String getEventName() {
        StringBuilder builder = new StringBuilder();
        builder.append("Audio");
        return builder.toString().toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // onStart registers its receivers with this instance, so it has to be set here first.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio528521_activity_title);

        // set up the music controls
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View layout = controlsStub.inflate();
            if (layout == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // The same local variable is reused for the prev, next, shuffle and repeat controls; each
        // one found gets this activity as its click listener.
        View stopBtn = findViewById(R.id.prev);
        if (stopBtn != null) {
            stopBtn.setOnClickListener(this);
        }
        stopBtn = findViewById(R.id.next);
        if (stopBtn != null) {
            stopBtn.setOnClickListener(this);
        }
        stopBtn = findViewById(R.id.indicator_shuffle);
        if (stopBtn != null) {
            stopBtn.setOnClickListener(this);
        }
        stopBtn = findViewById(R.id.indicator_repeat);
        if (stopBtn != null) {
            stopBtn.setOnClickListener(this);
        }

        // set up the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // get the theme color
        if (themeColor == -1) {
            themeColor = AppLabels.getThemeIndex(this);
        }
        // Set when the bundle holds a pending info fetch; together with showingTrackInfo it makes
        // the playlist load use a maximum age of 0.
        boolean doGettingTrackInfo = false; // assume not fetching
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml = savedState.getString(BUNDLE_LAST_BAD7_HTML);
            pendingItem = savedState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                doGettingTrackInfo = true;
            }
            trackInfoTitle = savedState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedState.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);
            statusText = savedState.getString(BUNDLE_STATUS_TEXT);
            // Puts the last title back on screen before the services reconnect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a recreated activity does not autoplay
        // again.
        if (intent != null && savedState == null) {
            autoPlayTrackIndex  = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // is loading playlist?
        if (!Audio528521_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio528521_track_types, R.array.Audio528521_track_files);
            if (playlistExpandable) {
                // We need the load playlist action
                needRefreshAction = true;
                // load the playlist from storage
                loadPlaylist(!showingTrackInfo && !doGettingTrackInfo ? REFRESH_MAX_AGE_MILLISECS : 0L);
            }
            else {
                // Build the playlist from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The tracks come from four parallel resource arrays of files, titles,
                // descriptions and types; the modes come from the stored preferences.
                builder.playlistKey = PLAYLIST_PATH;
                Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(
                        this, R.array.Audio528521_track_files, R.array.Audio528521_track_titles,
                        R.array.Audio528521_track_descriptions, R.array.Audio528521_track_types);
                resourceBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // On a first start the service is not bound yet, so refreshAdapter's autoplay
                // branch does nothing here and onServiceConnected handles it.
                refreshAdapter();
            }
        }
        else {
            // A fresh activity has to find out whether the playlist is expandable;
            // otherwise the saved state tells.
            if (savedState == null) {
                // needRefreshAction and playlistExpandable are set together, so an expandable list
                // keeps its refresh item.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio528521_track_types, R.array.Audio528521_track_files);
            }
            if (Audio528521_PlaylistManager.isExpanding(this)) {
                // The menu may not exist yet; showRefreshItem then only sets startProgressPending,
                // which onCreateOptionsMenu honours.
                showRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
        WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            rotationValue = display.getRotation();
        }
        // -1 tells applyColorFilters to read the primary color from the toolbar theme.
        applyColorFilters(-1);
    }

    /**
     * Chooses a primary color, either the argument or, for -1, the toolbar theme's style color,
     * and an accent color read from the same style with the primary as its default. It tints the
     * play, pause, prev and next icons and the three text views with the primary color, and the
     * shuffle and repeat icons with the accent. If the theme attribute resolves to 0, primaryColor
     * keeps its earlier value.
     */
    private void applyColorFilters(int toolbarColor) {
        // -1 means: take the color from the toolbar theme
        if (toolbarColor == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.readStyleColor(ThemeUtils.resolveThemeStyle(this, theme));
            }
        }
        else {
            primaryColor = toolbarColor;
        }
        // The accent stays equal to the primary when the toolbar theme cannot be resolved.
        accentColor = primaryColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int defaultColor = primaryColor;
            accentColor = ThemeUtils.readStyleColor(ThemeUtils.resolveThemeStyle(this, theme), defaultColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A toolbar color of -1 leaves the controls' background unchanged. The title text color
     * becomes the primary tint, and -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorFilters(titleTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a preference change takes effect the next time the screen is
        // shown.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when not bound and not already binding; the pending flag covers the gap until
        // onServiceConnected runs.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent service_intent = new Intent(AUDIO_SERVICE_ACTION_START, null, this, AudioService.class);
            service_intent.putExtra(EXTRA_PlayerType, 0);
            bindService(service_intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound keeps bindService's result, so a failed bind is tried again on the next
        // onStart.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_SERVICE_BROADCAST_STATE_CHANGED);
            filter.addAction(AUDIO_SERVICE_BROADCAST_NPTEXT_CHANGED);
            filter.addAction(AUDIO_SERVICE_BROADCAST_POSITION_CHANGED);
            filter.addAction(AUDIO_SERVICE_BROADCAST_TRACK_CHANGED);
            filter.addAction(AUDIO_SERVICE_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_ACTION_RING_SET);
            filter.addAction(AUDIO_ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_PLAYLIST_BROADCAST_LOADED);
            filter.addAction(AUDIO_PLAYLIST_BROADCAST_NOTLOADED);
            filter.addAction(AUDIO_PLAYLIST_BROADCAST_SAVED);
            filter.addAction(AUDIO_PLAYLIST_BROADCAST_EXPANDED);
            filter.addAction(AUDIO_PLAYLIST_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Until the service connects, audioService is null on a fresh start, so this shows the
        // no-track state with 0:00 on both clocks.
        refreshPlayerUi();
    }

    /**
     * Only expandable lists react: EXPANDED triggers a new expansion, SAVED reloads the file with
     * the one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // if the playlist can get updated
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus playlistStatus = Audio528521_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // playlist was saved. Reload it if it is recent enough.
                loadPlaylist(REFRESH_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and the playback state each time the screen leaves the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, so the save request does not overlap
        // its work.
        if (playlistExpandable && !Audio528521_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist to storage. It will be reloaded next time.
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // Unbinding also covers a bind that is still pending, so a late connection cannot outlive
        // the stop.
        if (serviceBound || serviceBindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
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
        // Clearing these makes the next refreshPlayerUi look the views up again; a null
        // trackTitleView also lets it replace the title with the service's.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // Cancels the running info fetch so its callback does not show dialogs on a destroyed
        // activity.
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null)
            blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the pending item and the menu flags. The scroll offset is saved
     * only while the info dialog shows and its view exists; otherwise onCreate reads the default
     * of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(BUNDLE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Hands the manager a playlist built without withTracks that carries only the key, modes and
     * player class, then sends the track resource ids and file name with SAVE_AFTER_EXPANDING. The
     * spinner stays until an EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(AUDIO_PLAYLIST_ACTION_EXPAND, null, getApplicationContext(), Audio528521_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = PLAYLIST_PATH;
        builder.autoMode = Playlist.AutoMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playerClassName = getClass().getName();
        Audio528521_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528521_track_files);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528521_track_titles);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528521_track_descriptions);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528521_track_types);
        intent.putExtra(EXTRA_FileName, PLAYLIST_FILENAME);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePlaybackState and handles autoplay when the service is already bound.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context and as both listeners, so track clicks and context
            // menus come back here.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio528521));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scroll to where we last viewed the list.
            int firstVisible = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        // autoplay?
        if (playlist != null && audioService!=null) {
            if(autoPlayTrackIndex>=0) {
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                // Playback starts when the service is preparing, idle or stopped, or when it is
                // paused on a different list. The index is cleared even when the condition fails,
                // so it is tried only once here.
                if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist
                        || !audioService.isPlaying() && !audioService.isPaused()) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if(autoPlayPending) {
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            else{
                // Nothing is pending, so there is no flag to clear.
                return;
            }
            // Cleared after either branch, whether or not playback started.
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions are ignored; any other position goes to playTrack.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track as current in the local list, hands the list to the service and sends its
     * play action with the index. If the service is not bound it binds with the same intent,
     * otherwise it refreshes the controls. The adapter's item at the index has to exist; otherwise
     * nothing is sent, though the current index has already changed.
     */
    private void playTrack(final int trackIndex) {
        // Mark this item as selected.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the selected item from the adapter.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item == null || audioService == null) {
            return;
        }

        // The service receives this list object, so its current index matches the index just set.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumeOnStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(EXTRA_TrackIndex, trackIndex);
        // startService keeps the service running on its own, beyond the lifetime of the binding.
        startService(intent);

        // A null title view lets the next refreshPlayerUi take the new track's title.
        trackTitleView = null;
        if (!serviceBound) {
            serviceBindPending = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshPlayerUi();
        }
    }

    /**
     * Applies the mode to the service, to the local list, to the icon and to the stored
     * preferences; a null or empty message shows no toast, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showMessage(msg);
        }
    }

    /**
     * Sets the mode on the local list and reshuffles it for SHUFFLE, then does the same for the
     * service's list, updates the icon and stores the mode. The recycler view is dereferenced
     * without a check.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is not shuffled a second time when isSameInstance reports that
                // it matches the local list, which was just shuffled.
                if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showMessage(msg);
        }
    }

    /**
     * The fallbacks run only when getPrefs returns null, because valueOf either returns a constant
     * or throws for a name that is not one. A stored value missing gives the default OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            savedMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                savedMode = audioService.getRepeatMode();
            }
            else {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedMode;
    }

    /**
     * Same pattern as getRepeatMode: the stored name, SEQUENTIAL when nothing is stored, and the
     * fallbacks only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            savedMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                savedMode = audioService.getShuffleMode();
            }
            else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Keep a reference to the refresh item so the progress can be shown on it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Progress was requested before the menu existed.
            if (startProgressPending) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the checks on the menu items
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // The submenu checks are set again from the stored modes each time the menu opens.
                // Example: ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all,
                // and any other mode checks repeat_mode_off.
                int checkId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = submenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int checkId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                case ONE_TRACK:
                    checkId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                item = submenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track: {
            // Shows the no-current-track message in every case.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        case R.id.share: {
            String shareText = "";
            // The service's track is used even if it comes from another list. Example: title "X"
            // with uri "u" gives the listening_to text for "X", followed by " u".
            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getTitle();
                if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackName);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = buildShareText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppLabels.getAppLabel(this, themeColor));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            handled = true;
            break;
        }
        // Saves the scroll row and state first, so refreshAdapter can scroll back once the
        // expanded list arrives.
        case R.id.refresh: {
            // Save the current playing state.
            savePlaybackState();

            // Start playlist expanding
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        case R.id.shuffle_mode_on: {
            // handled stays false for the shuffle items, so the base class also receives them.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }
        case R.id.repeat_mode_off: {
            // Without a playlist the repeat items are not handled here and go on to the base
            // class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True whenever the service holds a list that sameAs matches, in any playback state,
     * including paused and stopped; it does not mean audio is playing. The receivers, prev and
     * next, the seek bar and the play and pause buttons all use it to decide whether the service's
     * state belongs to this list.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playing = playlist.sameAs(servicePlaylist);
        }
        return playing;
    }

    /**
     * Each entry's group id encodes the action and its item id encodes the track index, which
     * onContextItemSelected decodes. The info entry needs a non-null item, and the ringtone entry
     * also needs telephony.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Reads the track index from the item id and the action from the group id; an id of -1 goes
     * straight to the base class. Groups 1 to 3 enter the permission chain: with write settings
     * already allowed they ask for storage, otherwise they ask for write settings first. Each
     * request code is 1, 2 or 3.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQ_PERMISSION_WRITE_EXTERNAL_STORAGE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQ_PERMISSION_WRITE_EXTERNAL_STORAGE, trackIndex);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQ_PERMISSION_WRITE_EXTERNAL_STORAGE + 1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQ_PERMISSION_WRITE_EXTERNAL_STORAGE + 1, trackIndex);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQ_PERMISSION_WRITE_EXTERNAL_STORAGE + 2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQ_PERMISSION_WRITE_EXTERNAL_STORAGE + 2, trackIndex);
                    }
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    Intent sendIntent = null;
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            shareText = buildShareText(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppLabels.getAppLabel(this, themeColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        selectedItem.source.isLive();
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Downloads a remote, non-live track and plays it afterwards. The completion
            // PendingIntent carries the play action, the index, the playlist id, the manager
            // prefix, the title and a nested PendingIntent that loads the saved playlist file. Two
            // request codes come from RequestCodes.
            case 11: {
                // do we have a playlist?
                if (playlist != null) {
                    // get the item
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    // is it a cacheable file and not a stream?
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.source.isLive()) {
                        int requestCode = RequestCodes.nextRequestCode();
                        Playlist start_playlist = playlist;
                        String title = selectedItem.title;
                        // Intent that plays the track once the download completes
                        Intent retryIntent = new Intent(AUDIO_SERVICE_ACTION_PLAY, null, this, AudioService.class);
                        retryIntent.putExtra(EXTRA_TrackIndex, trackIndex);
                        retryIntent.putExtra(EXTRA_PlayerType, 0);
                        if (start_playlist != null) {
                            retryIntent.putExtra(EXTRA_PlaylistId, start_playlist.id);
                        }
                        retryIntent.putExtra(EXTRA_PlaylistManagerPrefix, Audio528521_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            retryIntent.putExtra(EXTRA_Title, title);
                        }
                        // Intent that tells the playlist manager to load the saved playlist file.
                        Intent loadPlaylistIntent = Audio528521_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        retryIntent.putExtra(EXTRA_PlaylistLoadIntent,
                                PendingIntent.getService(this, RequestCodes.nextRequestCode(),
                                        loadPlaylistIntent, 0));
                        // create the completion pending intent
                        PendingIntent pending = PendingIntent.getService(this, requestCode,
                                retryIntent, 0);
                        if (pending != null) {
                            // A bound cache service is called directly; otherwise the service is
                            // started with the same URI and the completion intent as extras.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, pending);
                            }
                            else {
                                // build the intent
                                Intent downloadIntent = new Intent(
                                        AUDIO_CACHE_ACTION_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                // set the download URI
                                downloadIntent.putExtra(EXTRA_FromUri, selectedItem.uri);
                                // play when the download is complete
                                downloadIntent.putExtra(EXTRA_AutoPlay, true);
                                // store the pending intent to start when download complete
                                downloadIntent.putExtra(EXTRA_AutoPlayIntent, pending);
                                // start the service
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }
            // Downloads the track without autoplay, directly or by starting the cache service.
            case 12: {
                // do we have a playlist?
                if (playlist != null) {
                    // get the item
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    // is it a cacheable file and not a stream?
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.source.isLive()) {
                        // do we have a service?
                        if (cacheService != null) {
                            // yes. call it directly
                            cacheService.download(selectedItem.uri);
                        }
                        else {
                            // The service has to be started.
                            Intent downloadIntent = new Intent(
                                    AUDIO_CACHE_ACTION_DOWNLOAD, null,
                                    getApplicationContext(), AudioCacheService.class);
                            // set the download URI
                            downloadIntent.putExtra(EXTRA_FromUri, selectedItem.uri);
                            // set auto play
                            downloadIntent.putExtra(EXTRA_AutoPlay, false);
                            // start the service
                            startService(downloadIntent);
                        }
                    }
                }

                break;
            }
            // Cancelling needs a bound cache service; without one this does nothing.
            case 13: {
                // do we have a playlist?
                if (playlist != null) {
                    // do we have a service?
                    if (cacheService != null) {
                        // get the item
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        // is valid item?
                        if (selectedItem != null) {
                            // abort the download
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            case 14: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // The index is only checked with canPlay; the pause action itself acts on whatever
            // track the service has current, and only while it holds this list.
            case 16: {
                // pause the selected track
                if (audioService != null && playlist != null) {
                    Playlist serverPlaylist = audioService.getPlaylist();
                    boolean isSame = playlist.sameAs(serverPlaylist);
                    if (isSame && playlist.canPlay(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            case 17: {
                // stop the selected track
                if (audioService != null && playlist != null) {
                    Playlist serverPlaylist = audioService.getPlaylist();
                    boolean isSame = playlist.sameAs(serverPlaylist);
                    if (isSame && playlist.canPlay(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            // Seeks the service to 0 when it plays this list, and resets the stored progress in
            // the cache either way when the cache is bound; the rows are redrawn only if something
            // was reset.
            case 18: {
                // reset the position of the selected track
                boolean didReset = false;
                if (audioService != null && playlist != null) {
                    Playlist serverPlaylist = audioService.getPlaylist();
                    boolean isSame = playlist.sameAs(serverPlaylist);
                    if (isSame && playlist.canPlay(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            // set the position in the request metadata
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        didReset = true;
                    }
                    else if (cacheService != null) {
                        // set the position in the request metadata
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        didReset = true;
                    }
                    if (didReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly or through a DELETE intent to the cache service.
            case 19: {
                // do we have a playlist?
                if (playlist != null) {
                    // get the item
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // do we have a service?
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else {
                            // The service has to be started.
                            Intent downloadIntent = new Intent(
                                    AUDIO_CACHE_ACTION_DELETE, null,
                                    getApplicationContext(), AudioCacheService.class);
                            // set the download URI
                            downloadIntent.putExtra(EXTRA_FromUri, selectedItem.uri);
                            // start the service
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            default: {
                handled = super.onContextItemSelected(item);
                break;
            }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Both buttons share okListener, which tells them apart by the which argument; a back-press
     * cancel goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setNegativeButton(android.R.string.cancel, okListener)
                        .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Acts on the track index in permRequestExtra rather than on anything in the arguments, then
     * clears the pending request on every path, including the default.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        // An empty result array, which is what a cancelled request returns, or a denial, does
        // nothing more than clear the request.
        case REQ_PERMISSION_WRITE_EXTERNAL_STORAGE: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(permRequestExtra, RINGTONE_TYPE);
            }
            break;
        }

        case REQ_PERMISSION_WRITE_EXTERNAL_STORAGE + 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(permRequestExtra, NOTIFICATION_TYPE);
            }
            break;
        }

        case REQ_PERMISSION_WRITE_EXTERNAL_STORAGE + 2: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(permRequestExtra, ALARM_TYPE);
            }
            break;
        }

        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        }
        // clear the request
        permRequestCode = -1;
        permRequestExtra = -1;
    }

    /**
     * Stores the code and index first, because the explanation dialog and
     * onRequestPermissionsResult read them from the fields. When permission is already granted it
     * acts at once. Example: an alarm request passes 3, which maps to ALARM_TYPE 4.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        // remember the values
        permRequestCode = requestCode;
        permRequestExtra = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Asks with the stored permRequestCode, which still holds requestCode
                            // unless the dialog was dismissed in between.
                            ActivityCompat.requestPermissions(Audio528521.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    permRequestCode
                            );
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel
                            permRequestCode = -1;
                            permRequestExtra = -1;
                            break;
                        default:
                            permRequestCode = -1;
                            permRequestExtra = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        permRequestCode = -1;
                        permRequestExtra = -1;
                    }
                };

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        clickListener,
                        cancelListener
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode
                );
                // permRequestCode will be reset when the permission is evaluated
            }
        }
        else {
            // Permission is granted
            switch (requestCode) {
            case REQ_PERMISSION_WRITE_EXTERNAL_STORAGE: {
                setAsRingtoneOrSound(trackIndex, RINGTONE_TYPE);
                break;
            }
            case REQ_PERMISSION_WRITE_EXTERNAL_STORAGE + 1: {
                setAsRingtoneOrSound(trackIndex, NOTIFICATION_TYPE);
                break;
            }
            case REQ_PERMISSION_WRITE_EXTERNAL_STORAGE + 2: {
                setAsRingtoneOrSound(trackIndex, ALARM_TYPE);
                break;
            }
            }
            // clear the request
            permRequestCode = -1;
            permRequestExtra = -1;
        }
    }

    /**
     * Shows an explanation whose positive button opens the system write settings screen for this
     * package; onActivityResult picks up the stored code and index when the user returns.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // remember the values
        permRequestCode = requestCode;
        permRequestExtra = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Open the system screen that grants the write settings permission.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQ_PERMISSION_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // Cancel
                    permRequestCode = -1;
                    permRequestExtra = -1;
                    break;
                default:
                    permRequestCode = -1;
                    permRequestExtra = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dlg) {
                permRequestCode = -1;
                permRequestExtra = -1;
            }
        };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                clickListener,
                cancelListener
        );
    }

    /**
     * Before Android M there is no runtime check for this, so it returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = android.provider.Settings.System.canWrite(this);
        return result;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data ) {
        // Only the settings screen's result is handled here: if writing is now allowed, the stored
        // request continues to the storage permission, otherwise it is dropped.
        if (requestCode == REQ_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permRequestCode != -1 && permRequestExtra != -1) {
                    requestStoragePermission(permRequestCode, permRequestExtra);
                }
            }
            else {
                permRequestCode = -1;
                permRequestExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when no TelephonyManager is available; it is false only when the phone type is
     * NONE.
     */
    private boolean hasTelephony() {
        boolean hasDevice = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasDevice = false;
            }
        }
        return hasDevice;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog work to the main thread,
     * since the stream callback may not run there. Example: title "Song" with stream name "Radio"
     * becomes "Song", two newlines, then "Radio". The status lines show online or offline, current
     * and total listeners, peak, max, and the bitrate, each except the last ending in a newline.
     */
    private void fetchTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Null and the shared empty metadata both give the plain title and no stream
                    // status section.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newline = System.getProperty(LINE_SEPARATOR);
                        if (metadata.getStreamName().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getStreamName();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isUrlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Example: with lastBadHtml null, "x" counts as changed. A null url is never changed.
     */
    private boolean isUrlChanged(String url) {
        boolean changed = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
        // The OK button and a cancel both clear showingTrackInfo, so a recreation after closing
        // does not show the dialog again.
        case DIALOG_TRACK_INFO: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder info_alert_builder =
                    new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dlg, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface arg0) {
                                    showingTrackInfo = false;
                                }
                            });
            dialog = info_alert_builder.create();
            break;
        }
        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(this.getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // The cancel handler only acts when a task is running: it cancels the task, drops the
            // pending item and removes the dialog.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dlg) {
                    if(metadataTask!= null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        }
        default: {
            dialog = super.onCreateDialog(dialogId);
            break;
        }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
        case DIALOG_TRACK_INFO: {
            // Runs on every showDialog for the info dialog and fills each section; an empty value
            // hides the heading, the divider and the text.
            if(showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View v;
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        tv.setText(trackInfoTitle);
                    }
                }
                v = trackInfoView.findViewById(R.id.artist_heading);
                View v2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                v = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                v = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                v = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Restore the previous scroll position.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posting the scroll lets the new text lay out first, so the saved
                            // offset is applied to the full height; it is only restored when a
                            // description is shown.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;
        }

        // Starts the fetch for pendingItem. A live stream whose uri equals lastBadHtml shows empty
        // metadata at once, any other live stream asks the stream task, an asset file is read from
        // the assets, and any other file goes to IcecastInfoTask with its uri.
        case DIALOG_GETTING_TRACK_INFO: {
            // get the item to fetch
            final AudioItem selectedItem = pendingItem;
            // is it set?
            if (selectedItem != null) {
                // it is. Is it a stream?
                if (selectedItem.source.isLive()) {
                    // check if same item
                    if (!isUrlChanged(selectedItem.uri)) {
                        fetchTrackInfo(selectedItem, StreamMetadata.empty());
                    }
                    else {
                        // a stream: ask the stream for its info
                        pendingItem = selectedItem;
                        StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onMetadata(final StreamMetadata metadata) {
                                fetchTrackInfo(selectedItem, metadata);
                            }
                            @Override
                            public void onError(String html, int code) {
                                // Keeps the failed url only for error codes -3 and -1; any other code is ignored.
                                if ((code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) || (code == StreamInfoTask.ERROR_DOWNLOAD))
                                    lastBadHtml = html;
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(selectedItem.uri);
                    }
                }
                else {
                    // a file.
                    pendingItem = selectedItem;
                    MetadataCallback listener = new MetadataCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // The tags the task read fill the dialog; a null trackInfo leaves them empty.
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = selectedItem.title;
                            // A null trackInfo leaves artist, album and year as empty strings, so
                            // their rows are hidden.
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
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;
                        try {
                            String pageSrc = selectedItem.uri;
                            // Asset paths are relative to the playlist folder: folder "music" and
                            // url "a.mp3" open "music/a.mp3". A missing playlist counts as having no folder.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                pageSrc = folder + "/" + pageSrc;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(pageSrc);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            // Could not open the file.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        fetchTrackInfo(selectedItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        IcecastInfoTask task = new IcecastInfoTask(listener);
                        metadataTask = task;
                        task.execute(selectedItem.uri);
                    }
                }
            }
            else {
                // With nothing to fetch, the progress dialog is removed and an error shown. Posting the removal lets
                // the current show finish first.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio528521.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }

        default: {
            break;
        }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service already had a list that equalsPlaylist calls equal to the old local list,
        // the index search is skipped. Otherwise a list that sameAs does not match makes it return
        // without any handover. The current index is the service list's own index when its item
        // matches the service's current item, otherwise a search in the new list by item and then
        // by uri. Example: service index 4 holding the current item makes index 4 current in the
        // new list if valid.
        if (audioService != null && newPlaylist != null) {
            Playlist serverList = audioService.getPlaylist();
            if (serverList != null) {
                Playlist.reset();
                if (!serverList.equalsPlaylist(playlist)) {
                    if (!serverList.sameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = serverList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSame(serverList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serverCurrentItem = audioService.getCurrentItem();
                        if (serverCurrentItem != null) {
                            currentIndex = newPlaylist.indexOf(serverCurrentItem);
                            if (currentIndex == -1) {
                                // see if it can be found by the url
                                currentIndex = newPlaylist.indexOf(serverCurrentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service had a list; a service without
                // one gets the new list with no index adjustment.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded list replaces the local one, NOTLOADED
     * starts an expansion, and expansion errors hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AUDIO_PLAYLIST_BROADCAST_LOADED.equals(action)) {
                // syncService must be computed before playlist is replaced below, because it
                // compares the service's list with the list this activity showed until now.
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));

                // The modes are read from the stored preferences before the swap and applied to
                // the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get the loaded playlist
                Playlist loaded = Audio528521_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The saved playlist might not have the latest repeat and shuffle settings.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // load the list
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // save the restored playlist
                    savePlaylist();

                    // syncService only hands the new list to the service; it starts no playback.
                    if(syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // reset the player
                    refreshPlayerUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if(AUDIO_PLAYLIST_BROADCAST_NOTLOADED.equals(action)) {
                // Create a new saved playlist
                expandPlaylist();
            }
            else if(AUDIO_PLAYLIST_BROADCAST_EXPANDED.equals(action)) {
                // Same order as the loaded case: syncService is taken against the old playlist
                // before it is replaced.
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get the expanded playlist
                Playlist expanded = Audio528521_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // load the list
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // hide the progress
                hideRefreshItem();
            }
            else if(AUDIO_PLAYLIST_BROADCAST_SAVED.equals(action)) {

            }
            else if(AUDIO_PLAYLIST_BROADCAST_ERROR.equals(action)) {
                String statusText = intent.getStringExtra(EXTRA_Status);
                if(statusText != null) {
                    // valueOf throws if the extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshItem();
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
            if (!AUDIO_ACTION_RING_SET.equals(action)) {
                AUDIO_ACTION_ERROR.equals(action);
            }
        }
    }

    /**
     * Example: title "Song", album "Album", artist "Band", no year and a source url "u" give "Song
     * (Album, Band) u" inside the listening_to text. Without a title, only the url is used. A
     * non-empty result is wrapped in listening_to; "" is returned as it is.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean doAlbum = album != null && album.length() > 0;
                boolean doArtist = artist != null && artist.length() > 0;
                boolean doYear = year != null && year.length() > 0;
                if (doAlbum || doArtist || doYear) {
                    title += " (";
                    if (doAlbum) {
                        title += album;
                        if (doArtist) title += ", " + artist;
                        if (doYear) title += ", " + year;
                    }
                    else if (doArtist) {
                        title += artist;
                        if (doYear) title += ", " + year;
                    }
                    else if (doYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                shareText = title;
            }
            else {
                shareText = "";
                String address = item.uri;
                if (address != null && address.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        if (shareText.length() > 0) shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * The track can be set only when external storage is mounted, the index is valid, the source
     * is not live, and for a ringtone the device has telephony. Each failure shows a toast that
     * names the sound type, and success hands the track to SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int trackIndex, int type) {
        // Set the selected track as a ringtone. Get the track.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.source.isLive()) {
                        String typeText = getRingtoneTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeText),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // A ringtone needs a phone.
                        if(!hasTelephony() && type == RINGTONE_TYPE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // We have a valid list and item. Send it to the service.
                            sendSetFileIntent(item, type);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeText = getRingtoneTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeText),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps 1, 2 and 4 to their display names and throws IllegalArgumentException for any other
     * value.
     */
    private final String getRingtoneTypeName(int type) {
        String typeText = null;
        switch (type) {
        case RINGTONE_TYPE: {
            typeText = getString(R.string.ringtone);
            break;
        }
        case NOTIFICATION_TYPE: {
            typeText = getString(R.string.notification_sound);
            break;
        }
        case ALARM_TYPE: {
            typeText = getString(R.string.alarm_sound);
            break;
        }
        default: {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        }
        return typeText;
    }

    /**
     * Dereferences playlist for its folder; its only caller reaches here after checking that
     * playlist is non-null.
     */
    private void sendSetFileIntent(final AudioItem item, final int type) {
        Intent setFileIntent = new Intent(
                this, SetRingtoneService.class);
        // Attach the AudioItem
        setFileIntent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_ITEM", item);
        // Set the folder for if it's in assets. Otherwise, it'll be null.
        setFileIntent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        // Set the ringtone type
        setFileIntent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_TYPE", type);
        // Start it
        startService(setFileIntent);
    }

    /**
     * The manager answers with a LOADED or NOTLOADED broadcast, which PlaylistManagerReceiver
     * handles.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(AUDIO_PLAYLIST_ACTION_LOAD, null, this, Audio528521_PlaylistManager.class);
        intent.putExtra(EXTRA_FileName, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MaxAgeMilliseconds, maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Sets the manager's current playlist before starting the save, since the service saves that
     * shared list rather than anything in the intent.
     */
    private void savePlaylist() {
        // set the intent and save the playlist
        Intent intent = new Intent(AUDIO_PLAYLIST_ACTION_SAVE, null, this, Audio528521_PlaylistManager.class);
        intent.putExtra(EXTRA_FileName, PLAYLIST_FILENAME);
        Audio528521_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Puts the progress view on the refresh item; when the menu is not built yet, it only sets
     * startProgressPending for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.action_refresh_progress);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressPending = false;
    }

    /**
     * Drops every broadcast unless the service holds this list, then turns state, position,
     * now-playing text and errors into updates to the controls; each state change also redraws the
     * rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react if this playlist is the one being played.
            if (!isPlaylistPlaying())
                return;

            if (AUDIO_SERVICE_BROADCAST_STATE_CHANGED.equals(action)) {
                // Get the new state
                String stateText = intent.getStringExtra(EXTRA_StateExtra);
                intent.getIntExtra(EXTRA_PlayerType, 0);
                // stateText has to be a PlaybackState name, since valueOf throws otherwise.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateText);
                switch (newState) {
                // A new track shows the pause button, stops the blinking and resets the seek bar
                // and clock to zero.
                case Preparing: {
                    if (audioService != null) {
                        // set the title
                        setTrackTitle(audioService.getTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                }
                case Playing: {
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;
                }
                case Paused: {
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                }
                // The seek bar is looked up again because onStop sets it to null. Example: a title
                // of "Song" is blanked, while the no_track text is left as it is.
                case Stopped: {
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }
                default: {
                    break;
                }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if (AUDIO_SERVICE_BROADCAST_POSITION_CHANGED.equals(action)) {
                // Ignored while seekBar is null, as it is after onStop until the next refresh.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra(EXTRA_SeekPositionExtra, 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            }
            else if (AUDIO_SERVICE_BROADCAST_NPTEXT_CHANGED.equals(action)) {
                String nptext = intent.getStringExtra(EXTRA_NowPlayingTextExtra);
                // An empty text shows no_track. While the service is stopped, any other incoming
                // text blanks the title unless it currently reads no_track.
                if (nptext == null || nptext.length() == 0) {
                    nptext = getString(R.string.no_track);
                }
                else if (audioService!=null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nptext = "";
                    }
                }
                setTrackTitle(nptext);
            }
            else if (AUDIO_SERVICE_BROADCAST_TRACK_CHANGED.equals(action)) {
            }
            else if (AUDIO_SERVICE_BROADCAST_ERROR.equals(action)) {
                // get the error message
                String lastError = intent.getStringExtra(EXTRA_ErrorMessageExtra);
                if (lastError != null) {
                    setTrackTitle(lastError);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Shows the service position on the seek bar and clock, then reposts itself every 1000 ms
     * while the service is playing; the first time it sees the service not playing, it stops
     * posting.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        // A position of -1 shows 0:00 on the clock.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // check if we're playing
                    if (audioService.isPlaying()) {
                        // yes. Check again
                        seekBar.postDelayed(progressRunnable, MSG_UPDATE_DELAY_MILLISECS);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time label between visible and invisible; stopTitleBlink stops it and
     * leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView!=null) {
                if(blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * OFF shows the repeat icon in the accent color, ONE_TRACK the repeat-one icon in the primary
     * color, and ALL_TRACKS the repeat icon in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (newMode) {
            case OFF: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
        ImageButton icon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            switch (newMode) {
            case SEQUENTIAL: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            // SHUFFLE only changes the tint to the primary color and keeps whatever drawable the
            // icon has.
            case SHUFFLE: {
                icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * Reuses one Toast so a new message replaces the old one immediately; null and empty messages
     * are ignored.
     */
    private void showMessage(String message) {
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

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // start playing the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Sends the list's current index, which may be -1 when nothing is current, or
                    // 0 when there is no playlist.
                    intent.putExtra(EXTRA_TrackIndex, playlist != null ? playlist.getCurrentIndex() :0);
                    intent.putExtra(EXTRA_PlayerType, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    // pause the current playlist
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    // stop the current playlist
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, prev and next go to the service; otherwise
                // only the local list's current index moves and the rows are redrawn.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        // This playlist is not the one being played; move locally.
                        playlist.moveToPrevious();
                        // refresh our own visuals
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        // This playlist is not the one being played; move locally.
                        playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                        // refresh our own visuals
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows which one is now on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // cycle the repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                switch (repeatMode) {
                case OFF: {
                    // From OFF go to ONE
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    // from ONE go to ALL
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    // from ALL go to OFF
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
                }
            }
        }
    }

    /**
     * Looks the seek bar up again and, if the service is absent or holds another list, shows the
     * idle state: disabled bar, 0:00 on both clocks and the no_track title. Otherwise it enables
     * the bar, sets its maximum, position and times from the service, schedules progress updates
     * while playing, and installs the seek listener.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                // Nothing of ours is playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                // display the clock
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // set the length
                    seekBar.setMax(audioService.getDuration());
                    // get the title
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String text = audioService.getTitle();
                        setTrackTitle(text);
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    progress = audioService.getDuration();
                    if (progress != -1) {
                        setTotalTime(TimeFormatter.format(progress));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // set the handler to update the seekbar
                        seekBar.postDelayed(progressRunnable, MSG_UPDATE_DELAY_MILLISECS);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seek, int position, boolean byUser) {
                        // Only user drags seek, and only while the service holds this list; the
                        // clock follows the thumb in either case.
                        if (byUser && audioService != null) {
                            if (isPlaylistPlaying() && byUser) {
                                audioService.seekTo(position);
                            }
                            // display the clock
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seek) {
                    }
                };

                seekBar.setOnSeekBarChangeListener(listener);

                // set the button state
                boolean isPlaying = audioService != null && audioService.isPlaying() && isPlaylistPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * Shows pause only when the service exists, the caller says it is playing and the service
     * holds this list; otherwise play is shown. Example: true with another list playing still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = audioService != null && isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the label up once and caches it; the blinker and stopTitleBlink act on the same cached
     * view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the no_track
     * comparisons still see the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
         }
    }

    private void stopTitleBlink() {
        // The label is left shown; nothing happens until setCurrentTime has found it.
        if(blinker!=null && currentTimeView!= null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The empty body replaces the base class's behavior without calling it, so nothing runs when
     * the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}
