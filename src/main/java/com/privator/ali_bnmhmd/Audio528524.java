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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

import com.privator.ali_bnmhmd.CacheItem.CacheState;
import com.privator.ali_bnmhmd.Playlist.AdvanceMode;
import com.privator.ali_bnmhmd.Playlist.RepeatMode;
import com.privator.ali_bnmhmd.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens to its own control buttons and receives row taps and context-menu requests from
 * PlaylistAdapter, which updatePlaylistView creates with this activity passed for all three
 * callback roles.
 */
public class Audio528524 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.OnTrackClickListener,
                   PlaylistAdapter.OnTrackContextListener {

    private static boolean trackingEnabled = true;

    /**
     * One checker shared by all instances; isParentReachable asks it with this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();
    /**
     * -1 means not resolved yet; onCreate fills it from AppLabels.getThemeIndex, and both share
     * actions pass it to AppLabels.getAppLabel for their fallback text.
     */
    int stationId = -1;

    protected RecyclerView recyclerView;

    /**
     * Also the source and target of the saved scroll position: savePlaylistState reads the first
     * fully visible row and updatePlaylistView scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only after onCreateOptionsMenu kept the refresh entry; while it is null,
     * startRefreshProgress records the request in startProgressWhenReady instead of showing the
     * spinner.
     */
    private MenuItem refreshItem;

    /**
     * Looked up again by refreshPlayerUi and nulled in onStop, which also ends the progressUpdater
     * loop because that runnable does nothing without a seek bar.
     */
    private SeekBar seekBar;

    private TextView totalTimeView;

    private TextView currentTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Sound type chosen in the context menu (1 ringtone, 2 notification, 3 alarm) while a storage
     * permission request or the write-settings screen is pending; -1 means nothing pending. The
     * same value serves as the runtime permission request code.
     */
    private int pendingRequestCode = -1;

    /**
     * Track index that goes with pendingRequestCode; both are reset to -1 together whenever the
     * request finishes, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * True when the playlist comes from the expanding manager; onCreateOptionsMenu keeps the
     * refresh entry only then. Survives recreation through the saved state.
     */
    private boolean needRefreshAction;

    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it finds this set, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with the no_track string to decide whether to overwrite the label.
     */
    private String statusText;

    private Playlist playlist;

    private CacheHelper cacheHelper;

    private Audio528524.CacheSyncTask cacheTask;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * A single Toast created on first use by showToast; later messages reuse it by replacing its
     * text.
     */
    private Toast toast = null;

    /**
     * Whether Playlist.isExpandable reported the track arrays as needing expansion; it gates
     * saving in onStop and reloading in onRestart, and is restored from saved state.
     */
    private boolean playlistExpandable;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when bindService is called and cleared only in onStop. Together with serviceBound it
     * keeps onStart and playTrackAt from binding twice, and lets onStop unbind a connection that
     * has not reported back yet.
     */
    private boolean serviceBinding = false;

    private AudioService audioService;

    /**
     * Bound in onStart through cacheConnection; most cache actions fall back to sending an intent
     * to AudioCacheService while this is null.
     */
    private AudioCacheService cacheService;

    /**
     * Holds bindService's return value, then is set true again by onServiceConnected; onStop
     * unbinds only when it is set.
     */
    private boolean cacheBound;

    /**
     * Switch for the ringtone entry of the track context menu; the entry also needs isPhoneDevice
     * to report a phone.
     */
    private boolean ringtoneEnabled = true;

    /**
     * Switch for the notification-sound entry, checked both when building the menu and when
     * handling it.
     */
    private boolean notificationEnabled = true;

    /**
     * Switch for the alarm-sound entry, checked both when building the menu and when handling it.
     */
    private boolean alarmEnabled = true;

    /**
     * Switch for the per-track share entry of the context menu.
     */
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is kept and shown as an action
     * or removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Background colour from the toolbar swatch, applied to the controls bar.
     */
    private int controlsBackgroundColor;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it by
     * showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation seen in onCreate; -1 until then or when no display is returned.
     */
    private int initialRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1
     * means none. Whichever of onServiceConnected or updatePlaylistView first sees both a playlist
     * and the service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Request to start from track 0 once service and playlist are both ready; onCreate clears it,
     * and both consumers clear it after their check.
     */
    private boolean autoPlayPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Content of the track-info dialog, inflated in onCreateDialog(2); onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * True while the track-info dialog is meant to be open; its OK and cancel listeners clear it,
     * and onCreate uses it to choose a zero max age when reloading the playlist.
     */
    boolean showingTrackInfo;

    /**
     * Texts shown by the track-info dialog; each null or empty one hides its heading, divider and
     * text view. All of them are saved in the instance state.
     */
    String trackTitle;

    String trackAlbum;

    String trackArtist;

    String trackYear;

    String trackShoutcast;

    String trackDescription;

    /**
     * Vertical scroll of the track-info description, captured on save and reapplied by a posted
     * runnable after the dialog is prepared.
     */
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched behind progress dialog 3. Saved as a parcelable, so a
     * recreated activity reloads the playlist with max age 0 and onPrepareDialog can start the
     * fetch again.
     */
    AudioItem pendingItem;

    /**
     * Compared with a live item's URI by isNewHtml; a match makes onPrepareDialog open the info
     * dialog with empty stream metadata instead of starting a fetch. Restored from and saved to
     * the instance state.
     */
    volatile String pendingHtml;

    /**
     * The running info task (stream, asset or Icecast). Cancelled by onDestroy or when the
     * progress dialog is cancelled.
     */
    MetadataTask metadataTask;

    @Override
    protected boolean isParentReachable() {
        return Audio528524.reachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio528524_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the UI, restores saved state, then either asks the playlist manager for the list or
     * builds a fixed playlist from resources. Order matters: the saved flags must be restored
     * before the branch below reads showingTrackInfo and playlistExpandable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio528524_activity_title);
        // The controls layout is inflated into the stub; -1 is View.NO_ID, which makes the
        // inflated root keep whatever id the music_controls layout gives it.
        ViewStub playerControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.music_controls);
            playerControls.setInflatedId(-1);
            if (playerControls.inflate() == null) {
                playerControls.setVisibility(View.GONE);
            }
        }
        // The fields may already hold the buttons, so they are looked up only when null;
        // setPlayButtonState uses the same lazy lookup.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler: unlike the buttons, the list is used here without
        // a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The station index is resolved once; a value already set is kept.
        if (this.stationId == -1) {
            this.stationId = AppLabels.getThemeIndex(this);
        }
        // Set when the saved state holds an item whose info was still being fetched; it makes the
        // reload below ask for a zero max age, just like an open info dialog.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            this.pendingHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);
            this.startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
            // The restored status text is put back into the title view straight away, before any
            // service broadcast arrives.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
        }
        Intent intent = this.getIntent();
        // AutoPlayTrack is read only on a fresh launch; after a rotation savedInstanceState is
        // non-null, so the same track is not started a second time.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent
                    .getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle this activity decides how to get the playlist; when it is busy,
        // only the flags are restored and the manager's broadcast is awaited.
        if (!Audio528524_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist
                    .isExpandable(this,
                            R.array.Audio528524_track_types,
                            R.array.Audio528524_track_files);
            Playlist.PlaylistBuilder builder;
            // An expandable playlist is not built here: loadPlaylist asks the manager, and the
            // outcome arrives as a broadcast to PlaylistManagerReceiver, which onStart registers.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    // Max age 0 while track info is shown or being fetched, otherwise 86400000 ms,
                    // that is 24 × 60 × 60 × 1000, one day.
                    this.loadPlaylist(0L);
                } else {
                    this.loadPlaylist(86400000L);
                }
            } else {
                // A fixed playlist comes straight from the four parallel resource arrays under a
                // fixed key; the stored shuffle and repeat modes are applied before build().
                builder = new Playlist.PlaylistBuilder(this);
                builder.playlistKey = "Audio528524/playlist_969015_841869_528524";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .withTracks(this,
                                R.array.Audio528524_track_files,
                                R.array.Audio528524_track_titles,
                                R.array.Audio528524_track_descriptions,
                                R.array.Audio528524_track_types);
                resourceBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                // The playlist records this activity's class name as its player.
                resourceBuilder.playerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.updatePlaylistView();
            }
        } else {
            // Only a fresh start recomputes the expandable flags; after recreation the values
            // restored from the bundle are kept.
            if (savedInstanceState == null) {
                this.needRefreshAction = Playlist
                        .isExpandable(this,
                                R.array.Audio528524_track_types,
                                R.array.Audio528524_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            // If the manager is still expanding, the spinner is requested at once; with no menu
            // yet it is deferred through startProgressWhenReady.
            if (Audio528524_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume while
        // this activity is in front.
        this.setVolumeControlStream(3);
        LinearLayout contentAd = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAd);
        // "window" is Context.WINDOW_SERVICE.
        Display display = ((WindowManager) this
                .getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }
        // -1 asks applyColors to take the tint from the toolbar theme; a real swatch colour can
        // arrive later through onToolbarSwatchReady.
        this.applyColors(-1);
    }

    /**
     * swatchColor -1 means no swatch: normalTint is read from the toolbar theme style, and if that
     * attribute is absent normalTint keeps its current value. activeTint starts equal to
     * normalTint and is then read from the same style with normalTint as default. Transport
     * buttons and the time and title texts get normalTint; the shuffle and repeat indicators get
     * activeTint.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) {
            int rsid = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            if (rsid != 0) {
                this.normalTint = ThemeUtils.readStyleColor(ThemeUtils.resolveThemeStyle(this, rsid));
            }
        } else {
            this.normalTint = swatchColor;
        }
        this.activeTint = this.normalTint;
        // The toolbar_theme attribute is resolved a second time; a 0 id leaves activeTint equal to
        // normalTint.
        int rsid = ThemeUtils.resolveThemeAttr(this,
                R.attr.toolbar_theme);
        if (rsid != 0) {
            this.activeTint = ThemeUtils.readStyleColor(ThemeUtils.resolveThemeStyle(this, rsid),
                    this.normalTint);
        }
        ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.normalTint,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.normalTint,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.normalTint);
        }
        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.normalTint);
        }
        ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.normalTint,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.normalTint,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.activeTint,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.activeTint,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.normalTint);
        }
    }

    /**
     * A background of -1 leaves the controls bar colour alone. The primary colour is passed
     * straight on, so a primary of -1 falls back to the theme tints just as in onCreate.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchPrimaryColor) {
        if (swatchBackgroundColor != -1) {
            this.controlsBackgroundColor = swatchBackgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyColors(swatchPrimaryColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs on every start: binds AudioService and AudioCacheService, registers the three local
     * receivers, then redraws the player. Everything set up here is torn down in onStop, so the
     * flags and receiver fields are false or null again before the next onStart.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackSource = PodcastPreferences.getPlayerType(this);
        // The START intent carries PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service if it is
        // not running. The connection reports back in audioConnection.onServiceConnected, where
        // the service-dependent work is done.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent bindIntent = new Intent("com.privator.ali_bnmhmd.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
            this.bindService(bindIntent, this.audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // bindService returns false when the service cannot be bound, leaving cacheBound false so
        // the next onStart tries again.
        if (!this.cacheBound)
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are registered only when their field is null; onStop nulls them after
        // unregistering, which keeps each one registered at most once.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.privator.ali_bnmhmd.broadcast.STATE_CHANGED");
            filter.addAction("com.privator.ali_bnmhmd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.privator.ali_bnmhmd.broadcast.POSITION_CHANGED");
            filter.addAction("com.privator.ali_bnmhmd.broadcast.TRACK_CHANGED");
            filter.addAction("com.privator.ali_bnmhmd.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.privator.ali_bnmhmd.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.privator.ali_bnmhmd.Audio528524.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.privator.ali_bnmhmd.Audio528524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privator.ali_bnmhmd.Audio528524.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privator.ali_bnmhmd.Audio528524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privator.ali_bnmhmd.Audio528524.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // If audioService still holds the service from an earlier binding it is used here;
        // onServiceConnected refreshes again once the new binding reports.
        this.refreshPlayerUi();
    }

    /**
     * Only expandable playlists are refreshed on restart: EXPANDED status runs the expansion again
     * and SAVED reloads with a one-day max age; any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio528524_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    /**
     * Stores the scroll position, plus the playback state and current index of the playlist,
     * before the activity can be killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Loads the content ad into the same container as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAd = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAd);
    }

    /**
     * Undoes onStart: an expandable playlist is saved unless the manager is already saving or
     * expanding, the cache sync is cancelled, both services are unbound and the receivers
     * unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Audio528524_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding also covers a binding still in progress, since serviceBinding is set as soon
        // as bindService is called. The audioService field itself is left holding the service.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Clearing these views makes setTrackTitle and refreshPlayerUi look them up again, and
        // stops the progressUpdater loop that checks seekBar.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * Cancels any running info task and drops the fetched item and the service reference; the
     * blinker is stopped so its runnable stops touching the time view.
     */
    @Override
    protected void onDestroy() {
        if(metadataTask != null){
            metadataTask.cancel(true);
            metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the key
     * is left out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    this.pendingItem);
        }
        outState.putString("LastBad7Html", this.pendingHtml);
        outState.putBoolean("ShowingTrackInfo",
                this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum",
                this.trackAlbum);
        outState.putString("TrackInfoArtist",
                this.trackArtist);
        outState.putString("TrackInfoYear",
                this.trackYear);
        outState.putString("TrackInfoShoutcast",
                this.trackShoutcast);
        outState.putString("TrackInfoDescription",
                this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",
                this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Starts a full rebuild of the track list by Audio528524_PlaylistManager. A playlist built
     * without tracks but with the key and the current shuffle, repeat and player settings is
     * handed over through the static setCurrentPlaylist before the intent is sent; the intent
     * names the four resource arrays and the JSON file and asks for a save afterwards. The result
     * comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.privator.ali_bnmhmd.Audio528524.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Audio528524_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = "Audio528524/playlist_969015_841869_528524";
        builder.autoMode = Playlist.AutoMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.playerClassName = this.getClass().getName();
        Audio528524_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio528524_track_files);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio528524_track_titles);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio528524_track_descriptions);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio528524_track_types);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME",
                "Audio528524_playlist.json");
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(intent);
        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status is received.
        this.startRefreshProgress();
    }

    /**
     * Points the list at the current playlist, creating the adapter once and swapping its playlist
     * on later calls. Then scrolls to the row saved by savePlaylistState and, if both a playlist
     * and the service are present, consumes any pending auto-play request.
     */
    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, this.playlist,
                    R.layout.audio_list_row_audio528524);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(0) is this activity's private preference file, separate from getPrefs();
        // listIndex defaults to row 0.
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // A track from the launching intent takes priority over the generic auto-play flag.
            // Either way the request is cleared after this check, even when the service state
            // means nothing is started.
            if (this.autoPlayTrack >= 0) {
                Playlist servicePlaylist = this.audioService
                        .getPlaylist();
                boolean samePlaylist = this.playlist
                        .sameAs(servicePlaylist);
                // && binds tighter than ||, so this reads as isPreparing() || isStopped() || (isPaused()
                // && !samePlaylist). A preparing or stopped (also idle) service always takes the
                // requested track; a paused one takes it only when it holds another playlist.
                if (this.audioService.isPreparing() || this.audioService.isStopped()
                        || this.audioService.isPaused()
                        && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                // Same check without the stopped case: a preparing service, or one paused on
                // another playlist, starts track 0.
                Playlist servicePlaylist = this.audioService
                        .getPlaylist();
                boolean samePlaylist = this.playlist
                        .sameAs(servicePlaylist);
                if (this.audioService.isPreparing()
                        || this.audioService.isPaused()
                        && !samePlaylist) {
                    this.playTrackAt(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Row tap from PlaylistAdapter; negative indexes are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        Audio528524.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at index: marks it current in the activity's playlist, hands that playlist
     * to the service and sends the service's play action with TRACK_INDEX. Nothing is sent when
     * the adapter has no item at that index or the service is not connected.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, so recyclerView must already have one; the
        // playlist's current index was set above whatever this check decides.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
                .getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            // startPosition 0 and resume-on-start off are set on every hand-off. The TRACK_INDEX extra
            // alone chooses the track.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumeOnStart(false);
            Intent intent = new Intent(
                    this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            intent.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Nulling the title view makes refreshPlayerUi take its title branch and show the
            // service's title for the new track.
            this.titleView = null;
            // If the service is not bound yet, the same play intent is used to bind (flag 1 is
            // BIND_AUTO_CREATE) and onServiceConnected will refresh the UI; otherwise the UI is
            // refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this
                        .bindService(intent, this.audioConnection, 1);
            } else {
                this.refreshPlayerUi();
            }
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE. This named file stores REPEAT_MODE and PLAYLIST_MODE under a fixed
     * name, so every activity that opens the same name sees the same modes.
     */
    private SharedPreferences getPrefs() {
        return this
                .getSharedPreferences("com.privator.ali_bnmhmd.AudioActivity", 0);
    }

    /**
     * Applies a repeat mode to the service and the activity's playlist, updates the indicator and
     * stores the mode's name in getPrefs(); commit() writes synchronously on the calling thread. A
     * null or empty message shows no toast, which is how the menu selections call it.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor mode = prefs.edit();
            if (mode != null) {
                mode.putString("REPEAT_MODE",
                        repeatMode.name());
                mode.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and reshuffles it when shuffle is turned
     * on, then does the same for the service's playlist. The service copy is shuffled only when it
     * is a different object, so a shared instance (see onServiceConnected) is not shuffled twice.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
            // The list is redrawn after the order change; recyclerView is used unchecked here.
            if (this.recyclerView.getAdapter() != null) this.recyclerView.getAdapter().notifyDataSetChanged();
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService
                .getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!servicePlaylist.isSameInstance(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor mode = prefs.edit();
            if (mode != null) {
                mode.putString("PLAYLIST_MODE", shuffleMode
                        .name());
                mode.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The stored name wins, defaulting to OFF; RepeatMode.valueOf throws IllegalArgumentException
     * for a stored name that is not a constant. The playlist, service and OFF fallbacks apply only
     * when the preferences object is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Mirror of getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL;
     * ShuffleMode.valueOf throws on an unknown stored name.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String shuffleMode = prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(shuffleMode);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no row is
     * fully visible, for example with an empty list, and that is stored as 0.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            SharedPreferences prefs;
            SharedPreferences.Editor prefsEditor;
            int listIndex = this.layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        // Playback state and current index are written only when a playlist
                        // exists; listIndex is written in any case.
                        prefsEditor.putString("playerState", this.playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu, then trims it: the share item is shown as an action (2 is
     * SHOW_AS_ACTION_ALWAYS) or removed, and the refresh item is kept only when needRefreshAction
     * is set. A spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the sub-menu entries that match the stored shuffle and repeat modes; OFF and any
     * repeat mode not listed map to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = this.getShuffleMode();
                int rsid = mode == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = subMenu.findItem(rsid);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = this.getRepeatMode();
                int rsid = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        rsid = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        rsid = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(rsid);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle selections leave handled false, so the base class also receives them; the repeat
     * selections count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll position first, since the expansion replaces the list and
            // updatePlaylistView then scrolls back to it.
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                Audio528524.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(
                        ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(
                        ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(
                            this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                handled = true;
                break;
            // Share text comes from the service when it has a track: the listening_to string with
            // its title unless that title is the no_track string, followed by the item URI.
            // Otherwise the activity's current item goes through buildShareText, and if all of
            // that yields nothing the app label of stationId is used.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null
                        && this.audioService.hasTrack()) {
                    String title = this.audioService.getTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to,
                                title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null
                        && this.playlist.getCurrentIndex() != -1) {
                    shareText = this
                            .buildShareText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppLabels
                            .getAppLabel(this, this.stationId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected and Playlist.sameAs matches its playlist with the
     * activity's; the transport buttons, seek bar and service receiver all depend on this.
     */
    private boolean isPlayingOurPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.sameAs(this.audioService.getPlaylist());
    }

    /**
     * Builds the context menu for row id, which becomes each entry's item id so
     * onContextItemSelected knows the track. Group numbers carry the action: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. An invalid index gets no entries.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int id) {
        if (this.playlist == null || !this.playlist.isValidIndex(id)) {
            return;
        }
        AudioItem item = this.playlist.getItem(id);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, id, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both its switch and a device that isPhoneDevice accepts.
        if (this.ringtoneEnabled && this.isPhoneDevice()) {
            menu.add(1, id, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(2, id, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(3, id, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            menu.add(4, id, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the track index and the group id the action. An id of -1 and unknown groups
     * go to the base class; every handled group returns true even when its checks stopped it from
     * doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (itemID == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Sound groups 1 to 3 check WRITE_SETTINGS access first; without it the user is sent
            // to the system screen and onActivityResult resumes the request.
            case 1:
                if (this.ringtoneEnabled) {
                    if (this
                            .canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemID);
                    } else {
                        this.requestWriteSettings(1, itemID);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this
                            .canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemID);
                    } else {
                        this.requestWriteSettings(2, itemID);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this
                            .canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemID);
                    } else {
                        this.requestWriteSettings(3, itemID);
                    }
                }
                break;
            // Share builds the text for the chosen track, falling back to the app label, and
            // reports a missing item or playlist with a toast instead.
            case 4:
                if (this.shareEnabled) {
                    String text = "";
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist
                                .getItem(itemID);
                        if (audioItem != null) {
                            text = this.buildShareText(audioItem);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to,
                                        AppLabels.getAppLabel(this, this.stationId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Stores the item and opens progress dialog 3; onPrepareDialog for that dialog starts
            // the info fetch.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemID);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Downloads a remote, non-live track and has it played when done. The play intent
            // names the track index, player type, playlist id, manager prefix and title, plus a
            // PendingIntent that loads the playlist file. The callback goes to the bound cache
            // service directly, or inside a DOWNLOAD intent with AUTOPLAY true when the service is
            // not bound.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemID);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodes.nextRequestCode().
                        // Requests that match on action, component and request code would
                        // otherwise share one PendingIntent, and with flags 0 the first one's
                        // extras are kept.
                        int callbackID = RequestCodes.nextRequestCode();
                        Playlist callbackPlaylist = this.playlist;
                        String callbackTitle = audioItem.title;
                        Intent callbackIntent = new Intent(
                                "com.privator.ali_bnmhmd.audio.action.PLAY", null,
                                this, AudioService.class);
                        callbackIntent.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX", itemID);
                        callbackIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
                        if (callbackPlaylist != null) {
                            callbackIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYLIST_ID",
                                    callbackPlaylist.id);
                        }
                        callbackIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio528524_PlaylistManager
                                        .getActionPrefix());
                        if (callbackTitle != null && !callbackTitle.isEmpty()) {
                            callbackIntent.putExtra("com.privator.ali_bnmhmd.extra.TITLE",
                                    callbackTitle);
                        }
                        // The load intent is wrapped in its own PendingIntent with a separate
                        // request code and attached to the play intent under PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Audio528524_PlaylistManager
                                .createLoadIntent(this,
                                        "Audio528524_playlist.json");
                        PendingIntent loadFilesIntent = PendingIntent
                                .getService(this,
                                        RequestCodes.nextRequestCode(),
                                        loadIntent, 0);
                        callbackIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYLIST_LOAD_INTENT",
                                loadFilesIntent);
                        PendingIntent callback = PendingIntent
                                .getService(this, callbackID,
                                        callbackIntent, 0);
                        if (callback != null) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri,
                                        false, true, callback);
                            } else {
                                Intent requeueIntent = new Intent(
                                        "com.privator.ali_bnmhmd.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                requeueIntent.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", audioItem.uri);
                                requeueIntent.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY", true);
                                requeueIntent.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY_INTENT",
                                        callback);
                                this.startService(requeueIntent);
                            }
                            Audio528524.getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads a remote, non-live track without playing it, directly or through a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemID);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.privator.ali_bnmhmd.AudioCache.action.DOWNLOAD"
                                    , null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without the binding the selection is
            // dropped.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemID);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
                this.playTrackAt(itemID);
                Audio528524.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pauses only when the service is on this playlist and the chosen row is its current
            // track; startPosition is reset to 0 and resume-on-start turned off first.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    boolean playingPlaylist = this.playlist
                            .sameAs(this.audioService.getPlaylist());
                    boolean playingSelected = playingPlaylist
                            && this.playlist.isCurrentIndex(
                            itemID);
                    if (playingSelected) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeOnStart(false);
                        this.startService(new Intent(
                                this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass()));
                    }
                }
                break;
            case 15:
                this.playTrackAt(itemID);
                Audio528524.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Same test as the pause group, sending the stop action instead.
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean playingPlaylist = this.playlist
                            .sameAs(this.audioService.getPlaylist());
                    boolean playingSelected = playingPlaylist
                            && this.playlist.isCurrentIndex(
                            itemID);
                    if (playingSelected) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeOnStart(false);
                        this.startService(new Intent(
                                this.audioService.getStopAction(), null, this,
                                this.audioService.getClass()));
                    }
                }
                break;
            // Resets playback progress for the track: if it is the one playing, the service seeks
            // to 0, and with a bound cache service its stored progress for the URI is set to 0.
            // The list redraws only when one of these happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean playingPlaylist = this.playlist
                            .sameAs(this.audioService.getPlaylist());
                    boolean playingSelected = playingPlaylist
                            && this.playlist.isCurrentIndex(
                            itemID);
                    boolean updated = false;
                    if (playingSelected) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeOnStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(
                                    this.playlist.getUri(itemID), 0);
                        }
                        updated = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemID),
                                0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file for the track, directly or through a DELETE intent when the
            // cache service is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemID);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.privator.ali_bnmhmd.AudioCache.action.DELETE"
                                    , null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Applies a sound once WRITE_SETTINGS is allowed. It records the request, then needs
     * WRITE_EXTERNAL_STORAGE: if missing, it first explains when Android asks for a rationale and
     * requests it with the sound type as request code; if granted, it applies the sound at once.
     * Type 3 maps to sound type 4, matching getSoundTypeName.
     */
    private void setRingtoneWithPermission(int ringtoneType, int selection) {
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = selection;

        int permissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            "android.permission.WRITE_EXTERNAL_STORAGE");
            if (showRationale) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; only the positive
                            // button goes on to the system permission prompt.
                            case -1:
                                ActivityCompat.requestPermissions(Audio528524.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio528524.this.pendingRequestCode);
                                break;
                            case -2:
                                Audio528524.this.pendingRequestCode = -1;
                                Audio528524.this.pendingTrackIndex = -1;
                                break;
                            default:
                                Audio528524.this.pendingRequestCode = -1;
                                Audio528524.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        Audio528524.this.pendingRequestCode = -1;
                        Audio528524.this.pendingTrackIndex = -1;
                    }
                };
                String permissionRequest = this
                        .getString(R.string.file_save_permission_request);
                this.showConfirmation(permissionRequest, listener,
                        cancelListener);
            } else {
                // No rationale needed, so permission is requested directly; the answer arrives in
                // onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    this.setAsSound(selection, 1);
                    break;
                case 2:
                    this.setAsSound(selection, 2);
                    break;
                case 3:
                    this.setAsSound(selection, 4);
            }
            // The pending request is cleared here only on the direct path; the request paths clear
            // it when the answer or a refusal arrives.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which value; dismissing with
     * back runs cancelListener.
     */
    private void showConfirmation(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Request codes 1 to 3 are the sound types used in setRingtoneWithPermission. An empty grant
     * array, which Android delivers when the request is interrupted, does nothing. The pending
     * request is cleared afterwards whatever the outcome, including for codes handled by the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        this.setAsSound(this.pendingTrackIndex, 1);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        this.setAsSound(this.pendingTrackIndex, 2);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        this.setAsSound(this.pendingTrackIndex, 4);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the user to open the system WRITE_SETTINGS screen for this package. The request stays
     * pending so onActivityResult (request code 50) can resume it when the user comes back; Cancel
     * and back clear it.
     */
    private void requestWriteSettings(int ringtoneType, int selection) {
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = selection;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.privator.ali_bnmhmd"));
                        Audio528524.this.startActivityForResult(intent, 50);
                        break;
                    case -2:
                        Audio528524.this.pendingRequestCode = -1;
                        Audio528524.this.pendingTrackIndex = -1;
                        break;
                    default:
                        Audio528524.this.pendingRequestCode = -1;
                        Audio528524.this.pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                Audio528524.this.pendingRequestCode = -1;
                Audio528524.this.pendingTrackIndex = -1;
            }
        };
        this.showConfirmation(this.getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * WRITE_SETTINGS became a per-app special permission in API 23; below that it is treated as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Called by the info task helpers when a fetch finishes. It clears the task and pending item,
     * then on the main thread closes the progress dialog, fills the track-info fields and opens
     * dialog 2. Stream metadata puts the stream name under the title and adds five status lines;
     * e.g. title "Song" and stream name "Radio" give "Song", two line separators, then "Radio".
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    Audio528524.this.removeDialog(3);
                    // A reference check: only the exact instance returned by
                    // StreamMetadata.empty() counts as no metadata, and then the stream section is
                    // left empty.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getStreamName().length() > 0) {
                            Audio528524.this.trackTitle = item.title + newline
                                    + newline + metadata.getStreamName();
                        } else {
                            Audio528524.this.trackTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // online != 0 picks the online status string, 0 the offline one; the
                        // listener counts and bitrate follow, one per line.
                        sb.append(Audio528524.this
                                        .getString(metadata.online != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline
                                        )
                        ).append(newline)
                                .append(Audio528524.this.getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.totalListeners
                                )
                        ).append(newline)
                                .append(Audio528524.this.getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners)
                                ).append(newline)
                                .append(Audio528524.this.getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners)
                                ).append(newline)
                                .append(Audio528524.this.getString(R.string.metadata_bitrate,
                                        metadata.bitrate)
                                );
                        Audio528524.this.trackShoutcast = sb.toString();
                    } else {
                        Audio528524.this.trackTitle = item.title;
                        Audio528524.this.trackShoutcast = "";
                    }
                    // Artist, album and year are blanked here, so those dialog sections stay
                    // hidden for info shown by this method.
                    Audio528524.this.trackArtist = "";
                    Audio528524.this.trackAlbum = "";
                    Audio528524.this.trackYear = "";
                    Audio528524.this.trackDescription = item.description;
                    Audio528524.this.trackInfoScrollY = 0;
                    Audio528524.this.showingTrackInfo = true;
                    Audio528524.this
                            .showDialog(2);
                    Audio528524.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The helper callbacks' counterparts of what showTrackInfo does inline: the finished task,
     * the fetched item and the old scroll position are dropped.
     */
    void allowScreenSleep() {
        this.metadataTask = null;
    }

    void preventScreenSleep() {
        this.pendingItem = null;
    }

    void updateTrackFromStreamMetadata() {
        this.trackInfoScrollY = 0;
    }

    /**
     * True when the URI is non-null and differs from pendingHtml; a null URI counts as not new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.pendingHtml);
    }

    /**
     * Creates the two dialogs used with showDialog: 2 is the track-info dialog and 3 the
     * indeterminate progress shown while info loads. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, which onPrepareDialog and
                            // onSaveInstanceState read.
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                Audio528524.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio528524.this.showingTrackInfo = false;
                            }
                        });
                dialog = trackInfoBuilder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(
                        R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Cancelling stops the fetch only if one is still running; otherwise
                            // the dialog just closes.
                            public void onCancel(DialogInterface dialog) {
                                if (Audio528524.this.metadataTask != null) {
                                    Audio528524.this.metadataTask.cancel(true);
                                    Audio528524.this.metadataTask = null;
                                    Audio528524.this.pendingItem = null;
                                    Audio528524.this.removeDialog(3);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Android calls this each time a managed dialog is shown, including when it is restored after
     * recreation. Dialog 2 copies the stored fields into the view; dialog 3 starts the fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while showingTrackInfo is set and the view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView
                        .findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        titleTextView.setText(this.trackTitle);
                    } else {
                        titleTextView.setText(this
                                .getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView
                        .findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream, description) follows the
                // same rule: non-empty text shows heading, divider and value; otherwise all three
                // are GONE.
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView
                        .findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView
                        .findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView
                        .findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The stored offset is applied in a post so it runs after the description
                        // text is set and laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, Audio528524.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live items fetch stream statistics unless the URI matches pendingHtml; other items
            // read their info from a bundled asset or, without an asset path, through
            // IcecastInfoTask. Each task gets a callback that ends in showTrackInfo.
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        AudioItemDownloadListener listener
                                = new AudioItemDownloadListener(this, item);
                        StreamInfoTask task
                                = new StreamInfoTask(listener);
                        this.metadataTask = task;
                        String[] urls = new String[]{item.uri};
                        task.execute(urls);
                    } else {

                        // Same stream as pendingHtml: the info dialog opens straight away with
                        // empty stream data.
                        this.showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoLoadCallback callback
                            = new TrackInfoLoadCallback(this, item);
                    if (item.hasAssetPath()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.metadataTask = task;
                        try {
                            // Asset paths are relative to the playlist folder: folder "audio" and
                            // uri "a.mp3" open "audio/a.mp3"; a null or empty folder uses the uri
                            // alone.
                            String filePath = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            AssetFileDescriptor afd = this.getAssets()
                                    .openFd(filePath);
                            AssetFileDescriptor[] afdList = new AssetFileDescriptor[]{afd};
                            task.execute(afdList);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new ResetAudioRunnable(this,
                                        item));
                            }
                        }
                    } else {
                        IcecastInfoTask task = new IcecastInfoTask(callback);
                        this.metadataTask = task;
                        String[] urls = new String[]{item.uri};
                        task.execute(urls);
                    }
                }
            } else if (this.handler != null) {
                // With no pending item, for example after the fetch was cancelled,
                // TrackInfoErrorRunnable is posted.
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Request 50 is the write-settings screen from requestWriteSettings. If access is now allowed
     * and a request is pending, it is retried through setRingtoneWithPermission, which may still
     * ask for storage permission; if not, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1) {
                    if (this.pendingTrackIndex != -1) {
                        this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony service counts as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts SetRingtoneService for the track with its playlist folder and the sound type (1, 2 or
     * 4). External storage must be mounted, live streams are refused, and a ringtone cannot be set
     * on a device without telephony. Every refusal is reported with a toast.
     */
    private void setAsSound(int id, int soundType) {
        String state = Environment.getExternalStorageState();
        // "mounted" is Environment.MEDIA_MOUNTED.
        boolean externalStorageAvailable = "mounted".equals(state);
        if (externalStorageAvailable) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(id)) {
                    audioItem = this.playlist.getItem(id);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        String type = this.getSoundTypeName(soundType);
                        String message = this.getString(
                                R.string.unable_to_set_live_stream,
                                type);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean isPhone = this.isPhoneDevice();
                    if (!isPhone && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            String type = this.getSoundTypeName(soundType);
            String message = this.getString(
                    R.string.unable_to_set_no_external_storage,
                    type);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 have names, the same three types setAsSound receives; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String typeName;
        switch (soundType) {
            case 1:
                typeName = this.getString(R.string.ringtone);
                break;
            case 2:
                typeName = this.getString(R.string.notification_sound);
                break;
            case 4:
                typeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + soundType);
        }
        return typeName;
    }

    /**
     * Example: title "Song", album "A", no artist, year "1999", url "u" gives "Song (A, 1999) u".
     * Without a title only the URL is used, or "" if it is missing. A non-empty result is wrapped
     * in the listening_to string; "" is returned as it is.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            boolean hasAlbum = false;
            boolean hasArtist = false;
            boolean hasYear = false;
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Present parts go in the fixed order album, artist, year, separated by ", "; e.g.
                // only artist "B" and year "2001" add " (B, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (audioItem.hasUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                text = audioItem.uri;
                if (text == null || text.length() <= 0) {
                    text = "";
                } else {
                    text = audioItem.uri;
                }
            }
        }
        if (text.length() > 0) {
            text = this.getString(R.string.listening_to, text);
        }
        return text;
    }

    /**
     * Handles the control bar. Play hands the activity's playlist to the service and plays its
     * current index, or 0 without a playlist. Prev and next go through the service only when it is
     * playing this playlist; otherwise they only move the cursor in the activity's playlist and
     * redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(
                            this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist
                            .getCurrentIndex() : 0;
                    intent.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio528524.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(
                            this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(
                            this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (this.isPlayingOurPlaylist()) {
                    Intent intent = new Intent(
                            this.audioService.getPrevAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingOurPlaylist()) {
                    Intent intent = new Intent(
                            this.audioService.getNextAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist
                            .moveToNext(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, each with a toast.
                ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(
                            ShuffleMode.SHUFFLE, this
                                    .getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(
                            ShuffleMode.SEQUENTIAL, this
                                    .getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                // step with a toast.
                RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    /**
     * Shows the spinner in place of the refresh item. Before the menu exists the request is stored
     * in startProgressWhenReady and picked up by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.action_refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request, so a menu created later shows no spinner.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Moves the seek bar and current-time label once a second while the service plays. It
     * reschedules itself only while isPlaying() is true, so pausing or stopping ends the loop; a
     * null seekBar after onStop or a missing service ends it too. A position of -1 means none and
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (Audio528524.this.audioService != null) {
                if (Audio528524.this.seekBar != null) {
                    int milliSecs = Audio528524.this.audioService.getPosition();
                    if (milliSecs != -1) {
                        Audio528524.this.seekBar.setProgress(milliSecs);
                        String strTime = TimeFormatter.format(milliSecs);
                        Audio528524.this.setCurrentTime(strTime);
                    } else {
                        Audio528524.this.seekBar.setProgress(milliSecs);
                        Audio528524.this.setCurrentTime("0:00");
                    }
                    if (Audio528524.this.audioService.isPlaying()) {
                        Audio528524.this.seekBar.postDelayed(Audio528524.this.progressUpdater
                                , 1000L);
                    }
                }
            }
        }
    };

    /**
     * Redraws the player from the service. When the service plays this playlist it enables the
     * seek bar, sets its range to the duration, shows both times, starts progressUpdater while
     * playing and installs the seek listener; otherwise everything is reset to the no-track state.
     * Without a seek bar in the layout nothing happens.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null) {
                boolean isOurPlaylist = this.isPlayingOurPlaylist();
                if (isOurPlaylist) {
                    this.seekBar.setEnabled(true);
                    if (this.audioService.hasTrack()) {
                        this.seekBar.setMax(this.audioService.getDuration());
                        // The service title replaces the label only when the label view is not
                        // cached, no status has been set, or it still shows no_track, so a
                        // now-playing text from the service broadcast is not overwritten.
                        if (this.titleView == null || this.statusText == null || this.statusText
                                .equals(this.getString(R.string.no_track))) {
                            this.setTrackTitle(this.audioService
                                    .getTitle());
                        }
                        // -1 from getPosition or getDuration means unknown; the matching label
                        // then shows 0:00 and the bar goes to 0.
                        int milliSecs = this.audioService.getPosition();
                        String strTime;
                        if (milliSecs != -1) {
                            this.seekBar.setProgress(milliSecs);
                            strTime = TimeFormatter.format(milliSecs);
                            this.setCurrentTime(strTime);
                        } else {
                            this.seekBar.setProgress(0);
                            this.setCurrentTime("0:00");
                        }
                        int totalMilliSecs = this.audioService.getDuration();
                        if (totalMilliSecs != -1) {
                            strTime = TimeFormatter.format(totalMilliSecs);
                            this.setTotalTime(strTime);
                        } else {
                            this.setTotalTime("0:00");
                        }
                        // Each refresh while playing posts another progressUpdater run one second
                        // later.
                        if (this.audioService.isPlaying()) {
                            this.seekBar.postDelayed(this.progressUpdater, 1000L);
                        }
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    // Only user drags seek, and only while the service still plays this playlist;
                    // the time label follows the drag either way.
                    this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && Audio528524.this.audioService != null) {
                                boolean playingOurPlaylist = Audio528524.this.isPlayingOurPlaylist();
                                if (playingOurPlaylist) {
                                    Audio528524.this.audioService.seekTo(progress);
                                }
                                Audio528524.this.setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    this.setPlayButtonState(this.audioService.isPlaying());
                    return;
                }
            }
            // Reached when the service is missing or plays another playlist.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.setPlayButtonState(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.resetBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the playlist JSON, passing maxAge as the MAX_AGE_MILLISECS extra;
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back to PlaylistManagerReceiver, and the latter
     * starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.privator.ali_bnmhmd.Audio528524.PlaylistManager.action.LOAD",
                null, this, Audio528524_PlaylistManager.class);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME",
                "Audio528524_playlist.json");
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        this.startService(intent);
    }

    /**
     * The playlist travels through the static setCurrentPlaylist, set before the SAVE intent
     * starts the manager; the intent itself only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.privator.ali_bnmhmd.Audio528524.PlaylistManager.action.SAVE",
                null, this, Audio528524_PlaylistManager.class);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME",
                "Audio528524_playlist.json");
        Audio528524_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Carries the service's current track and state over to a freshly loaded playlist, then hands it to the service.
    private void syncServicePlaylist(Playlist readPlaylist) {
        if (this.audioService != null && readPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // In both callers this.playlist is already readPlaylist. If the service's playlist
                // does not match it, the current track is carried over only when Playlist.sameAs
                // calls them the same list; otherwise the method returns without touching the
                // service.
                if (!servicePlaylist.equalsPlaylist(this.playlist)) {
                    if (!servicePlaylist.sameAs(readPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it points at the item the service
                    // reports as current; otherwise that item is looked up in the new list, then
                    // by URI. Example: index 3 holds another item, the item is not found, its URI
                    // is found at 5, so 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = this.audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            index = readPlaylist.indexOf(currentAudioItem);
                            if (index == -1) {
                                index = readPlaylist.indexOf(currentAudioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (readPlaylist.isValidIndex(index)) {
                        readPlaylist.setCurrentIndex(index);
                    }
                }
                readPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the service has no playlist: the new list is handed over with
            // start position 0.
            this.audioService.setPlaylist(readPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * The pause button shows only when playback is running and it is this playlist; in every other
     * case the play button shows.
     */
    private void setPlayButtonState(boolean isPlaying) {
        boolean playingOurPlaylist = isPlaying && this.isPlayingOurPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingOurPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingOurPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any other mode get the plain shuffle drawable in activeTint; SHUFFLE keeps
     * the current drawable and switches to normalTint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF uses the repeat drawable in activeTint; ONE_TRACK uses the repeat-one drawable and
     * ALL_TRACKS the repeat drawable, both ending in normalTint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Null or empty messages are ignored; the toast is created once and its text replaced on each
     * call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The view is cached on first use; if the layout has no such view the call does nothing.
     */
    private void setTotalTime(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so saved state and later
     * comparisons still see the text.
     */
    private void setTrackTitle(String titleText) {
        this.statusText = titleText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(titleText);
        }
    }

    /**
     * Tint used until applyColors reads one from the theme or a swatch.
     */
    private int normalTint = -536870913;

    private int activeTint = -536870913;

    /**
     * Set by audioConnection on connect and cleared on disconnect and in onStop.
     */
    private boolean serviceBound = false;

    /**
     * Adopts the service on connect and reconciles playlists. An empty or missing service playlist
     * receives the activity's; one that is the same list replaces the activity's field, so both
     * sides share one instance; a different non-empty list is left playing. Pending auto-play then
     * runs and the indicators are redrawn from the stored modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes through ServiceBinder.serviceRef.get(). The null checks that
            // follow cover a null result.
            Audio528524.this.audioService = (AudioService) ((ServiceBinder) service)
                    .serviceRef.get();
            Audio528524.this.serviceBound = true;
            // The player is redrawn first, then the blinker starts if the service is paused on
            // this playlist.
            Audio528524.this.refreshPlayerUi();
            if (Audio528524.this.audioService != null
                    && Audio528524.this.isPlayingOurPlaylist()) {
                AudioService.PlaybackState state = Audio528524.this.audioService
                        .getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (Audio528524.this.blinker != null) {
                        Audio528524.this.blinker.start();
                    }
                }
            }
            if (Audio528524.this.playlist != null && Audio528524.this.audioService != null) {
                Playlist servicePlaylist = Audio528524.this.audioService.getPlaylist();
                if (servicePlaylist != null) {
                    if (servicePlaylist.size() == 0) {
                        Audio528524.this.audioService.setPlaylist(Audio528524.this.playlist);
                        Audio528524.this.audioService.startPosition = 0;
                        Audio528524.this.audioService.setResumeOnStart(false);
                    } else {
                        boolean samePlaylist = Audio528524.this.playlist
                                .sameAs(servicePlaylist);
                        if (samePlaylist) {
                            // Sharing the service's instance makes its current index and state
                            // visible to the list, and is the case setShuffleMode's isSameInstance
                            // check looks for.
                            Audio528524.this.playlist = servicePlaylist;
                            Audio528524.this.audioService.startPosition = 0;
                            Audio528524.this.audioService.setResumeOnStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio528524.this.recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                } else {
                    Audio528524.this.audioService.setPlaylist(Audio528524.this.playlist);
                    Audio528524.this.audioService.startPosition = 0;
                    Audio528524.this.audioService.setResumeOnStart(false);
                }
                // Unlike updatePlaylistView, auto-play here starts the requested track whatever
                // the service state is.
                if (Audio528524.this.autoPlayTrack >= 0) {
                    Audio528524.this.playTrackAt(Audio528524.this.autoPlayTrack);
                    Audio528524.this.autoPlayTrack = -1;
                    Audio528524.this.autoPlayPending = false;
                } else if (Audio528524.this.autoPlayPending) {
                    Audio528524.this.playTrackAt(0);
                    Audio528524.this.autoPlayPending = false;
                }
            }
            Audio528524.this.updateShuffleIcon(Audio528524.this
                    .getShuffleMode());
            Audio528524.this.updateRepeatIcon(Audio528524.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService keeps its last value; only the bound flag changes.
            Audio528524.this.serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at audio_cache.dat, the Audio528524_cache.dat
     * records are merged into it, and a CacheSyncTask checks the list against the result. The
     * service reference from the binder is used without a null check.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio528524.this.cacheService = (AudioCacheService) ((ServiceBinder) service)
                    .serviceRef.get();
            Audio528524.this.cacheBound = true;
            Audio528524.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio528524.this.cacheService
                    .mergeAndDelete("Audio528524_cache.dat");
            Audio528524.this.cacheTask = new CacheSyncTask();
            Audio528524.this.cacheTask.activity = Audio528524.this;
            Audio528524.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio528524.this.cacheBound = false;
            Audio528524.this.cacheHelper = null;
        }
    };

    /**
     * Background pass that reconciles each track's cache record with the file on disk and with
     * what the service is playing, returning true when anything changed so onPostExecute redraws
     * the list. activity must be set before execute().
     */
    final class CacheSyncTask
            extends AsyncTask<Object, String, Boolean> {

        Audio528524 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean needUpdate = false;
            Playlist syncPlaylist = this.activity.playlist;
            // Without a playlist or a bound cache service there is nothing to check, and the
            // result is false.
            if (syncPlaylist == null
                    || this.activity.cacheService == null) {
                if (syncPlaylist != null) {
                    AudioCacheService localCacheService = this.activity.cacheService;
                }
                return new Boolean(needUpdate);
            } else {
                // With cached files disabled, hasFile stays false, so every record marked
                // downloaded is cleared.
                boolean cacheEnabled = CacheSettings.canUseCachedFiles();
                boolean canDownload = CacheSettings.canStartDownloads();
                File cacheFolder = null;
                if (this.activity.audioService != null) {
                    boolean samePlaylist = syncPlaylist
                            .sameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // Only when the service plays this playlist is there a current item; otherwise
                    // AudioItem.none() stands in, and no row counts as active.
                    if (samePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.none();
                    }
                    CacheItem cacheItem = null;
                    boolean isActive = false;
                    boolean hasFile = false;
                    String fileName = null;
                    CacheState state = null;
                    int thisLen = syncPlaylist.size();
                    // The loop checks isCancelled before each item, so onStop's cancel(true) ends
                    // it between items.
                    for (int i = 0; i < thisLen && !this.isCancelled(); ++i) {
                        AudioItem audioItem = syncPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            isActive = audioItem.sameTrack(currentItem);
                            if (this.activity.cacheService.hasItem(url)) {
                                cacheItem = this.activity.cacheService.getItem(url);
                                // A record marked downloaded whose file is gone is unmarked.
                                if (cacheItem.downloaded) {
                                    hasFile = false;
                                    if (cacheEnabled && activity.cacheService != null) {
                                        fileName = cacheItem.path;
                                        if (fileName != null && fileName.length() > 0) {
                                            cacheFolder = new File(fileName);
                                            hasFile = cacheFolder.exists();
                                        }
                                    }
                                    if (!hasFile) {
                                        this.activity.cacheService.setDownloaded(url, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheState.DOWNLOADED) {
                                    // A record with DOWNLOADED status but no downloaded flag gets
                                    // the flag if the file exists; otherwise its status falls back
                                    // to NONE.
                                    hasFile = false;
                                    if (cacheEnabled && activity.cacheService != null) {
                                        fileName = cacheItem.path;
                                        if (fileName != null && fileName.length() > 0) {
                                            cacheFolder = new File(fileName);
                                            hasFile = cacheFolder.exists();
                                        }
                                    }
                                    if (hasFile) {
                                        this.activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                state = cacheItem.status;
                                // Queued downloads restart when downloads are allowed, for remote
                                // non-live items only.
                                if (canDownload && state == CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.source.isLive()) {
                                        this.activity.cacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheState.PLAYING
                                        || state == CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record for a track that is not the
                                    // active one becomes STOPPED; e.g. a row left PLAYING after
                                    // the service moved to another playlist is set to STOPPED.
                                    if (!samePlaylist || !isActive) {
                                        this.activity.cacheService.setStatus(url, CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }
                            // The active track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other states leave it as it is.
                            if (samePlaylist && isActive) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; playback statuses are left
                    // unchanged.
                    boolean hasFile;
                    CacheState state;
                    CacheItem cacheItem;
                    AudioItem audioItem = null;
                    String url = null;
                    String fileName = null;
                    int thisLen = syncPlaylist.size();
                    for (int i = 0; i < thisLen && !this.isCancelled(); ++i) {
                        audioItem = syncPlaylist.getItem(i);
                        if (audioItem != null) {
                            url = audioItem.uri;
                            if (this.activity.cacheService.hasItem(url)) {
                                cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    hasFile = false;
                                    if (cacheEnabled && activity.cacheService != null) {
                                        fileName = cacheItem.path;
                                        if (fileName != null && fileName.length() > 0) {
                                            cacheFolder = new File(fileName);
                                            hasFile = cacheFolder.exists();
                                        }
                                    }
                                    if (hasFile) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(url, false);
                                    needUpdate = true;
                                } else {
                                    state = cacheItem.status;
                                    if (state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    hasFile = false;
                                    if (cacheEnabled && activity.cacheService != null) {
                                        fileName = cacheItem.path;
                                        if (fileName != null && fileName.length() > 0) {
                                            cacheFolder = new File(fileName);
                                            hasFile = cacheFolder.exists();
                                        }
                                    }
                                    if (hasFile) {
                                        this.activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
                return new Boolean(needUpdate);
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list redraws only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!this.isCancelled()) {
                if (result.booleanValue()) {
                    if(this.activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = this.activity.recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Toggles the current-time label on each tick; started when playback pauses on this playlist
     * and stopped by resetBlink, which also leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        public final void run() {
            if (Audio528524.this.currentTimeView != null) {
                if (Audio528524.this.blinkVisible) {
                    Audio528524.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio528524.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio528524.this.blinkVisible = !Audio528524.this.blinkVisible;
            }
        }
    });

    /**
     * Does nothing until currentTimeView has been looked up, since the label is what it restores.
     */
    private void resetBlink() {
        if (this.blinker != null) {
            if (this.currentTimeView != null) {
                this.blinker.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Receives SetRingtoneService results for the two actions registered in onStart; neither
     * branch acts on them.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.privator.ali_bnmhmd.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's broadcasts: a loaded or expanded playlist replaces the activity's, a
     * failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context innerContext, Intent innerIntent) {
            String action = innerIntent.getAction();
            boolean syncService;
            if ("com.privator.ali_bnmhmd.Audio528524.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // syncService must be computed before the playlist field is replaced a few lines
                // below, because it compares the service's playlist with the old one. It is also
                // true when the service has no playlist at all, so the fresh list is handed over
                // in that case too.
                syncService = Audio528524.this.audioService != null
                        && (Audio528524.this.audioService.getPlaylist() == null
                        || Audio528524.this.audioService.getPlaylist()
                        .sameAs(Audio528524.this.playlist));
                // The stored modes are read before the playlist is replaced and applied to the new
                // one, so the modes in preferences override those in the file.
                RepeatMode repeatMode = Audio528524.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio528524.this
                        .getShuffleMode();
                Playlist readPlaylist = Audio528524_PlaylistManager
                        .getCurrentPlaylist();
                if (readPlaylist != null) {
                    Audio528524.this.playlist = readPlaylist;
                    Audio528524.this.playlist.repeatMode = repeatMode;
                    Audio528524.this.playlist.shuffleMode = shuffleMode;
                    Audio528524.this.syncServicePlaylist(Audio528524.this.playlist);
                    Audio528524.this.updatePlaylistView();
                    Audio528524.this.updateShuffleIcon(Audio528524
                            .this.getShuffleMode());
                    Audio528524.this.updateRepeatIcon(Audio528524.this
                            .getRepeatMode());
                    // After loading, the list is saved back through the manager; unlike the
                    // expanded case, the player is redrawn and the blinker restarted when paused.
                    Audio528524.this.savePlaylist();
                    if (syncService) {
                        Audio528524.this.audioService.setPlaylist(Audio528524.this
                                .playlist);
                        Audio528524.this.audioService.startPosition = 0;
                    }
                    Audio528524.this.refreshPlayerUi();
                    if (Audio528524.this.audioService != null
                            && Audio528524.this.isPlayingOurPlaylist()) {
                        AudioService.PlaybackState state = Audio528524.this.audioService
                                .getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (Audio528524.this.blinker != null) {
                                Audio528524.this.blinker.start();
                            }
                        }
                    }
                }
            } else {
                // No usable saved file: the list is rebuilt.
                if ("com.privator.ali_bnmhmd.Audio528524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                    Audio528524.this.expandPlaylist();
                } else {
                    // Same adoption as PLAYLIST_LOADED without the save and redraw; the spinner
                    // stops even when no playlist was delivered.
                    if ("com.privator.ali_bnmhmd.Audio528524.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action)) {
                        syncService = Audio528524.this.audioService != null
                                && (Audio528524.this.audioService.getPlaylist() == null
                                || Audio528524.this.audioService.getPlaylist()
                                .sameAs(Audio528524.this.playlist));
                        RepeatMode repeatMode = Audio528524.this
                                .getRepeatMode();
                        ShuffleMode shuffleMode = Audio528524.this
                                .getShuffleMode();
                        Playlist readPlaylist = Audio528524_PlaylistManager
                                .getCurrentPlaylist();
                        if (readPlaylist != null) {
                            Audio528524.this.playlist = readPlaylist;
                            Audio528524.this.playlist.repeatMode = repeatMode;
                            Audio528524.this.playlist.shuffleMode = shuffleMode;
                            Audio528524.this.syncServicePlaylist(Audio528524.this.playlist);
                            Audio528524.this.updatePlaylistView();
                            Audio528524.this.updateShuffleIcon(Audio528524
                                    .this.getShuffleMode());
                            Audio528524.this.updateRepeatIcon(Audio528524.this
                                    .getRepeatMode());
                            if (syncService) {
                                Audio528524.this.audioService.setPlaylist(Audio528524.this
                                        .playlist);
                                Audio528524.this.audioService.startPosition = 0;
                            }
                        }
                        Audio528524.this.stopRefreshProgress();
                    } else {
                        if ("com.privator.ali_bnmhmd.Audio528524.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                .equals(action)) {
                        } else if ("com.privator.ali_bnmhmd.Audio528524.PlaylistManager.broadcast.ERROR"
                                .equals(action)) {
                            String stateString = innerIntent
                                    .getStringExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.STATUS");
                            // PlaylistStatus.valueOf throws for an unknown name. Only
                            // ERROR_EXPANDING has an effect: it stops the spinner.
                            if (stateString != null) {
                                PlaylistStatus state = PlaylistStatus
                                        .valueOf(stateString);
                                switch (state) {
                                    case ERROR_EXPANDING:
                                        Audio528524.this.stopRefreshProgress();
                                        break;
                                    case ERROR_LOADING:
                                        break;
                                    case ERROR_SAVING:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {


        }
    }

    /**
     * Updates the controls from AudioService broadcasts. Every broadcast is ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingOurPlaylist = Audio528524.this.isPlayingOurPlaylist();

            if (!isPlayingOurPlaylist) {
                return;
            }
            if ("com.privator.ali_bnmhmd.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.privator.ali_bnmhmd.extra.STATE");
                intent.getIntExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the STATE extra is absent.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateString);

                switch (state) {
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        Audio528524.this.setPlayButtonState(false);
                        if (Audio528524.this.blinker != null) {
                            Audio528524.this.blinker.start();
                        }
                        break;
                    case Playing:
                        Audio528524.this.refreshPlayerUi();
                        Audio528524.this.setPlayButtonState(true);
                        Audio528524.this.resetBlink();
                        break;
                    // Stopped resets the bar, time and buttons, and blanks the title unless it
                    // already shows no_track; e.g. "Song" becomes "", while the no_track text
                    // stays.
                    case Stopped:
                        if (Audio528524.this.seekBar == null) {
                            Audio528524.this.seekBar = (SeekBar) Audio528524.this
                                    .findViewById(R.id.seekbar);
                        }
                        if (Audio528524.this.seekBar != null) {
                            Audio528524.this.seekBar.setProgress(0);
                        }
                        Audio528524.this.setCurrentTime("0:00");
                        Audio528524.this.setPlayButtonState(false);
                        Audio528524.this.resetBlink();
                        if (Audio528524.this.statusText != null
                                && !Audio528524.this.statusText
                                .equals(Audio528524.this.getString(R.string.no_track)
                                )
                                ) {
                            Audio528524.this.setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and the new title, with position
                    // and time at zero.
                    case Preparing:
                        if (Audio528524.this.audioService != null) {
                            Audio528524.this.setTrackTitle(Audio528524.this.audioService
                                    .getTitle()
                            );
                        }
                        Audio528524.this.setPlayButtonState(true);
                        Audio528524.this.resetBlink();
                        if (Audio528524.this.seekBar != null) {
                            Audio528524.this.seekBar.setProgress(0);
                        }
                        Audio528524.this.setCurrentTime("0:00");
                        break;
                }
                // Every state change redraws the list.
                RecyclerView.Adapter adapter = Audio528524.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.privator.ali_bnmhmd.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Progress comes from the SEEK_POSITION extra, 0 if absent; the seek bar must
                // already have been looked up.
                if (Audio528524.this.seekBar != null) {
                    int position = intent.getIntExtra("com.privator.ali_bnmhmd.extra.SEEK_POSITION", 0);
                    Audio528524.this.seekBar.setProgress(position);
                    Audio528524.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.privator.ali_bnmhmd.broadcast.TRACK_CHANGED"
                    .equals(action)) {

            } else if ("com.privator.ali_bnmhmd.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // An empty or missing text shows no_track. A real text is replaced by "" when the
                // service is stopped and the label shows something other than no_track.
                String text = intent.getStringExtra("com.privator.ali_bnmhmd.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if ((Audio528524.this.audioService != null)
                            && (Audio528524.this.audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((Audio528524.this.statusText != null) && (!Audio528524.this
                                .statusText.equals(Audio528524.this.getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                } else {
                    text = Audio528524.this.getString(R.string.no_track);
                }
                Audio528524.this.setTrackTitle(text);

            } else if ("com.privator.ali_bnmhmd.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message changes nothing.
                String text = intent
                        .getStringExtra("com.privator.ali_bnmhmd.extra.ERROR_MESSAGE");
                if (text != null) {
                    Audio528524.this.setTrackTitle(text);
                }
            }
        }
    }
}
