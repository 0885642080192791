/*
 * Shows a list of audio tracks with a control bar (play and pause, previous and next, seek bar,
 * times, title, shuffle and repeat indicators) that mirrors a bound AudioService, and turns user
 * actions into intents started on that service. The playlist is either built straight from
 * resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Audio528515_PlaylistManager, which answers through local broadcasts that replace the playlist
 * and hand it to the service. onStart binds the audio and cache services and registers three
 * receivers, and onStop undoes all of it. Most screen refreshes are driven by the service
 * connection callbacks and the broadcasts. Context menu entries set a track as ringtone,
 * notification or alarm sound after a write-settings check and a storage permission, share a text
 * about the track, or fetch track details through a progress dialog followed by an info dialog.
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

public class Audio528515 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
    /**
     * eventName() builds its result from this: "Audio" lowercased plus "_event" gives
     * "audio_event".
     */
    private static final String ACTIVITY_NAME = "Audio";
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the fixed name "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Set by onToolbarSwatchReady whenever it receives a colour other than -1, and painted as the
     * background of the music controls layout.
     */
    private int toolbarColor;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Decides where the playlist comes from: true routes loading, expanding and saving through
     * Audio528515_PlaylistManager, false builds the playlist at once from resource arrays. It is
     * kept across recreation under "PlaylistIsExpandable", and onRestart and onStop act on it.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    /**
     * Track index from the launch intent extra "AutoPlayTrack"; -1 means no auto-play. It is
     * consumed and reset to -1 by whichever of onServiceConnected or refreshPlaylistAdapter first
     * has both a playlist and a bound service.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once the service and playlist are both present; onCreate sets
     * it to false, and the two auto-play paths clear it after use.
     */
    private boolean pendingAutoPlay;
    private boolean retainingConfig;
    /**
     * Remembers a refresh spinner that was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner when it finds the item, and the flag is kept across
     * recreation under "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item stays in the options menu; set to true whenever the playlist
     * is expandable, and kept across recreation.
     */
    private boolean needRefreshAction;
    private CacheHelper cacheHelper;
    /**
     * Holds the result of bindService in onStart, so a failed bind leaves it false and the next
     * onStart tries again; onServiceConnected also sets it to true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Created each time the cache service connects and cancelled in onStop; it runs against this
     * activity's playlist and both services.
     */
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle. Saved as "StatusText", and compared with the no_track
     * string to decide whether an incoming title may replace the current one.
     */
    private String statusText;
    /**
     * Starts at -1 and is filled once in onCreate from AppLabels.getThemeIndex; it is passed to
     * AppLabels.getAppLabel when share text falls back to the app name.
     */
    int ringtoneAccent = -1;
    /**
     * These three values serve both as permission request codes and as the pending request type;
     * they map to setRingtone types 1, 2 and 4 in that order, so alarm is 3 here but 4 there.
     */
    private static final int PERMISSION_REQUEST_RINGTONE_TYPE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_TYPE = 2;
    private static final int PERMISSION_REQUEST_ALARM_TYPE = 3;
    /**
     * pendingPermissionType holds the request type (1 to 3) and pendingPermissionTrack the track
     * index while a permission answer is outstanding. -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index paired with pendingPermissionType; both are set at the start of each request and
     * reset to -1 when it ends.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * with the storage permission step.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so quick taps on shuffle or repeat
     * replace the text of one toast instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Both tints start with the same value and are replaced by applyToolbarColors, which takes
     * them from the toolbar theme or from an override colour. Active is used for "on" indicators
     * and the main controls, inactive for "off" indicators.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * audioBound becomes true in the connection callback. audioBindPending is set as soon as
     * bindService is called, so a second onStart before the callback does not bind again; onStop
     * unbinds when either flag is set and clears both.
     */
    private boolean audioBound = false;
    private boolean audioBindPending = false;
    /**
     * Feature switches that decide which context menu entries are added and which selections are
     * acted on; all start true and are not changed by the code shown.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the time-label blink: true means the next tick makes the label visible, false means
     * it hides it.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, and used to move dialog work from metadata
     * callbacks onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; stays -1 when no default display is returned.
     */
    private int displayRotation = -1;
    private AudioService audioService;
    /**
     * Reconciles this activity's playlist with the one the audio service holds as soon as the
     * binding completes, then runs any auto-play that had been waiting for the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; get() can return null, which is why
            // every use below checks audioService.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            audioBound = true;
            // Runs before the playlist reconciliation below, so the seek bar and buttons first
            // reflect whatever the service is already doing.
            refreshControls();
            // A service paused on this same playlist starts the blinking of the current-time label
            // straight away, as the Paused broadcast would.
            if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            // Three outcomes. An empty or missing service playlist receives this activity's
            // playlist. A playlist that sameAs reports equal is adopted from the service, so
            // activity, adapter and service work on one instance with one current index. Any other
            // playlist is left untouched in the service.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                } else if (playlist.sameAs(pl)) {
                    playlist = pl;
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }
                // Auto-play runs after the reconciliation so playTrackAt hands the settled
                // playlist to the service. A stored index wins over pendingAutoPlay, and both are
                // cleared so a later reconnect does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators are drawn from the stored preferences, not from the service, since
            // getShuffleMode and getRepeatMode read the preferences file first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy sets it to
        // null.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };
    /**
     * On connection the cache service is pointed at its current file and given the
     * activity-specific file name, and then a new CacheSyncTask checks every playlist item against
     * it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called on each connection, so each bind starts a fresh sync task; onStop cancels the
        // previous one before unbinding.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // Both calls come before the task starts, so the sync works against the data as it
            // stands after mergeAndDelete has run.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio528515_cache.dat");
            // The owner field is filled in before execute; the task itself reads the activity's
            // fields through the outer instance.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio528515.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheHelper is forgotten together with the binding.
            cacheHelper = null;
        }
    };
    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Each run flips blinkOn once, so two runs give one full hidden-then-shown cycle. Nothing
        // happens while timeCurrentView has not yet been looked up.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Flipped only when the label exists, so the phase does not advance while there is
                // no view.
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service position about once per second. It posts itself again only while the
     * service reports isPlaying, so a pause or stop ends the loop. A null seekBar (onStop clears
     * it) also ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    // -1 means the service has no position; the label then shows "0:00".
                    // Otherwise, for example, a position of 65000 is shown as progress 65000 and
                    // the text TimeFormatter.format(65000).
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling goes through seekBar.postDelayed, so the next tick runs on the
                    // UI thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Wires the control bar, restores dialog and title state from the bundle, picks the playlist
     * source, then loads ads and colours the toolbar controls. Each step depends on the views set
     * up before it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.privator.ali_bnmhmd.R.string.Audio528515_activity_title);
        // The control bar comes from a ViewStub; when the layout has no stub, the buttons below
        // are looked up in whatever layout is present, and each lookup may give null.
        final ViewStub controls = (ViewStub)findViewById(com.privator.ali_bnmhmd.R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(com.privator.ali_bnmhmd.R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id it declares instead of taking
            // a new one from the stub.
            controls.setInflatedId(-1);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because setPlayButtonState toggles them often; the
        // other buttons stay local and only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.privator.ali_bnmhmd.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.privator.ali_bnmhmd.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Every control shares this activity as its click listener, and onClick tells them apart
        // by view id.
        final ImageButton prevButton = (ImageButton)findViewById(com.privator.ali_bnmhmd.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(com.privator.ali_bnmhmd.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)findViewById(com.privator.ali_bnmhmd.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)findViewById(com.privator.ali_bnmhmd.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler is used without a null check here and in many other methods, so the layout
        // must contain it.
        recycler = (RecyclerView)findViewById(com.privator.ali_bnmhmd.R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // Filled only while still -1, so the first value read in this instance is kept.
        if (ringtoneAccent == -1) {
            ringtoneAccent = AppLabels.getThemeIndex(this);
        }
        // Becomes true when the info dialog was open or a track info fetch was under way; it
        // forces a playlist load with age 0 below instead of the one-day limit.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // lastHtml comes back under the key "LastBad7Html", the same key onSaveInstanceState
            // writes.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem means the progress dialog was fetching track info, so this
            // counts as restoring track info even if no info dialog was showing.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        // Launch extras are read only on first creation, so recreating the activity after rotation
        // does not trigger the auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // pendingAutoPlay starts false here, so only a stored autoPlayTrack can start playback
        // from this path.
        pendingAutoPlay = false;
        // While the manager is already loading or expanding, no new load is started; the answer
        // arrives later as a broadcast. Expandability is computed only on first creation, since
        // otherwise it was restored from the bundle.
        if (Audio528515_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.privator.ali_bnmhmd.R.array.Audio528515_track_types, com.privator.ali_bnmhmd.R.array.Audio528515_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio528515_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
        } else {
            // Nothing is busy: an expandable playlist is requested from the manager, while a plain
            // one is built from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, com.privator.ali_bnmhmd.R.array.Audio528515_track_types, com.privator.ali_bnmhmd.R.array.Audio528515_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // A normal start accepts a stored playlist up to 24 * 60 * 60 * 1000 = 86,400,000
                // ms old (one day); when track info is showing or being restored, 0 is passed
                // instead.
                if (!showingTrackInfo && !restoringTrackInfo){
                    maxAge = 24 * 60 * 60 * 1000;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same key string appears in expandPlaylist, so both builders label the
                // playlist alike; a change to one should be made to the other.
                builder.playlistKey = "Audio528515/playlist_969015_841869_528515";
                final Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this, com.privator.ali_bnmhmd.R.array.Audio528515_track_files, com.privator.ali_bnmhmd.R.array.Audio528515_track_titles, com.privator.ali_bnmhmd.R.array.Audio528515_track_descriptions, com.privator.ali_bnmhmd.R.array.Audio528515_track_types);
                resourceBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playerClassName = this.getClass().getName();
                // refreshPlaylistAdapter attaches the adapter and scrolls to the saved index; the
                // service is normally not bound yet during onCreate, so auto-play waits for
                // onServiceConnected.
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout)findViewById(com.privator.ali_bnmhmd.R.id.contentAdLayout));
        // The rotation is recorded once here; nothing else in this activity reads the window
        // manager.
        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no override colour, so the tints come from the toolbar theme.
        applyToolbarColors(-1);
    }
    /**
     * Works out activeTint and inactiveTint and applies them to the control bar. With -1,
     * activeTint comes from the toolbar theme's style colour and stays unchanged when the theme
     * attribute resolves to 0; any other value is used as activeTint directly.
     */
    private void applyToolbarColors(final int overrideToolbarColor) {
        if (overrideToolbarColor == -1) {
            final int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                final int colorPrimary = ThemeUtils.resolveThemeStyle(this, theme);
                activeTint = ThemeUtils.readStyleColor(colorPrimary);
            }
        }
        else {
            activeTint = overrideToolbarColor;
        }
        // inactiveTint starts equal to activeTint and is then read from the same style, with
        // activeTint passed as the second argument of readStyleColor.
        inactiveTint = activeTint;
        final int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            final int colorPrimary = ThemeUtils.resolveThemeStyle(this, theme);
            inactiveTint = ThemeUtils.readStyleColor(colorPrimary, activeTint);
        }
        // Play, pause, prev, next, the title and both time labels take activeTint; shuffle and
        // repeat take inactiveTint until updateShuffleIndicator and updateRepeatIndicator recolour
        // them by mode.
        final ImageView play = (ImageView)findViewById(com.privator.ali_bnmhmd.R.id.play);
        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)findViewById(com.privator.ali_bnmhmd.R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView)findViewById(com.privator.ali_bnmhmd.R.id.track_title);
        if (title != null) {
            title.setTextColor(activeTint);
        }
        final TextView currentTime = (TextView)findViewById(com.privator.ali_bnmhmd.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeTint);
        }
        final ImageView prev = (ImageView)findViewById(com.privator.ali_bnmhmd.R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)findViewById(com.privator.ali_bnmhmd.R.id.next);
        if (next != null) {
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView)findViewById(com.privator.ali_bnmhmd.R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView)findViewById(com.privator.ali_bnmhmd.R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView time_Total = (TextView)findViewById(com.privator.ali_bnmhmd.R.id.time_total);
        if (time_Total != null) {
            time_Total.setTextColor(activeTint);
        }
    }

    /**
     * Called with the toolbar colour once the base activity has it. The control bar background
     * changes only for colours other than -1, but the tints are applied again in either case,
     * passing the override through.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int overrideToolbarColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout controls = (LinearLayout)findViewById(com.privator.ali_bnmhmd.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(overrideToolbarColor);
    }

    @Override
    protected void setContentView() {
        setContentView(com.privator.ali_bnmhmd.R.layout.audio_main);
    }
    /**
     * The parent checker decides, with the name "material", whether a parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.privator.ali_bnmhmd.R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.privator.ali_bnmhmd.R.string.Audio528515_activity_title);
    }

    /**
     * The returned name is built on each call from ACTIVITY_NAME.
     */
    private static String eventName() {
        return ACTIVITY_NAME.toLowerCase() + "_event";
    }

    /**
     * Binds the audio service with its START action and player type 0, binds the cache service,
     * and registers three local receivers. Null checks keep a second onStart without onStop from
     * registering twice, and refreshControls draws an idle bar until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Either flag means a binding exists or is on its way.
        if (!audioBound && !audioBindPending) {
            audioBindPending = true;
            final Intent startIntent = new Intent("com.privator.ali_bnmhmd.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns false when it cannot bind, so a failed bind is retried on the next
        // onStart.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // The filter lists exactly the five actions that AudioServiceReceiver distinguishes.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.privator.ali_bnmhmd.broadcast.STATE_CHANGED");
            filter.addAction("com.privator.ali_bnmhmd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.privator.ali_bnmhmd.broadcast.POSITION_CHANGED");
            filter.addAction("com.privator.ali_bnmhmd.broadcast.TRACK_CHANGED");
            filter.addAction("com.privator.ali_bnmhmd.broadcast.ERROR");
            // Each filter also carries the DEFAULT category, and the three filters match the
            // actions the matching receivers test for.
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.privator.ali_bnmhmd.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.privator.ali_bnmhmd.Audio528515.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.privator.ali_bnmhmd.Audio528515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privator.ali_bnmhmd.Audio528515.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privator.ali_bnmhmd.Audio528515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privator.ali_bnmhmd.Audio528515.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the connection callback runs, audioService may be null or from an earlier
        // binding, so this usually shows the disabled "no track" state.
        refreshControls();
    }
    /**
     * Only for expandable playlists: on returning from stopped, an EXPANDED status from the
     * manager triggers a fresh expand, and a SAVED status reloads the saved file with a one-day
     * age limit. Ads are resumed in the same branch.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            final PlaylistStatus status = Audio528515_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
     * The scroll position and playback state are written on every pause, so they are current
     * before onStop or process death.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)findViewById(com.privator.ali_bnmhmd.R.id.contentAdLayout));
    }
    /**
     * Releases everything onStart took: saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds both services, unregisters the
     * receivers and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio528515_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled with interruption before the cache service is unbound, since the task calls
        // into that service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding is done even when only a bind was pending, because bindService was already
        // called with this connection.
        if (audioBound || audioBindPending) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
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
        // Clearing these makes the next refreshControls look the views up again and rewrite the
        // title from the service; progressUpdater also stops rescheduling once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAnimation();
    }
    /**
     * Stops work that could call back into a destroyed activity: the metadata task is cancelled,
     * and the pending item and service reference are dropped. The blink timer is stopped before
     * super runs.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        super.onDestroy();
    }
    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Writes the keys onCreate reads back. The info dialog's scroll offset is taken from the live
     * view only while the dialog is showing; otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(final Bundle icicle) {
        super.onSaveInstanceState(icicle);
        if (pendingItem != null) {
            icicle.putParcelable("GettingTrackInfo", pendingItem);
        }
        icicle.putString("LastBad7Html", lastHtml);
        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // trackInfoView exists only after dialog 2 has been created once.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(com.privator.ali_bnmhmd.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);
        icicle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        icicle.putBoolean("NeedRefreshAction", needRefreshAction);
        icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        icicle.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Builds a playlist with the same key and current modes but no tracks, hands it to the manager
     * as the current playlist, and then starts the EXPAND action with the four resource ids and
     * the file name. The manager is asked to save after expanding, and the spinner shown here is
     * hidden on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.privator.ali_bnmhmd.Audio528515.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio528515_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = "Audio528515/playlist_969015_841869_528515";
        builder.autoMode = Playlist.AutoMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.playerClassName = this.getClass().getName();
        // The playlist must be handed to the manager before startService, since it is what the
        // manager reads as current.
        Audio528515_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILES_RES_ID", com.privator.ali_bnmhmd.R.array.Audio528515_track_files);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.TITLES_RES_ID", com.privator.ali_bnmhmd.R.array.Audio528515_track_titles);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.privator.ali_bnmhmd.R.array.Audio528515_track_descriptions);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.privator.ali_bnmhmd.R.array.Audio528515_track_types);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", "Audio528515_playlist.json");
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAnimation();
    }
    /**
     * Creates the adapter on first use, or gives it the new playlist later, and scrolls to the
     * "listIndex" saved by savePlaybackState (0 when absent). Then, if the service is bound, it
     * runs a waiting auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recycler == null) {
            return;
        }
        // The activity passes itself three times, as context, click listener and context menu
        // listener.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.privator.ali_bnmhmd.R.layout.audio_list_row_audio528515));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // This reads the activity's own preferences file, not the named file used for shuffle and
        // repeat.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // a paused session on the same list is not interrupted. For example, autoPlayTrack 3 with
        // the service paused on this playlist plays nothing, and the index is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay) {
                final boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }

    }
    /**
     * Negative indexes from the adapter are ignored; any other index is played.
     */
    @Override
    public final void onTrackSelected(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        eventName();
        this.getActivityTitleForAnalytics();
    }
    /**
     * Marks the track as current, fetches it through the adapter, and plays it only when both the
     * item and the service exist. The playlist is handed over with start position 0 and no resume,
     * then the play action goes out with TRACK_INDEX.
     */
    private void playTrackAt(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The lookup goes through the adapter, so an index the adapter cannot resolve results in
        // no playback even though the playlist index was already changed.
        final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // When the binding was lost, the same play intent is used to bind again; otherwise the
            // controls are redrawn at once. trackTitleView was cleared just before, so the title
            // is rewritten from the service.
            if (!audioBound) {
                audioBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * The modes live in a named preferences file, separate from the activity's own getPreferences
     * file that holds listIndex.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.privator.ali_bnmhmd.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Applies the mode to the service, the activity playlist and the indicator, and stores it
     * under "REPEAT_MODE" with a synchronous commit. A null or empty toast text shows nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // The stored name is what getRepeatMode reads back, so the mode survives restarts even
        // without a playlist.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    /**
     * Sets the shuffle mode on the activity playlist and shuffles it when switching to SHUFFLE,
     * then redraws the list. It repeats the change on the service's playlist, saves it under
     * "PLAYLIST_MODE", and shows the toast text when it is not empty.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (recycler.getAdapter() != null) recycler.getAdapter().notifyDataSetChanged();
        }
        // The service's playlist is shuffled only when it is a different instance, so a playlist
        // shared with the service is not shuffled twice.
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.isSameInstance(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    /**
     * Reads "REPEAT_MODE" with OFF as the default. valueOf returns a constant or throws on an
     * unknown name, so the fallback chain below runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        // Fallback order: activity playlist, then service, then OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same scheme as getRepeatMode with "PLAYLIST_MODE" and SEQUENTIAL as the default; an unknown
     * stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Writes three values to the activity preferences: the list scroll index, the playlist
     * playback state name and its current track.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, for example with an empty list, and is
            // stored as 0 so the later scrollToPosition gets a valid start.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Inflates the options menu, shows share as an action with its icon or removes it, and keeps
     * the refresh item only when needRefreshAction is set. A spinner that was asked for early is
     * started once the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean handled = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.privator.ali_bnmhmd.R.menu.audio_list_options_menu, menu);
        // shareItem is tested for null twice and both branches set the same show-as-action flag;
        // only the icon is set in the inner one.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(com.privator.ali_bnmhmd.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.privator.ali_bnmhmd.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.privator.ali_bnmhmd.R.id.share);
        }
        // refreshMenuItem is captured here so showRefreshAnimation and hideRefreshAnimation can
        // swap its action view later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.privator.ali_bnmhmd.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.privator.ali_bnmhmd.R.id.refresh);
        }
        // The three-argument base method gets the inflater and menu and has the final word on the
        // return value.
        handled = super.onCreateOptionsMenu(inflater, menu, true);
        return handled;
    }
    /**
     * Checks the submenu entries that match the current shuffle and repeat modes as read from
     * preferences. Repeat starts from the "off" entry and switches to "all" or "single" for
     * ALL_TRACKS and ONE_TRACK.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleMenu = menu.findItem(com.privator.ali_bnmhmd.R.id.shuffle_mode);
        if (shuffleMenu != null) {
            final SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL marks the "on" entry.
                final int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? com.privator.ali_bnmhmd.R.id.shuffle_mode_off : com.privator.ali_bnmhmd.R.id.shuffle_mode_on;
                final MenuItem shuffleItem = subMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenu = menu.findItem(com.privator.ali_bnmhmd.R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = com.privator.ali_bnmhmd.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        repeatItemId = com.privator.ali_bnmhmd.R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatItemId = com.privator.ali_bnmhmd.R.id.repeat_mode_single;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Handles the activity's own menu ids; anything left unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry shows the no_current_track toast without looking at the service or
            // playlist.
            case com.privator.ali_bnmhmd.R.id.goto_current_track: {
                android.widget.Toast.makeText(this, com.privator.ali_bnmhmd.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved before expanding, so the reloaded list can scroll back
            // to it.
            case com.privator.ali_bnmhmd.R.id.refresh: {
                savePlaybackState();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Share text comes from the service's current track when it has one; otherwise from
            // the playlist's current item through describeItem; otherwise the listening_to string
            // with the app label. For example, title "Song" and URI u give the listening_to text
            // for "Song", a space, then u.
            case com.privator.ali_bnmhmd.R.id.share: {
                String details = "";
                // A title equal to the no_track string is left out, so only a real title reaches
                // listening_to; the URI is still appended when present.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0) {
                        String noTrack = getString(com.privator.ali_bnmhmd.R.string.no_track);
                        if (!title.equals(noTrack)) {
                            details = getString(com.privator.ali_bnmhmd.R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (details.length() > 0) {
                            details += " ";
                        }
                        details += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeItem already wraps a non-empty result in listening_to.
                    details = describeItem(playlist.getCurrentItem());
                }
                // An empty result from either branch falls back to the app label, so the share
                // intent always carries some text.
                if (details.length() == 0) {
                    String appName = AppLabels.getAppLabel(this, ringtoneAccent);
                    details = getString(com.privator.ali_bnmhmd.R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, details);
                startActivity(intent);
                handled = true;
                break;
            }
            // The stop action is sent only when a service reference exists; the item counts as
            // handled either way.
            case com.privator.ali_bnmhmd.R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Shuffle choices leave handled false, so the superclass also receives these items.
            case com.privator.ali_bnmhmd.R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case com.privator.ali_bnmhmd.R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat choices take effect only with a playlist loaded; without one, handled
            // stays false and the item goes to the superclass.
            case com.privator.ali_bnmhmd.R.id.repeat_mode_off: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case com.privator.ali_bnmhmd.R.id.repeat_mode_single: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case com.privator.ali_bnmhmd.R.id.repeat_mode_all: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            default:
                break;
        }
        // Items this switch did not handle go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }
    /**
     * True only when both exist and the service's playlist matches this one by sameAs; most UI
     * reactions to the service are gated on it.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }
    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id is the list position, which is how onContextItemSelected gets the track
     * back.
     */
    @Override
    public final void buildContextMenu(final ContextMenu menu, final int position) {
        // Positions outside the playlist add no entries at all; a null item only changes the
        // header and drops the track info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.privator.ali_bnmhmd.R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(com.privator.ali_bnmhmd.R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well, since a device without a phone cannot
            // use one.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, com.privator.ali_bnmhmd.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, com.privator.ali_bnmhmd.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, com.privator.ali_bnmhmd.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, com.privator.ali_bnmhmd.R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Reads the track position from the item id and the action from the group id; -1 ids and
     * unknown groups go to the superclass. Every recognised group returns true even when its
     * switch or a precondition stops the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // buildContextMenu put the position in the item id, so any id other than -1 is taken as a
        // playlist position.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = false;
        // Groups 11 to 19 act on the cache and player for a position: download and play, download,
        // cancel, play, pause, stop, rewind and delete the cached file.
        switch (item.getGroupId()) {
            case 1: {
                handled = true;
                if (!ringtoneEnabled) {
                    break;
                }
                // Sound changes take two steps: the write-settings permission first, through a
                // system screen, then the storage permission. When settings can already be
                // written, the first step is skipped.
                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_REQUEST_RINGTONE_TYPE, position);
                    break;
                }
                requestSettingsPermission(PERMISSION_REQUEST_RINGTONE_TYPE, position);
                break;
            }
            case 2: {
                handled = true;
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION_TYPE, position);
                    break;
                }
                requestSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_TYPE, position);
                break;
            }
            case 3: {
                handled = true;
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_REQUEST_ALARM_TYPE, position);
                    break;
                }
                requestSettingsPermission(PERMISSION_REQUEST_ALARM_TYPE, position);
                break;
            }
            // Share builds its text through describeItem, falls back to the app label, and starts
            // the send activity only when an intent was built; otherwise a toast says what was
            // missing.
            case 4: {
                handled = true;
                if (!shareEnabled) {
                    break;
                }
                Intent intent = null;
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String details = describeItem(audioItem);
                        if (details.length() == 0) {
                            String appName = AppLabels.getAppLabel(this, ringtoneAccent);
                            details = getString(com.privator.ali_bnmhmd.R.string.listening_to, appName);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, details);
                    }
                    else {
                        android.widget.Toast.makeText(this, com.privator.ali_bnmhmd.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    android.widget.Toast.makeText(this, com.privator.ali_bnmhmd.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent == null) {
                    break;
                }
                startActivity(intent);
                break;
            }
            // Downloads a remote, non-live track and plays it when done: the play intent is
            // wrapped in a PendingIntent that the cache service fires on completion.
            case 11: {
                handled = true;
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    // Local and live items are skipped silently.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        // The play and load PendingIntents each get their own request code, so
                        // they stay separate PendingIntents instead of matching the same one.
                        final int requestCode = RequestCodes.nextRequestCode();
                        final Playlist nowPlaying = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.privator.ali_bnmhmd.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
                        if (nowPlaying != null) {
                            playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYLIST_ID", nowPlaying.id);
                        }
                        playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYLIST_MANAGER_PREFIX", Audio528515_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.privator.ali_bnmhmd.extra.TITLE", title);
                        }
                        // A load intent for the saved playlist file rides along inside the play
                        // intent as its own PendingIntent.
                        final Intent playlistIntent = Audio528515_PlaylistManager.createLoadIntent(this, "Audio528515_playlist.json");
                        final PendingIntent pendingPlaylistIntent = PendingIntent.getService(this, RequestCodes.nextRequestCode(), playlistIntent, 0);
                        playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);
                        // The play intent is wrapped only now, after every extra has been added to
                        // it.
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, it is called directly; otherwise a
                            // DOWNLOAD intent carries the URI, the autoplay flag and the
                            // PendingIntent to the cache service.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent startIntent = new Intent("com.privator.ali_bnmhmd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(startIntent);
                            }
                            eventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            android.widget.Toast.makeText(this, com.privator.ali_bnmhmd.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                break;
            }
            // A plain download of a remote, non-live track with no autoplay, again direct when
            // bound or by intent otherwise.
            case 12: {
                handled = true;
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            final Intent startIntent = new Intent("com.privator.ali_bnmhmd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                    break;
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13: {
                handled = true;
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        break;
                    }
                    break;
                }
                break;
            }
            // Groups 14 and 15 both play the chosen position through playTrackAt.
            case 14: {
                handled = true;
                playTrackAt(position);
                eventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                handled = true;
                playTrackAt(position);
                eventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop (next group) act only when the position is the current track of the
            // playlist the service is playing.
            case 16: {
                handled = true;
                if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    break;
                }
                break;
            }
            case 17: {
                handled = true;
                if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                }
                break;
            }
            // Rewinds the track to 0 in the player when it is current, and resets its stored cache
            // progress; the list is redrawn when either happened.
            case 18: {
                handled = true;
                boolean needsRedraw = false;
                if (audioService != null && playlist != null) {
                    // Rewinds the track to the start, both in the player and in the cached position.
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        audioService.seekTo(0);
                        needsRedraw = true;
                    }
                    // The cached progress is reset even when the track is not the one playing.
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        needsRedraw = true;
                    }
                    if (needsRedraw) {
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                break;
            }
            // Deletes the cached file directly when the cache service is bound, or through a
            // DELETE intent otherwise.
            case 19: {
                handled = true;
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            break;
                        } else {
                            final Intent startIntent = new Intent("com.privator.ali_bnmhmd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", audioItem.uri);
                            startService(startIntent);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            // Stores the item and shows dialog 3; onPrepareDialog for that id starts the actual
            // metadata fetch from pendingItem.
            case 6: {
                handled = true;
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                        break;
                    }
                    break;
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return handled;
    }
    /**
     * Records the pending type and track, then either asks for storage permission, with a
     * rationale dialog when Android says one is due, or acts at once when it is already granted.
     */
    private void requestStoragePermission(final int ringtoneType, final int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;
        // When granted, the ringtone is set synchronously and the pending state is cleared;
        // otherwise the outcome arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog only asks; the system request is sent only after the positive
            // button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final String message = getString(com.privator.ali_bnmhmd.R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            // -1 is the positive button; the request code is the pending type, so
                            // onRequestPermissionsResult can switch on it.
                            case -1: {
                                ActivityCompat.requestPermissions(Audio528515.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
                                break;
                            }
                            // -2 is the negative button; cancelling and any other button also
                            // clear the pending request.
                            case -2: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            }
            else {
                // No rationale needed, so the system dialog is asked for directly with the type as
                // request code.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
            }
        }
        else {
            // Request types map to setRingtone types 1, 2 and 4. For example, an alarm request (3)
            // calls setRingtone(track, 4).
            switch (ringtoneType) {
                case PERMISSION_REQUEST_RINGTONE_TYPE: {
                    setRingtone(trackIndex, 1);
                    break;
                }
                case PERMISSION_REQUEST_NOTIFICATION_TYPE: {
                    setRingtone(trackIndex, 2);
                    break;
                }
                case PERMISSION_REQUEST_ALARM_TYPE: {
                    setRingtone(trackIndex, 4);
                    break;
                }
                default:
                    break;
            }
            // Cleared after the direct path too, so nothing stays pending.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }
    /**
     * One listener serves both buttons and tells them apart by the which argument; back or
     * outside-touch cancels go to cancelListener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Handles the three storage requests by calling setRingtone with the remembered track; other
     * request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE_TYPE: {
                // An empty result array counts as denied. The track index comes from
                // pendingPermissionTrack, which was saved when the request began.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The same 1, 2, 4 mapping as in requestStoragePermission.
                    setRingtone(pendingPermissionTrack, 1);
                    break;
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_TYPE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 2);
                    break;
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_TYPE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every request code, granted or not.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }
    /**
     * Records the pending request and shows a dialog explaining that system settings access is
     * needed. The positive button opens the system screen with request code 50, and the flow
     * resumes in onActivityResult.
     */
    private void requestSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;
        final String message = getString(com.privator.ali_bnmhmd.R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case -1: {
                        // The action string is Settings.ACTION_MANAGE_WRITE_SETTINGS.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI names this app, so the settings screen opens on its own
                        // entry.
                        intent.setData(Uri.parse("package:com.privator.ali_bnmhmd"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    case -2: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }
    /**
     * From API 23 the user has to grant settings writing, checked with Settings.System.canWrite;
     * older versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * Called with the fetch result; clears the task and pending item at once, and posts the dialog
     * work to the handler's thread. There the progress dialog is removed, the info fields are
     * filled and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        // The handler field is final and set at construction, so this branch always posts.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Metadata is compared by reference with StreamMetadata.empty(); both null and
                    // that value lead to a title-only dialog.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String eol = System.getProperty("line.separator");
                        // A stream name goes below the title after two line separators, for
                        // example "Radio", a blank line, then "Mix".
                        if (metadata.getStreamName().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getStreamName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online value selects the online text; the listener, peak, max
                        // and bitrate lines follow, each after a line separator.
                        trackInfoShoutcast = getString(metadata.online != 0 ? com.privator.ali_bnmhmd.R.string.metadata_status_online : com.privator.ali_bnmhmd.R.string.metadata_status_offline);
                        trackInfoShoutcast = trackInfoShoutcast + eol + getString(com.privator.ali_bnmhmd.R.string.metadata_current_listeners, new Object[] { metadata.currentListeners, metadata.totalListeners });
                        trackInfoShoutcast = trackInfoShoutcast + eol + getString(com.privator.ali_bnmhmd.R.string.metadata_peak_listeners, new Object[] { metadata.peakListeners });
                        trackInfoShoutcast = trackInfoShoutcast + eol + getString(com.privator.ali_bnmhmd.R.string.metadata_max_listeners, new Object[] { metadata.maxListeners });
                        trackInfoShoutcast = trackInfoShoutcast + eol + getString(com.privator.ali_bnmhmd.R.string.metadata_bitrate, new Object[] { metadata.bitrate });
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }
    /**
     * True for a non-null URL that differs from lastHtml; onPrepareDialog uses it to decide
     * whether a live stream needs a fresh fetch.
     */
    private boolean isNewTrackInfo(final String url) {
        return url != null && !url.equals(lastHtml);
    }
    /**
     * Whether dialog 2 is open; kept across recreation, and cleared by its OK button or a cancel.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Text shown in dialog 2's sections. Each is filled by the metadata callbacks and restored
     * from the bundle, and an empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while dialog 3 is open, or null when no fetch is under
     * way.
     */
    AudioItem pendingItem;
    /**
     * Volatile, so a write from the stream task's error callback is visible to the UI thread that
     * reads it.
     */
    volatile String lastHtml;
    /**
     * The running metadata fetch; it is cancelled by dialog 3's cancel and in onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Managed dialogs: id 3 is an indeterminate progress dialog and id 2 is the track info dialog.
     * The activity calls this once per id until removeDialog, and onPrepareDialog before each
     * showing.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // request builds a new one.
            case 3: {
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(com.privator.ali_bnmhmd.R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Nothing is cleared when no task is set, and the dialog then stays managed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its text and scroll views.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(com.privator.ali_bnmhmd.R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.privator.ali_bnmhmd.R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                dialog = alertDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    /**
     * For id 2, fills the info dialog from the trackInfo fields; for id 3, starts the metadata
     * fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // An empty or null title shows the track_has_no_title text instead.
                final TextView title = (TextView)trackInfoView.findViewById(com.privator.ali_bnmhmd.R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    }
                    else {
                        title.setText(getString(com.privator.ali_bnmhmd.R.string.track_has_no_title));
                    }
                }
                // Each section has a heading, a divider line and a text; all three are shown or
                // hidden together depending on whether its value is empty.
                final View artistHeading = trackInfoView.findViewById(com.privator.ali_bnmhmd.R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(com.privator.ali_bnmhmd.R.id.artist_line);
                final TextView artist = (TextView)trackInfoView.findViewById(com.privator.ali_bnmhmd.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(com.privator.ali_bnmhmd.R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(com.privator.ali_bnmhmd.R.id.album_line);
                final TextView album = (TextView)trackInfoView.findViewById(com.privator.ali_bnmhmd.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(com.privator.ali_bnmhmd.R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(com.privator.ali_bnmhmd.R.id.year_line);
                final TextView year = (TextView)trackInfoView.findViewById(com.privator.ali_bnmhmd.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(com.privator.ali_bnmhmd.R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(com.privator.ali_bnmhmd.R.id.shoutcast_line);
                final TextView shoutcast = (TextView)trackInfoView.findViewById(com.privator.ali_bnmhmd.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(com.privator.ali_bnmhmd.R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(com.privator.ali_bnmhmd.R.id.description_line);
                final TextView description = (TextView)trackInfoView.findViewById(com.privator.ali_bnmhmd.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll offset is restored only when there is a description to show.
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(com.privator.ali_bnmhmd.R.id.scrollview);
                        if (scroller != null) {
                            // Posting waits until the view has been laid out, so scrollTo has a
                            // content height to scroll within.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams use StreamInfoTask for a URL not seen before and otherwise show the
            // dialog with empty metadata. Other tracks use AssetInfoTask for asset files or
            // IcecastInfoTask for everything else, all answering through callbacks.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A URL equal to lastHtml skips the download and goes straight to
                    // showTrackInfo with empty metadata.
                    if (isNewTrackInfo(item.uri)) {
                        pendingItem = item;
                        final StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onMetadata(final StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                            @Override
                            public void onError(final String html, final int statusCode) {
                                // Only these two error codes store the page; other errors leave
                                // lastHtml unchanged.
                                if (statusCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || statusCode == StreamInfoTask.ERROR_DOWNLOAD) {
                                    lastHtml = html;
                                }
                            }
                        };
                        final StreamInfoTask streamTask = new StreamInfoTask(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    // A null info gives empty artist, album and year, so those sections are
                    // hidden.
                    final MetadataCallback callback = new MetadataCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Asset paths are read relative to the playlist folder when one is set; for
                    // example folder "audio" and URI "a.mp3" open "audio/a.mp3".
                    if (item.hasAssetPath()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataTask = assetTask;
                        try {
                            String localUri = item.uri;
                            String audioPathRoot = this.playlist != null ? this.playlist.folder : null;
                            if (audioPathRoot != null && !"".equals(audioPathRoot)) {
                                localUri = audioPathRoot + "/" + localUri;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(localUri);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // This task is given the track URI, and its result goes through the same
                        // MetadataCallback.
                        final IcecastInfoTask remoteTask = new IcecastInfoTask(callback);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null) {
                // With no pending item, for example after a cancel has cleared it, the progress
                // dialog is removed and a long toast says the track info could not be had.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio528515.this, com.privator.ali_bnmhmd.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending, it
     * moves on to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                        break;
                    }
                    break;
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        final TelephonyManager tm = (TelephonyManager)getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Requires mounted external storage, a playlist and a valid index. It rejects live streams,
     * and rejects ringtones on a device without telephony, then hands the item, folder and type to
     * SetRingtoneService. Types are 1 ringtone, 2 notification and 4 alarm, and each failure shows
     * a toast naming the type.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        final String extState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state ends with
        // the no-storage toast.
        final boolean isWritable = "mounted".equals(extState);
        if (isWritable) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        android.widget.Toast.makeText(this, getString(com.privator.ali_bnmhmd.R.string.unable_to_set_live_stream, new Object[] { ringtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || ringtoneType != 1) {
                        // The result comes back later as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                    else {
                        android.widget.Toast.makeText(this, com.privator.ali_bnmhmd.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    android.widget.Toast.makeText(this, com.privator.ali_bnmhmd.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                android.widget.Toast.makeText(this, com.privator.ali_bnmhmd.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            android.widget.Toast.makeText(this, this.getString(com.privator.ali_bnmhmd.R.string.unable_to_set_no_external_storage, new Object[] { ringtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Only 1, 2 and 4 are valid; any other type throws IllegalArgumentException, so callers must
     * keep to the setRingtone types.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            case 1: {
                return this.getString(com.privator.ali_bnmhmd.R.string.ringtone);
            }
            case 2: {
                return this.getString(com.privator.ali_bnmhmd.R.string.notification_sound);
            }
            case 4: {
                return this.getString(com.privator.ali_bnmhmd.R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }
    /**
     * This builds the title with the details that are present, in brackets. Title "Intro", artist
     * "Ann" and album "Live" give "Intro (Ann, Live)", and title plus album alone give "Intro
     * (Live)". A web URI is appended after a space. Without a title the URI is used alone, and a
     * non-empty result goes through listening_to.
     */
    private String describeItem(final AudioItem audioItem) {
        String str = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                str = title;
            }
            else {
                final String localUri = audioItem.uri;
                if (localUri != null && localUri.length() > 0) {
                    str = audioItem.uri;
                }
            }
        }
        return str.length() > 0 ? this.getString(com.privator.ali_bnmhmd.R.string.listening_to, str) : str;
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Dispatches by view id. Play, pause and stop become service actions; prev and next go to the
     * service when it plays this playlist and otherwise just move the playlist's own cursor.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int identity = v.getId();
            // Play hands this playlist to the service from position 0 and plays its current index,
            // or index 0 when there is no playlist.
            if (identity == com.privator.ali_bnmhmd.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index is sent as it is, so the playlist's own notion of current
                    // decides which track plays.
                    final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    eventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (identity == com.privator.ali_bnmhmd.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (identity == com.privator.ali_bnmhmd.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (identity == com.privator.ali_bnmhmd.R.id.prev) {
                // With the service playing this playlist, the service chooses the previous track
                // itself.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, com.privator.ali_bnmhmd.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (identity == com.privator.ali_bnmhmd.R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, com.privator.ali_bnmhmd.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (identity == com.privator.ali_bnmhmd.R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.privator.ali_bnmhmd.R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.privator.ali_bnmhmd.R.string.audio_shuffle_is_off));
                }
            }
            else if (identity == com.privator.ali_bnmhmd.R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
                // mode.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.privator.ali_bnmhmd.R.string.repeat_is_off));
                        break;
                    }
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.privator.ali_bnmhmd.R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.privator.ali_bnmhmd.R.string.repeating_all_songs));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
    /**
     * When the refresh item exists, its action view becomes the progress layout; otherwise the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, com.privator.ali_bnmhmd.R.layout.action_refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Clears the remembered request as well, so a menu built later does not start a spinner.
     */
    private void hideRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar on each call. With the service playing this playlist, it shows
     * duration, position, times and title and attaches a seek listener. Otherwise it resets
     * everything to the idle "no track" state. Nothing happens when the layout has no seek bar.
     */
    private void refreshControls() {
        // A fresh lookup here puts back the reference that onStop cleared.
        seekBar = (SeekBar)findViewById(com.privator.ali_bnmhmd.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when the view was dropped,
                    // there is no status yet, or the status is the no_track text; an error message
                    // shown as title otherwise stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(com.privator.ali_bnmhmd.R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTimeText(TimeFormatter.format(length));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. Only user drags seek, and only while the
                // service is still on this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean upByUser) {
                        // Programmatic setProgress calls report upByUser false, so polling and
                        // broadcasts never send the player back to an old position.
                        if (upByUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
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
                setPlayButtonState(audioService.isPlaying());
            } else {
                // The idle state also stops the blink and redraws the list so no row looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonState(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.privator.ali_bnmhmd.R.string.no_track));
                stopPulse();
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts the LOAD action for the playlist file with the given age limit. The answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expand.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.privator.ali_bnmhmd.Audio528515.PlaylistManager.action.LOAD", null, this, Audio528515_PlaylistManager.class);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", "Audio528515_playlist.json");
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * The activity's playlist is made the manager's current one before SAVE starts, since that is
     * what the manager reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.privator.ali_bnmhmd.Audio528515.PlaylistManager.action.SAVE", null, this, Audio528515_PlaylistManager.class);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", "Audio528515_playlist.json");
        Audio528515_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    // Hands a freshly loaded playlist to the service, carrying over the track it is currently on.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a service or new playlist. When the service has a playlist,
        // Playlist.reset() runs first and the service's position and state may be carried into the
        // new list before it is handed over.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // The carry-over runs only when the service's playlist is not equalsPlaylist to
                // the old one; if it does not match the new one by sameAs either, the method
                // returns without handing anything over.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    if (!servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item still matches the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, the service plays an item that sits at index 2 in the new list:
                    // the new current index becomes 2.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied for any service playlist that got past the early
                // return.
                newPlaylist.playbackState = audioService.getState();
            }
            // The start position is reset to 0 whenever the new playlist is handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    /**
     * Exactly one of play and pause is visible; pause shows only when playback is on and the
     * service plays this playlist.
     */
    private void setPlayButtonState(final boolean isPlaying) {
        // The playlist check is repeated here, so callers that pass true still get the play button
        // for another playlist.
        boolean playing = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.privator.ali_bnmhmd.R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.privator.ali_bnmhmd.R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Shows the shuffle state by tint: SHUFFLE uses activeTint on the current image, and any other
     * mode resets the image and uses inactiveTint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton)findViewById(com.privator.ali_bnmhmd.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.privator.ali_bnmhmd.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.privator.ali_bnmhmd.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    /**
     * Shows the repeat state by image and tint: OFF is the repeat icon in inactiveTint, ONE_TRACK
     * is the repeat-one icon in activeTint, and ALL_TRACKS is the repeat icon finishing with
     * activeTint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatButton = (ImageView)findViewById(com.privator.ali_bnmhmd.R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(com.privator.ali_bnmhmd.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(com.privator.ali_bnmhmd.R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(com.privator.ali_bnmhmd.R.drawable.ic_repeat_black_24dp));
                    int accent = ThemeUtils.getThemeColor(this, com.privator.ali_bnmhmd.R.attr.colorPrimary);
                    repeatButton.setColorFilter(accent);
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(com.privator.ali_bnmhmd.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    /**
     * Null or empty text shows nothing; otherwise the single reused toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * These setters look the view up on first use and cache it; a missing view makes them do
     * nothing.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(com.privator.ali_bnmhmd.R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(com.privator.ali_bnmhmd.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    /**
     * statusText is recorded even when the view is missing, so later comparisons and the saved
     * state still see the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(com.privator.ali_bnmhmd.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Stops the blink and forces the label visible, since the last blink tick may have left it
     * hidden. Nothing happens before the label has been looked up.
     */
    private void stopPulse() {
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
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
    protected boolean isDetailActivity() {
        return false;
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.privator.ali_bnmhmd.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Reacts to the manager's answers. Loaded and expanded playlists replace this one and are
     * synced to the service and redrawn. A playlist that could not be loaded is expanded instead,
     * and errors hide the spinner only for failed expands.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Order matters: the playlist is replaced and given the stored modes, then synced with
            // the service, shown, saved again, and the controls and blink are refreshed.
            if ("com.privator.ali_bnmhmd.Audio528515.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, since it compares the service's
                // playlist with the old one.
                final boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Nothing changes when the manager has no current playlist.
                final Playlist pl = Audio528515_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // When the service had no playlist or had the old one, it is given the new one
                    // directly, after the sync above.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.privator.ali_bnmhmd.Audio528515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file falls back to an expand, which also shows the spinner.
                expandPlaylist();
            }
            else if ("com.privator.ali_bnmhmd.Audio528515.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but without saving or refreshing the controls, and the
                // spinner is hidden even when no playlist came back.
                final boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist pl = Audio528515_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAnimation();
            }
            else if ("com.privator.ali_bnmhmd.Audio528515.PlaylistManager.broadcast.ERROR".equals(action)) {
                // No status extra means nothing is done.
                final String statusString = intent.getStringExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name it does not know.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Saving and loading errors return without changing the screen.
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies the service's state, position, title and error broadcasts to the control bar.
     * Broadcasts are ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is dropped while the service plays another playlist, so its updates
            // never reach these controls.
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.privator.ali_bnmhmd.broadcast.STATE_CHANGED".equals(action)) {
                final String playerTypeState = intent.getStringExtra("com.privator.ali_bnmhmd.extra.STATE");
                intent.getIntExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws otherwise.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerTypeState);
                switch (state) {
                    // Preparing shows the service title and the pause button, stops the blink and
                    // resets the position to "0:00".
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        setPlayButtonState(true);
                        stopPulse();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing refreshes all controls, which restarts the position polling.
                    case Playing: {
                        refreshControls();
                        setPlayButtonState(true);
                        stopPulse();
                        break;
                    }
                    // Paused shows the play button and starts blinking the time label.
                    case Paused: {
                        setPlayButtonState(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                    // Stopped resets position and buttons; a title other than no_track is cleared
                    // to an empty string.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(com.privator.ali_bnmhmd.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayButtonState(false);
                        stopPulse();
                        // A title that is already the no_track text is kept.
                        if (statusText != null && !statusText.equals(getString(com.privator.ali_bnmhmd.R.string.no_track))) {
                            setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so rows show the new state.
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.privator.ali_bnmhmd.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is ignored while the seek bar reference is
                // cleared.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.privator.ali_bnmhmd.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.privator.ali_bnmhmd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While stopped, any other text blanks the title
                // unless it already shows no_track.
                String title = intent.getStringExtra("com.privator.ali_bnmhmd.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(com.privator.ali_bnmhmd.R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.privator.ali_bnmhmd.R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.privator.ali_bnmhmd.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                final String error = intent.getStringExtra("com.privator.ali_bnmhmd.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        Audio528515 owner;

        /**
         * Runs on a background thread and reads the activity's playlist and services directly. It
         * returns Boolean true when any cache entry was changed, and otherwise false.
         */
        @Override
        protected final Object doInBackground(final Object... params) {
            // Starts false and turns true on any change, so a run with no changes leaves the list
            // alone.
            Boolean changed = false;
            // The playlist is read once, so a replacement during the run is not picked up.
            final Playlist playlist = Audio528515.this.playlist;
            if (playlist != null && cacheService != null) {
                final boolean canUseCache = CacheSettings.canUseCachedFiles();
                final boolean autoDownload = CacheSettings.canStartDownloads();
                if (audioService != null) {
                    // With the service on another playlist, serviceItem is AudioItem.none(), so no
                    // item is treated as the one being played.
                    final boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (samePlaylist) {
                        serviceItem = audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.none();
                    }
                    final int count = playlist.size();
                    // Cancellation is checked before each item, so cancelling from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Marks the item the service is on; used both to stop stale PLAYING or
                            // STREAMING states and to set the live state below.
                            final boolean isServiceItem = audioItem.sameTrack(serviceItem);
                            // Only items with a cache entry get their file checked.
                            if (cacheService.hasItem(uri)) {
                                CacheItem item = cacheService.getItem(uri);
                                // A file counts as valid only when cached files may be used, the
                                // path is non-empty and the file exists. A downloaded item that
                                // fails this is marked not downloaded.
                                if (item.downloaded) {
                                    boolean validFile = true;
                                    if (!canUseCache || cacheService == null || (item.path == null || item.path.length() <= 0 || !new File(item.path).exists())) {
                                        validFile = false;
                                    }
                                    if (!validFile) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (item.status == CacheItem.CacheState.DOWNLOADED) {
                                    // DOWNLOADED status with the flag unset: a valid file sets the
                                    // flag, and otherwise the status is reset to NONE.
                                    boolean validFile = true;
                                    if (!canUseCache || cacheService == null || (item.path == null || item.path.length() <= 0 || !new File(item.path).exists())) {
                                        validFile = false;
                                    }
                                    if (validFile) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = item.status;
                                // Queued items restart their download only when downloads may
                                // start and the item is remote and not live.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.source.isLive()) {
                                        cacheService.download(audioItem.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state on any item the service is not
                                    // playing becomes STOPPED.
                                    if (!samePlaylist || !isServiceItem) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Runs even when the item has no cache entry. The service's item gets
                            // STREAMING or PLAYING while playing, PAUSED while paused, and no
                            // change when stopped.
                            if (samePlaylist && isServiceItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; playback states are left as
                    // they are.
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (cacheService.hasItem(uri)) {
                                final CacheItem item = cacheService.getItem(uri);
                                if (item.downloaded) {
                                    boolean validFile = true;
                                    if (!canUseCache || cacheService == null || (item.path == null || item.path.length() <= 0 || !new File(item.path).exists())) {
                                        validFile = false;
                                    }
                                    if (!validFile) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (item.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = true;
                                    if (!canUseCache || cacheService == null || (item.path == null || item.path.length() <= 0 || !new File(item.path).exists())) {
                                        validFile = false;
                                    }
                                    if (validFile) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Redraws the list only when the task was not cancelled, something changed and the
         * recycler still exists.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            if (!isCancelled() && (Boolean)result && recycler != null) {
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }


}
