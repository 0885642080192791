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
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener for PlaylistAdapter, which receives this instance three times when
 * refreshPlaylistAdapter first creates it.
 */
public class Audio528512 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio528512_activity_title); }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isDetailActivity() { return false; }

    private static boolean loggingEnabled = true;
    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
        /**
         * Each receiver field is null exactly while its receiver is unregistered: onStart
         * registers only when the field is null, and onStop unregisters it and sets it back to
         * null, so repeated starts do not register twice.
         */
        private AudioServiceReceiver audioServiceReceiver;
        private SetRingtoneReceiver setRingtoneReceiver;
        private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    private AudioService audioService;
    /**
     * serviceBinding turns true as soon as bindService is requested and serviceBound when the
     * connection arrives; onStop unbinds when either is set, so a bind still in flight is released
     * too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Receives the AudioService once bound, reconciles its playlist with the activity's, and
     * replays any autoplay request that arrived before the service was available.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is taken out of the ServiceBinder's serviceRef; each later use of
            // audioService in this class is null-checked.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            //update contents of buttons and title
            refreshPlaybackUi();

            //if the service is paused on this playlist, start the time blinker
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            //check if the service is already playing audio
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's instance, so both sides share one object; setPlaylistMode
                    // relies on this via isSameInstance to avoid shuffling the same list twice.
                    if (playlist.sameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resetting startPosition and resume-on-start keeps the next play request
                        // from resuming at an older offset.
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);

                        // The adapter is repointed at the shared instance so row highlighting
                        // follows the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    //we know we have a valid playlist, so tell the service about it
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                }

                //play if the activity was asked to start a track
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            //update the indicator buttons in case state changed behind activity's back
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference itself stays set until
            // onDestroy.
            serviceBound = false;
        }
    };
    private CacheHelper cacheHelper;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * When the cache service connects it is pointed at the shared cache file, the per-activity
     * cache file is merged into it and removed, and a CacheStateTask is started to bring item
     * cache states up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio528512_cache.dat");
            // A fresh task is created on each connection because an AsyncTask can execute once;
            // onStop cancels and drops it.
            cacheStateTask = new CacheStateTask();
            // The task must get its activity before execute, since doInBackground dereferences it
            // immediately.
            cacheStateTask.activity = Audio528512.this;
            cacheStateTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheHelper belongs to the lost connection and is dropped with it.
            cacheHelper = null;
        }
    };
    /**
     * The activity's current playlist; it may be built from resources in onCreate, replaced by the
     * instance the service holds, or replaced by the manager's loaded or expanded result.
     */
    private Playlist playlist;
    private boolean pendingAutoPlay;
    /**
     * Index of a track to start once the service is available; -1 means no pending request.
     */
    private int autoPlayTrackIndex = -1;
    private CacheStateTask cacheStateTask;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 means not yet resolved; onCreate fills it from AppLabels, and the share fallbacks pass it
     * to AppLabels.getAppLabel.
     */
    int themeColorIndex = -1;
    /**
     * Set only while the options menu contains the refresh item; null otherwise, in which case
     * refresh progress is deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was requested before the menu existed; onCreateOptionsMenu
     * replays it, and the flag is kept across recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; it is true for expandable playlists
     * and is also saved and restored.
     */
    private boolean needRefreshAction;

    /**
     * These switches gate the share action and the context menu entries; they start true and are
     * only read in the code shown here.
     */
    private boolean shareActionVisible = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created with the activity on the main thread, so runnables posted from background callbacks,
     * such as showTrackInfo's, run where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
        private int toolbarColor;
        /**
         * Starting colour for control icons, replaced by applyThemeColors once the theme or
         * toolbar swatch is known.
         */
        private int normalIconColor = -536870913;
        private int activeIconColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
        private TextView currentTimeView;
        private TextView totalTimeView;
    private TextView trackTitleView;
        private String statusText;
        /**
         * Each tick shows the current time if blinkVisible is true, hides it otherwise, then flips
         * the flag; starting from false, the first tick hides the time and the second shows it
         * again. It runs while playback is paused and stopTitleBlink ends it.
         */
        private BlinkTimer blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        private boolean blinkVisible = false;
        /**
         * A single Toast is reused by showToast, so quick successive messages replace the shown
         * text instead of queueing one toast after another.
         */
        private Toast toast = null;

    //keeps the seek bar and current time in step while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // Skipped when the seek bar reference has been dropped, which onStop does.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(statusColor);
    }

    /**
     * Chooses two tints: normalIconColor for the transport buttons, title and times, and
     * activeIconColor for the shuffle and repeat indicators. A statusColor of -1 means the colour
     * is read from the style behind the toolbar_theme attribute; any other value is used directly.
     */
    private void applyThemeColors(int statusColor) {
        //determine color to use for control icons and text
        if (statusColor == -1) {
            int iconTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (iconTheme != 0) {
                int style = ThemeUtils.resolveThemeStyle(this, iconTheme);
                normalIconColor = ThemeUtils.readStyleColor(style);
            }
        } else {
            normalIconColor = statusColor;
        }

        // The active tint defaults to the normal tint and is overridden only when the toolbar
        // theme style yields a colour, with the normal tint passed as the fallback.
        activeIconColor = normalIconColor;
        int iconTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (iconTheme != 0) {
            int style = ThemeUtils.resolveThemeStyle(this, iconTheme);
            activeIconColor = ThemeUtils.readStyleColor(style, normalIconColor);
        }

        //apply colors to buttons and icons
        ImageView view = (ImageView)findViewById(R.id.play);
        // SRC_IN keeps the icon's shape from its alpha channel and fills it with the tint colour.
        if (view != null) view.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) view.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) text.setTextColor(normalIconColor);

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) text.setTextColor(normalIconColor);

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) view.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.next);
        if (view != null) view.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) text.setTextColor(normalIconColor);
    }

    /**
     * Rotation of the default display at creation time; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Lowercases the type label and appends a suffix, giving "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout through the base activity's no-argument content hook.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        //tell the toolbar which title to display
        setToolbarTitle(R.string.Audio528512_activity_title);

        //inflate the music controls layout
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        //setup click handlers for playback buttons
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        //setup click handlers for indicator buttons
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        //locate the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter content changes do not change its own size, so it can
        // skip a full relayout on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColorIndex == -1) {
            themeColorIndex = AppLabels.getThemeIndex(this);
        }

        boolean restoringTrackInfo = false;
        // Every key read here is written by onSaveInstanceState, so renaming one side requires
        // renaming the other.
        if (savedInstanceState != null) {
            //get data from last instance
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means a track info fetch was running when the old instance
            // went away.
            if (pendingItem != null) restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also writes statusText back, and stores it even if the title view
            // cannot be found yet.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //check for launch request with args
        Intent intent = getIntent();
        // The launch extra is read only on a fresh start, so a recreated activity does not replay
        // an autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is already loading or expanding, for example for a previous instance, no
        // second request is sent; only the refresh spinner is restored below.
        if (!Audio528512_PlaylistManager.isLoadingOrExpanding(this)) {
            //initialize playlist from either builtin track list or starting complex playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio528512_track_types, R.array.Audio528512_track_files);
            if (playlistExpandable) {
                //start loading a complex playlist
                needRefreshAction = true;

                //accept a cached playlist up to a day old unless track info state was restored
                long maxAgeMillis = 24 * 60 * 60000;
                if (showingTrackInfo || restoringTrackInfo) maxAgeMillis = 0;

                loadPlaylist(maxAgeMillis);
            } else {
                //get info from builtin track list
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistKey = "Audio528512/playlist_969015_841869_528512";
                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, R.array.Audio528512_track_files, R.array.Audio528512_track_titles, R.array.Audio528512_track_descriptions, R.array.Audio528512_track_types);
                trackBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.playerClassName = getClass().getName();
                playlist = trackBuilder.build();

                // The first call creates the adapter; later calls only swap its playlist.
                refreshPlaylistAdapter();
            }
        } else {
            // With saved state, playlistExpandable and needRefreshAction were already restored
            // above, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                //no saved state, so determine again whether the playlist is expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio528512_track_types, R.array.Audio528512_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The menu usually does not exist yet here, so showRefreshAction just records
            // startProgressWhenReady for onCreateOptionsMenu.
            if (Audio528512_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        //hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //load the content ad into the ui
        AdLoader.load(this,(LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The -1 status colour makes the tint come from the toolbar theme; onToolbarSwatchReady
        // may repaint later with a real colour.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        //get player type
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            //bind to the audio service if it's running or to prepare to start it
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; binding does not deliver
            // this intent to onStartCommand, so its action and player type extra reach the service
            // only through onBind.
            Intent bindIntent = new Intent("com.privator.ali_bnmhmd.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns true once the bind is requested, so the flag is set before
        // cacheConnection fires and onStop will unbind a connection still being made.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        //if we haven't done so already, register for broadcasts from the audio service
        if (audioServiceReceiver == null) {
            // Playback broadcasts are delivered in-process through LocalBroadcastManager;
            // AudioServiceReceiver handles the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
            // POSITION_CHANGED and ERROR actions and ignores TRACK_CHANGED.
            IntentFilter intentFilter = new IntentFilter("com.privator.ali_bnmhmd.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.privator.ali_bnmhmd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.privator.ali_bnmhmd.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.privator.ali_bnmhmd.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.privator.ali_bnmhmd.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.privator.ali_bnmhmd.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Manager results come back as local broadcasts with the manager's action prefix;
        // PLAYLIST_LOADED and PLAYLIST_EXPANDED deliver the new playlist through the manager's
        // static slot.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.privator.ali_bnmhmd.Audio528512.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.privator.ali_bnmhmd.Audio528512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.privator.ali_bnmhmd.Audio528512.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.privator.ali_bnmhmd.Audio528512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.privator.ali_bnmhmd.Audio528512.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        //in case the service is already playing audio, update the ui with its state
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Audio528512_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                //let manager finish expanding and load it again
                expandPlaylist();
                // Returning here keeps a load from being started alongside the expand.
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60000);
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
    protected void onUserLeaveHint() {
    }

    /**
     * The list position and playback state are written on every pause so they survive the activity
     * being killed while in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlayerState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio528512_PlaylistManager.isSavingOrExpanding(this)) {
                //save the playlist unless the manager is already saving or expanding it
                savePlaylist();
            }
        }

        // Cancelling makes the background loop stop at its next isCancelled check and keeps
        // onPostExecute from running.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // unbindService is valid here even if the connection never arrived, because bindService
        // was called with this same connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        //release objects we don't need when stopped
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and the deferred flag so a restarted activity decides afresh whether
        // to show it.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A track info fetch is cancelled and forgotten before the activity goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;

        // Stops the pause blink so its ticks end with the activity.
        if (blinker != null) blinker.stop();

        super.onDestroy();
    }

    /**
     * True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * until the next onPause resets it.
     */
    private boolean retainingInstance;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is up;
        // otherwise no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sview = trackInfoView.findViewById(R.id.scrollview);
            if (sview != null) {
                trackInfoScrollY = sview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean playlistExpandable;

    /**
     * Seeds the manager's static slot with an empty playlist that carries the key, modes and
     * player class, then sends EXPAND with the four resource array ids and the file name; the
     * manager saves after expanding and answers with PLAYLIST_EXPANDED, which hides the spinner
     * shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.privator.ali_bnmhmd.Audio528512.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio528512_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = "Audio528512/playlist_969015_841869_528512";
        builder.autoMode = Playlist.AutoMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.playerClassName = getClass().getName();
        // The static slot is state shared with the manager: this call, savePlaylist and both
        // receiver branches read or write it.
        Audio528512_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528512_track_files);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528512_track_titles);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528512_track_descriptions);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528512_track_types);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", "Audio528512_playlist.json");
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            //update data without recreating the adapter unless we absolutely have to
            if (recyclerView.getAdapter() == null) {
                //this is our first pass
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio528512));
            } else {
                //after the hierarchy is expanded we'll have to update the existing adapter
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            //if we previously remembered the recycler's scroll position then point it there
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }

            if (playlist != null && audioService != null) {
                //check if the service is already playing audio
                if (autoPlayTrackIndex >= 0) {
                    boolean isSame = playlist.sameAs(audioService.getPlaylist());

                    //if we've requested to autoPlay via intent and not already playing then play the requested track
                    int trackIndex = autoPlayTrackIndex;
                    // Auto-play starts the track when the service is preparing, idle or stopped, or
                    // is paused on a different list. An equivalent paused list is left paused.
                    boolean shouldStart = audioService.isPreparing() || !audioService.isPlaying() && !audioService.isPaused();
                    if (!shouldStart && audioService.isPaused()) {
                        //we are paused. if it's not the same playlist then we should start
                        if (!isSame) {
                            shouldStart = true;
                        }
                    }
                    if (shouldStart) playTrackAt(trackIndex);
                    autoPlayTrackIndex = -1;
                } else if (pendingAutoPlay) {
                    boolean isSame = playlist.sameAs(audioService.getPlaylist());

                    //if we've requested to autoPlay and not already playing then play the first track
                    int trackIndex = 0;
                    // This branch starts track 0 only when the service is preparing or paused on a
                    // different list, so an idle service is left alone.
                    boolean shouldStart = audioService.isPreparing();
                    if (!shouldStart && audioService.isPaused()) {
                        //we are paused. if it's not the same playlist then we should start
                        if (!isSame) {
                            shouldStart = true;
                        }
                    }
                    if (shouldStart) playTrackAt(trackIndex);
                }

                // Reset once service and playlist are both present so the request fires at most
                // once.
                pendingAutoPlay = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        //ignore invalid positions
        if (position < 0) return;

        playTrackAt(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor first, then needs the adapter's item at that position; with no
     * adapter or no item, nothing is sent to the service though the cursor has moved. Otherwise
     * the service gets the playlist and a play intent carrying TRACK_INDEX.
     */
    private void playTrackAt(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = ((PlaylistAdapter)adapter).getItem(position);
        }

        //if we've got a reference to the service then pass the playlist to it right away
        if (audioService != null && item != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnStart(false);

            // The action comes from the service itself and the target class is the service's
            // runtime class, so the intent reaches the same service instance that is bound.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Forces refreshPlaybackUi to take the title from the service instead of keeping the
            // old text.
            trackTitleView = null;

            // Without a bound service, binding with the play intent lets onServiceConnected
            // refresh the UI; when already bound the refresh runs now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private SharedPreferences getModePreferences() {
        // One named preferences file holds REPEAT_MODE and PLAYLIST_MODE as enum names, shared by
        // every instance of this activity.
        return getSharedPreferences("com.privator.ali_bnmhmd.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the stored preference
     * in that order, then shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread, so the next getRepeatMode
                // call reads the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Shuffling happens on both the local and the service playlist, but the service's is skipped
     * when it is the very same object as ours; for example after onServiceConnected adopted the
     * service's instance, the list is shuffled once, not twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
            // The adapter redraws so rows follow the new order.
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }

        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            //don't shuffle twice when the service shares our playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * The stored name defaults to OFF, and Enum.valueOf throws IllegalArgumentException for an
     * unknown name; the playlist, service and OFF fallbacks are reached only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION, -1),
     * for example with an empty list; with a playlist it also stores the playback state name and
     * current track index.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            //remember which track/item was on top of the recycler
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            //cache the refresh item so we can later update its animation
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the radio item matching the stored shuffle mode is checked:
        // SEQUENTIAL selects off, any other mode selects on.
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int defaultMode = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(defaultMode);
                if (item != null) item.setChecked(true);
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int defaultMode = R.id.repeat_mode_off;
                // getRepeatMode does not return null here, because the preference lookup either
                // yields an enum value or throws.
                switch (getRepeatMode()) {
                    case OFF : {
                        defaultMode = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK : {
                        defaultMode = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS : {
                        defaultMode = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem item = submenu.findItem(defaultMode);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track : {
                // This item shows the no-current-track message in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat changes are applied only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            case R.id.refresh: {
                //refresh all tracks by expanding the playlist again
                savePlayerState();

                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }
            case R.id.share: {
                // Share text is chosen in order: the service's title plus the current item's uri
                // when it has a track; else the local playlist's current item; else the app label.
                // For a title T with uri U the text is listening_to(T) followed by a space and U;
                // a title equal to the no-track string is left out.
                String txt = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0) {
                        String musicVal = getString(R.string.no_track);
                        if (!title.equals(musicVal)) {
                            txt = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (txt.length() > 0) txt += " ";
                        txt += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    txt = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (txt.length() == 0) {
                    String defaultTitle = AppLabels.getAppLabel(this, themeColorIndex);
                    txt = getString(R.string.listening_to, defaultTitle);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, txt);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stop goes to the service through its own stop action; without a service
                    // nothing is sent, but the item still counts as handled.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // Null-safe: false when either side is missing or the service holds a playlist that is not
        // sameAs ours.
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    @Override
    public final void buildContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            //add ringtone menu?
            if (ringtoneMenuEnabled && isPhone()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            //add notification sound menu?
            if (notificationMenuEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            //add alarm sound menu?
            if (alarmMenuEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            //add share menu?
            if (shareMenuEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index; -1 is passed to the base class before the group
        // switch.
        int trackIndex = menuItem.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }

            case 1: {
                //ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            }

            case 2: {
                //notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            }

            case 3: {
                //alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            }

            case 4: {
                //share now playing
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String shareText = buildNowPlayingText(item);

                            if (shareText.length() == 0) {
                                String title = AppLabels.getAppLabel(this, themeColorIndex);
                                shareText = getString(R.string.listening_to, title);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case 6: {
                //get track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.source.isLive();

                        // The item is parked in pendingItem and dialog 3 is shown; onPrepareDialog
                        // for id 3 then starts the matching metadata fetch.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: {
                //start playing and begin downloading the track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Only remote, non-live items can be downloaded; a live stream has no file to
                    // cache.
                    if (item != null && item.isRemote() && !item.source.isLive()) {
                        // Separate request codes keep the load and play PendingIntents distinct,
                        // since PendingIntents that differ only in extras would otherwise match
                        // each other.
                        int requestCode = RequestCodes.nextRequestCode();

                        //create PendingIntent for service to use to start playback when download is complete
                        Playlist currentPlaylist = playlist;
                        String requestedUri = item.uri;
                        String title = item.title;
                        Intent playIntent = new Intent("com.privator.ali_bnmhmd.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
                        // The play intent carries the track index, player type, playlist id,
                        // manager action prefix, optional title and a service PendingIntent for
                        // the manager's load intent on the saved playlist file.
                        if (currentPlaylist != null) playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYLIST_MANAGER_PREFIX", Audio528512_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.privator.ali_bnmhmd.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio528512_PlaylistManager.createLoadIntent(this, "Audio528512_playlist.json");
                        playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        //if we successfully got a pending intent, start the download
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // started with DOWNLOAD action extras that request autoplay through
                            // the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(requestedUri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.privator.ali_bnmhmd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", requestedUri);
                                downloadIntent.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                //download track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && !item.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.privator.ali_bnmhmd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case 13: {
                //cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            case 14: {
                //play track
                playTrackAt(trackIndex);

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 15: {
                //play track
                playTrackAt(trackIndex);

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                //pause audio
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service is on this playlist and canPlay
                    // accepts the track index.
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.canPlay(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            case 17: {
                //stop audio
                if (audioService != null && playlist != null) {
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.canPlay(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            case 18: {
                //reset position
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    // On this playlist the player seeks to 0 and the saved progress is cleared;
                    // for another playlist only the saved progress is cleared, which needs the
                    // cache service. The list redraws only when something was reset.
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.canPlay(trackIndex)) {
                        //reset position for current player
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        audioService.seekTo(0);

                        //reset saved position too
                        if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        positionReset = true;
                    } else if (audioCacheService != null) {
                        //reset saved position if not playing this track
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        positionReset = true;
                    }

                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                //delete cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The bound cache service deletes directly; otherwise a DELETE action
                        // intent carries the uri to it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.privator.ali_bnmhmd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
        }

        // Every group reaching here reports the item as handled, including ones whose guards
        // skipped the action.
        return true;
    }

    /**
     * The type (1, 2 or 3) doubles as the permission request code, so onRequestPermissionsResult
     * switches on the same values; type and track are parked in fields because the answer arrives
     * later through a dialog or the system callback.
     */
    private void ensureStoragePermission(int type, int track) {
        //cache modal state for dialog response handlers below
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        //check if we need to request permission for external storage
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        //if we don't have permission, have android show prompt dialog
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            //request permission from OS
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                //chose not to allow writing to external storage
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                //ask the OS for the storage permission
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // pendingPermissionType still equals the type here, set at the top
                                // of this method.
                                ActivityCompat.requestPermissions(Audio528512.this, permissions, pendingPermissionType);
                                break;
                            }
                            default: {
                                //chose not to allow writing to external storage
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        //chose not to allow writing to external storage
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                //show confirm dialog prompting to grant or not
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, dialogListener, cancelListener);
            } else {
                //ask the OS for the storage permission
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            //we already have write access, so set the sound
            switch (type) {
                case 1 : {
                    setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2 : {
                    setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3 : {
                    setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument;
        // dismissing without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * -1 means no request is waiting; each decline, cancel and completion path resets both fields.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    @Override
    public void onRequestPermissionsResult(int type, String[] permissions, int[] grantResults) {
        switch (type) {
            case 1 : {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            }

            case 2 : {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            }

            case 3 : {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(type, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the user before opening the system write-settings screen for this package with request
     * code 50; onActivityResult resumes the chain when that screen closes.
     */
    private void requestWriteSettings(int type, int track) {
        //cache modal state for dialog response handlers below
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        //request permission from OS
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        //chose not to allow writing settings
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE: {
                        //open the system screen for granting write settings access
                        Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionsIntent.setData(Uri.parse("package:com.privator.ali_bnmhmd"));
                        startActivityForResult(permissionsIntent, 50);
                        break;
                    }

                    default: {
                        //chose not to allow writing settings
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                //chose not to allow writing settings
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        //show confirm dialog prompting to grant or not
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, dialogListener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); earlier versions grant write-settings
        // at install time, so true is returned there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Clears the fetch state at once, then posts to the main-thread handler to replace the
     * progress dialog with info dialog 2. Artist, album and year are reset to empty on each call,
     * and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        //clear pending task
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    //get rid of "getting track info..." dialog
                    removeDialog(3);

                    // StreamMetadata.empty() is compared by reference, so only that exact object
                    // counts as no metadata.
                    if (info != null && info != StreamMetadata.empty()) {
                        String lineBreak = System.getProperty("line.separator");

                        // A title "A" with stream name "B" becomes "A", two line separators, then
                        // "B".
                        if (info.getStreamName().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + info.getStreamName();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline status, current and total listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast =
                                "" + getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) + lineBreak +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
                                        getString(R.string.metadata_bitrate, info.bitrate);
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

                    hasNewStreamUrl(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastHtml; a uri equal to lastHtml makes
     * onPrepareDialog show info without a stream fetch.
     */
    private boolean hasNewStreamUrl(String locationUrl) {
        return locationUrl != null && !locationUrl.equals(lastHtml);
    }

    /**
     * The helper callbacks' counterparts of what showTrackInfo does inline: the finished task,
     * the fetched item and the old scroll position are dropped.
     */
    void hideLoadingIndicator() {
        metadataTask = null;
    }

    void playlistSelected() {
        pendingItem = null;
    }

    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Track info dialog state, saved in onSaveInstanceState and restored in onCreate;
     * showingTrackInfo stays true until dialog 2 is dismissed with OK or cancelled.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    AudioItem pendingItem;
    MetadataTask metadataTask;
    /**
     * volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastHtml;

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Both OK and cancel clear the flag, so a closed dialog is not brought
                        // back after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();

                return dialog;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs cancels the task, forgets the item and
                        // removes the dialog so a new one is built next time; with no task running
                        // the dialog simply closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingItem = null;

                            //dismiss spinner dialog if it's showing
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog theDialog) {
        super.onPrepareDialog(id, theDialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {

                    //title
                    String title = "";
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                            titleView.setText(title);
                        } else {
                            title = getString(R.string.track_has_no_title);
                            titleView.setText(title);
                        }
                    }

                    //artist
                    String artist = "";
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        artist = trackInfoArtist;
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(artist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }

                    //album
                    String album = "";
                    header = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        album = trackInfoAlbum;
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(album);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }

                    //year
                    String year = "";
                    header = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        year = trackInfoYear;
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(year);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }

                    //shoutcast status
                    String shoutcastText = "";
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        shoutcastText = trackInfoShoutcast;
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(shoutcastText);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }

                    //description
                    String description = "";
                    header = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        description = trackInfoDescription;
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(description);
                            descriptionView.setVisibility(View.VISIBLE);

                            //scroll to proper location, which can only be done after UI has refreshed with the changed contents
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case 3: {
                // The fetch depends on the item: a live stream uses StreamInfoTask only when its
                // uri differs from lastHtml, an asset-backed item reads its file descriptor, and
                // any other item uses IcecastInfoTask on the uri. Each started task is stored in
                // metadataTask so the dialog's cancel can stop it.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (hasNewStreamUrl(item.uri)) {
                            //load stream info in the background
                            pendingItem = item;
                            PlaylistLoadListenerA callback = new PlaylistLoadListenerA(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            //dismiss progress dialog and show track info without stream metadata
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        PlaylistSelectedCallbackA callback = new PlaylistSelectedCallbackA(this, item);

                        if (item.hasAssetPath()) {
                            //extract metadata using asset file descriptor
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;
                            try {
                                String uri = item.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                // For folder "music" and uri "a.mp3" the asset path is
                                // "music/a.mp3"; a null or empty folder uses the uri alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                // openFd throws IOException when the asset is missing or stored
                                // compressed; the catch below then clears the fetch state and
                                // posts PlaylistReloadRunnableA.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioException) {
                                ioException.printStackTrace();

                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new PlaylistReloadRunnableA(this, item));
                                }
                            }
                        } else {
                            IcecastInfoTask task = new IcecastInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Showing dialog 3 without a pendingItem, for example after restore, posts
                    // TrackInfoErrorRunnableA instead of starting a fetch.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnableA(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write-settings screen opened by requestWriteSettings; if access was
        // granted and a request is still pending, the chain moves on to storage permission,
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            //returning from the write settings screen
            if (canWriteSettings()) {
                //continue with the storage permission for the pending request
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    ensureStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A TelephonyManager reporting PHONE_TYPE_NONE means no phone radio; any other type, or no
     * TelephonyManager at all, counts as a phone.
     */
    private boolean isPhone() {
        boolean result = false;
        TelephonyManager telephoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephoneManager != null) {
            int phonetype = telephoneManager.getPhoneType();
            switch (phonetype) {
                case TelephonyManager.PHONE_TYPE_NONE: {
                    result = false;
                    break;
                }
                default: {
                    //all other types of phone
                    result = true;
                    break;
                }
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and for the ringtone type a phone; each failure shows a toast. On success
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) item = playlist.getItem(trackIndex);

                if (item != null) {
                    if (item.source.isLive()) {
                        // getRingtoneTypeName throws for anything but the three RingtoneManager
                        // types; the callers here pass only those three.
                        String typeName = getRingtoneTypeName(type);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        //limit ringtone to phones
                        if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends  BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.privator.ali_bnmhmd.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private String getRingtoneTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeName;
    }

    /**
     * Builds "title (album, artist, year)" leaving out missing parts, then appends the uri when
     * the item has one, and wraps the result in listening_to. For title "T", album "A", no artist
     * and year "Y" it gives listening_to("T (A, Y) " plus the uri). With no title the uri alone is
     * used; a null item gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean haveAlbum = false;
            if (album != null && album.length() > 0) haveAlbum = true;
            boolean haveArtist = false;
            if (artist != null && artist.length() > 0) haveArtist = true;
            boolean haveYear = false;
            if (year != null && year.length() > 0) haveYear = true;

            if (haveAlbum || haveArtist || haveYear) {
                title += " (";
                if (haveAlbum) {
                    title += album;
                    if (haveArtist) {
                        title += ", " + artist;
                    }
                    if (haveYear) {
                        title += ", " + year;
                    }
                } else if (haveArtist) {
                    title += artist;
                    if (haveYear) {
                        title += ", " + year;
                    }
                } else if (haveYear) {
                    title += year;
                }
                title += ")";
            }

            result = title;
            if (item != null && item.hasUri()) {
                if (result.length() > 0) result += " ";
                result += item.uri;
            }
        } else {
            if (item != null) {
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // Only a non-empty result is wrapped in listening_to; "" lets the caller fall back.
        if (result.length() > 0) result = getString(R.string.listening_to, result);
        return result;
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist it moves tracks itself; otherwise only the
            // local cursor moves and the list redraws, without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast naming
            // the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each.
            switch (getRepeatMode()) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * With the refresh item present, its action view becomes the progress layout; otherwise the
     * request is remembered until onCreateOptionsMenu can apply it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.action_refresh_progress);
            startProgressWhenReady = false;
            return;
        }

        //the menu isn't ready yet, so start progress once it is
        startProgressWhenReady = true;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar and returns early when the layout has none. With the service on this
     * playlist it sets max, position, times and title from the service, restarts the progress loop
     * when playing and attaches the seek listener; otherwise every control is reset to the
     * no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is rewritten when the view reference was dropped, no status text
                // exists, or the status still shows the no-track string, so a title pushed by the
                // service is not overwritten on every refresh.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTitle());
                }

                int position = audioService.getPosition();
                // -1 from the service means no position yet, shown as 0 and 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags act: the service seeks only if it is still on this playlist at that
            // moment, while the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        //nothing of ours is playing, so reset the controls
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no usable file
     * exists, which makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.privator.ali_bnmhmd.Audio528512.PlaylistManager.action.LOAD", null, this, Audio528512_PlaylistManager.class);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", "Audio528512_playlist.json");
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through its static slot before the SAVE intent is started,
     * so the manager finds it when the request arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.privator.ali_bnmhmd.Audio528512.PlaylistManager.action.SAVE", null, this, Audio528512_PlaylistManager.class);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", "Audio528512_playlist.json");
        Audio528512_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this activity's own playlist; exactly one of
        // the two buttons is visible afterwards.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL tints the indicator with the active colour; SHUFFLE keeps the current drawable
     * and uses the normal colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF uses the active tint; ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS to
     * the plain repeat drawable, both in the normal tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored; otherwise the shared toast is reused with new text.
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTrackTitle(String text) {
        // statusText is stored before the view lookup, so it is saved in instance state and
        // compared in later checks even when the view is missing.
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Stopping the blinker may leave the time hidden mid-blink, so it is made visible again; with
     * no time view nothing is stopped.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs a bound cache service, a non-empty path and an existing file at that path.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }

    //hands the new playlist to the service, keeping the current track selected where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds no playlist, the new one is handed over directly. Otherwise a
        // service list that is neither equalsPlaylist nor sameAs the new one is left alone; a
        // sameAs match has its current track carried over and its playback state copied before the
        // handover.
        if (audioService != null && newPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.reset();

                // The callers assign playlist = newPlaylist just before this call, so here
                // playlist and newPlaylist are the same object.
                if (!currentServicePlaylist.equalsPlaylist(playlist)) {
                    if (!currentServicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }

                    //make sure our active index is set properly
                    int index = currentServicePlaylist.getCurrentIndex();
                    // If the service's index is -1 or points at a different item than the one it
                    // is playing, the playing item is looked up in the new list, first as an item
                    // and then by its uri; an index still -1 is not applied.
                    if (index == -1 || !AudioItem.isSame(currentServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }

                //make sure our playback state is set correctly
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Runs the manager's results. LOADED and EXPANDED both swap in the manager's playlist, reapply
     * the stored modes, sync it to the service and refresh the list; LOADED also saves it and
     * refreshes playback UI, EXPANDED ends the spinner, NOT_LOADED starts an expand, and ERROR
     * acts on its status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean changed;

            if ("com.privator.ali_bnmhmd.Audio528512.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                changed = true;
                // && binds tighter than ||, so changed stays true only when the service exists and
                // either has no playlist or its playlist is sameAs the old local one; it is
                // computed before the swap on purpose.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) changed = false;

                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getPlaylistMode();

                Playlist tempPlaylist = Audio528512_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;

                    //restore modes, in case the user changed them while the manager was loading
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);

                    //attach new adapter to init its view holders
                    refreshPlaylistAdapter();

                    //update the indicator buttons in case state changed behind activity's back
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded playlist is written back through the manager.
                    savePlaylist();

                    if (changed) {
                        //preserve changes in settings adjusted during loading
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    //if the service is paused on this playlist, start the time blinker
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.privator.ali_bnmhmd.Audio528512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //playlist file not found so generate it again
                expandPlaylist();
            } else if ("com.privator.ali_bnmhmd.Audio528512.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                changed = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) changed = false;

                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getPlaylistMode();

                Playlist tempPlaylist = Audio528512_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;

                    //restore modes, in case the user changed them while the manager was expanding
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);

                    //attach a new adapter to init its view holders
                    refreshPlaylistAdapter();

                    //update the indicator buttons in case state changed behind activity's back
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (changed) {
                        //preserve changes in settings adjusted during expanding
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if (!"com.privator.ali_bnmhmd.Audio528512.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.privator.ali_bnmhmd.Audio528512.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING : {
                            return;
                        }
                        case ERROR_LOADING : {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends  BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Acts only while the service plays this activity's own playlist. STATE_CHANGED drives
     * buttons, title, blink and seek bar per state; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows its message in the title slot.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //only bother changing the UI if we're handling playlist owned by this player
            if (!isPlayingThisPlaylist()) return;

            if ("com.privator.ali_bnmhmd.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.privator.ali_bnmhmd.extra.STATE");
                intent.getIntExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);

                // The STATE extra must be present and be a PlaybackState name: Enum.valueOf throws
                // for null or unknown names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing : {
                        if (audioService != null) setTrackTitle(audioService.getTitle());
                        // Preparing already shows the pause button so a tap during buffering can
                        // pause.
                        updatePlayPauseButtons(true);

                        //just in case we missed the Paused state along the way
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped : {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        stopTitleBlink();
                        String noTrackValue = getString(R.string.no_track);
                        // On stop the title is blanked unless it already reads no-track.
                        if (statusText != null && !statusText.equals(noTrackValue)) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing : {
                        //refresh title, total time, and seek bar in case we went away and came back
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }

                    case Paused : {
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    }

                    default:
                        break;
                }

                // Rows redraw after every state change so the playing and paused markers follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.privator.ali_bnmhmd.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored while the seek bar reference is dropped, which onStop does.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.privator.ali_bnmhmd.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.privator.ali_bnmhmd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.privator.ali_bnmhmd.extra.NOW_PLAYING_TEXT");

                // An empty text shows no-track; a non-empty text received while stopped is blanked
                // unless the title already reads no-track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    //while stopped, clear the title unless it already shows No Track
                    if (statusText != null) {
                        String noTrackValue = getString(R.string.no_track);
                        if (!statusText.equals(noTrackValue)) title = "";
                    }
                }
                setTrackTitle(title);
            } else if (!"com.privator.ali_bnmhmd.broadcast.TRACK_CHANGED".equals(action)
                    && "com.privator.ali_bnmhmd.broadcast.ERROR".equals(action)) {
                // ERROR broadcasts show their message in the title slot; an absent message leaves
                // the title as it was.
                String trackTitle = intent.getStringExtra("com.privator.ali_bnmhmd.extra.ERROR_MESSAGE");
                if (trackTitle != null) {
                    setTrackTitle(trackTitle);
                }
            }
        }
    }

    //brings the cache state of the playlist items up to date with the files and the player
    final class CacheStateTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and service
         * fields from the background thread.
         */
        Audio528512 activity;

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

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean canUseCache = CacheSettings.canUseCachedFiles();
                boolean canDownload = CacheSettings.canStartDownloads();
                if (activity.audioService != null) {
                    boolean isThisPlaylist = currentPlaylist.sameAs(activity.audioService.getPlaylist());
                    // On another playlist the current item is AudioItem.none(), and the later
                    // isThisPlaylist check keeps those items from being marked current.
                    AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.sameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(canUseCache && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseCache && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is remote and not live.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // status and does not mark the result changed.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-flag reconciliation runs;
                    // items whose state already matches are skipped with continue.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (canUseCache && activity.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canUseCache && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag is returned boxed and unboxed again in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
