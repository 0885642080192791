/*
 * Runs an audio playlist screen: a track list, transport controls, a seek bar, and a per-track
 * context menu for track info, sharing, cache actions and setting a track as ringtone,
 * notification or alarm sound. In onStart it binds AudioService for playback and AudioCacheService
 * for download state, and it registers local broadcast receivers; onStop undoes both. The playlist
 * is built directly from resource arrays, or, when it is expandable, it is loaded or expanded by
 * Audio528514_PlaylistManager, which answers through PlaylistManagerReceiver. Shuffle and repeat
 * modes persist in shared preferences and are applied to both the local playlist and the service's
 * playlist. Track info is fetched by background tasks, and the results are kept in fields that are
 * saved and restored with the instance state.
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
import android.os.Parcelable;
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
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu callback for PlaylistAdapter, so refreshPlaylistView passes this three times when
 * it builds the adapter.
 */
public class Audio528514 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener
{
    /**
     * Returns "audio_event" by lower-casing "Audio" and appending "_event"; the analytics call
     * sites invoke it alongside getActivityTitleForAnalytics.
     */
    private static String getEventName()
    {
        String activityTag = "Audio";
        return activityTag.toLowerCase() + "_event";
    }

    protected @Override String getActivityTitleForAnalytics() { return getString(R.string.Audio528514_activity_title); }
    protected @Override String getActivityTypeForAnalytics() { return "Audio"; }
    /**
     * The parent class names come from a string array resource rather than from code, so changing
     * the navigation parents means editing that array.
     */
    public @Override String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    private static boolean verbose = true;
    /**
     * -1 means the label index has not been resolved yet. onCreate fills it once from
     * AppLabels.getThemeIndex, and the share paths use it to build the fallback "listening to"
     * text with the app label.
     */
    int appLabelRes = -1;
    protected @Override void setContentView() { setContentView(R.layout.audio_main); }

    protected @Override boolean isToolbarEnabled() { return true; }
    protected @Override boolean isDetailActivity() { return false; }
    protected @Override boolean getHandleCustomWindowColor() { return false; }

    private LocalBroadcastManager localBroadcastManager;
    private int toolbarSwatch;
    private String statusText;

    /**
     * The receiver is non-null only between onStart and onStop, so a null value tells onStart to
     * register a new one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * audioServiceBound becomes true only in onServiceConnected. bindRequested becomes true as
     * soon as bindService is called, so onStart does not bind twice while a connection is still
     * pending, and onStop unbinds in either case.
     */
    private boolean audioServiceBound;
    private boolean bindRequested = false;

    private AudioCacheService audioCacheService;
    /**
     * First holds the return value of bindService from onStart and is then set true on connect;
     * onStop unbinds only when it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Started from the cache connection callback and cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Inflated in onCreateDialog for dialog 2 and kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * These fields hold the text shown by the track info dialog. They are written by showTrackInfo
     * or the metadata callback, read by onPrepareDialog, and round-tripped through the saved
     * instance state so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up. It is saved under
     * "GettingTrackInfo", and its presence on restore marks a fetch that was in progress.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running metadata task. It is cancelled by the progress dialog's cancel listener and by
     * onDestroy, and it is cleared when results arrive.
     */
    MetadataTask currentTask;
    /**
     * Holds the uri of a live stream whose metadata came back null or empty, so isNewHtml can skip
     * fetching it again. It is volatile so that a write from a task callback thread is visible to
     * the UI thread.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;
    /**
     * Set false in onCreate and otherwise consumed by refreshPlaylistView and onServiceConnected,
     * each of which clears it after deciding whether to start track 0.
     */
    private boolean playFirstOnLoad;
    /**
     * Set true when a configuration-change instance is retained and reset on every pause.
     */
    private boolean retainingInstance;

    // views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item exists only after onCreateOptionsMenu and only when needRefreshAction
     * is true; showRefreshing and hideRefreshing swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show the refresh spinner made before the menu existed.
     * onCreateOptionsMenu honours it, and the value is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is true for expandable playlists and is
     * restored from the bundle on recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog (id 2) is meant to be visible; its OK and cancel listeners
     * clear it.
     */
    boolean showingTrackInfo;

    // data
    private Playlist playlist;
    private CacheHelper cacheHelper;

    // controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * pendingType holds a context menu group id (1 ringtone, 2 notification, 3 alarm), and
     * pendingPosition holds the row. Both carry the request across the permission dialogs and the
     * settings screen, and both are reset to -1 once the request is done or dropped.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none, and it is
     * reset to -1 once it has been acted on.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * These are starting colors only; applyThemeColors replaces both in onCreate and again when
     * the toolbar swatch is ready.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The local broadcast manager is taken right after super so that onStart, which registers
        // receivers with it, always finds it set.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio528514_activity_title);

        // The controls are inflated from a ViewStub when the layout has one; a layout without the
        // stub simply skips this step, and the later lookups return null.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of being given
            // a new id here.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View music_controlsView = musicControls.inflate();

            if (music_controlsView == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because setPlayButtonVisibility toggles
        // them often; the other buttons only need their click listener.
        if (playButton == null) { playButton = (ImageButton) this.findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }

        if (pauseButton == null) { pauseButton = (ImageButton) this.findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) { prevButton.setOnClickListener(this); }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) { shuffleButton.setOnClickListener(this); }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) { repeatButton.setOnClickListener(this); }

        // The layout must contain R.id.recycler: recyclerView is used without a null check here
        // and later in playTrack, updateControls and the receivers.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) { appLabelRes = AppLabels.getThemeIndex(this); }
        boolean isRefreshing = false;

        // On recreation the dialog text, status line, spinner state and expandability are restored
        // first, so the playlist load below can see whether a track info fetch was in progress.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            Parcelable p = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackInfo = null;

            if (p != null)
            {
                pendingTrackInfo = (AudioItem) p;
                // A pending track info item makes the playlist load below use a maximum age of 0
                // ms.
                isRefreshing = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Re-applies the last status line immediately so the title does not flash the
            // placeholder before the service reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Extras are read only on first creation, so a rotation does not replay the auto-play
        // request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // When the playlist manager is not already loading, the playlist is either requested from
        // it (expandable case) or built synchronously from resources.
        if (!Audio528514_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio528514_track_types, R.array.Audio528514_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The age limit is 0 ms when a fetch was pending or the info dialog was showing,
                // and otherwise 86400000 ms (24 hours); the manager receives it as
                // MAX_AGE_MILLISECS.
                loadPlaylist(isRefreshing || (showingTrackInfo) ? 0L : 86400000L);
            }
            else
            {
                // A non-expandable playlist is built directly from the four parallel resource
                // arrays with the stored shuffle and repeat modes, then shown at once; no manager
                // round trip is involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistKey = "Audio528514/playlist_969015_841869_528514";
                Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this, R.array.Audio528514_track_files, R.array.Audio528514_track_titles, R.array.Audio528514_track_descriptions, R.array.Audio528514_track_types);
                resourceBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, expandability is recomputed only on a fresh start,
            // because on recreation the bundle already supplied it; the spinner is shown if an
            // expansion is running.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio528514_track_types, R.array.Audio528514_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio528514_PlaylistManager.isExpanding(this)) { showRefreshing(); }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            // The display rotation is stored in lastRotation.
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    private void applyThemeColors(int swatchPrimaryColor)
    {
        // -1 means no swatch color was supplied. In that case textColor is read from the toolbar
        // theme style when the attribute resolves, and otherwise the previous value is kept.
        if (swatchPrimaryColor == -1)
        {
            int defaultThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (defaultThemeRes != 0)
            {
                this.textColor = ThemeUtils.readStyleColor(ThemeUtils.resolveThemeStyle(this, defaultThemeRes));
            }
        }
        else
        {
            this.textColor = swatchPrimaryColor;
        }

        // accentColor defaults to textColor and is then read from the toolbar style with textColor
        // as the fallback. The shuffle and repeat indicators use it in their off state, and
        // updateShuffleIndicator and updateRepeatIndicator switch between the two colors.
        this.accentColor = this.textColor;
        int defaultThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (defaultThemeRes != 0) { this.accentColor = ThemeUtils.readStyleColor(ThemeUtils.resolveThemeStyle(this, defaultThemeRes), this.textColor); }
        ImageView pv = (ImageView) this.findViewById(R.id.play);
        if (pv != null) { pv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN); }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) { pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN); }
        TextView tv = (TextView) this.findViewById(R.id.track_title);
        if (tv != null) { tv.setTextColor(this.textColor); }
        TextView tc = (TextView) this.findViewById(R.id.time_current);
        if (tc != null) { tc.setTextColor(this.textColor); }
        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) { prevView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN); }
        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) { nextView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN); }
        ImageView sv = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (sv != null) { sv.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN); }
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) { repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN); }
        TextView ttotal = (TextView) this.findViewById(R.id.time_total);
        if (ttotal != null) { ttotal.setTextColor(this.textColor); }
    }

    protected @Override void onToolbarSwatchReady(int primarySwatchDarkColor, int swatchPrimaryColor)
    {
        // -1 means the swatch has no dark color. The controls bar keeps its background in that
        // case, but the text colors are still reapplied below.
        if (primarySwatchDarkColor != -1)
        {
            toolbarSwatch = primarySwatchDarkColor;
            LinearLayout controls
                    = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) { controls.setBackgroundColor(toolbarSwatch); }
        }

        applyThemeColors(swatchPrimaryColor);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder obj)
        {
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            ServiceBinder theService = (ServiceBinder) obj;
            // The checks below treat audioService as possibly null even though the bind succeeded.
            audioService = (AudioService) theService.serviceRef.get();
            audioServiceBound = true;

            updateControls();

            // If the service is paused on this screen's playlist, the blink timer starts so the
            // current time flashes while paused.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (progressUpdater != null)
                {
                    progressUpdater.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist latestPlaylist = audioService.getPlaylist();

                // A service with no playlist or an empty one is given ours, to start from the
                // beginning without resuming.
                if (latestPlaylist == null || latestPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                }
                else
                {
                    // For the same playlist, the service's instance is adopted so that both sides
                    // share its current index and state. A different playlist leaves the service's
                    // session untouched.
                    boolean samePlaylist = playlist.sameAs(latestPlaylist);

                    if (samePlaylist)
                    {
                        playlist = latestPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(latestPlaylist);
                        }
                    }
                }

                // Auto-play waits for this connection because playTrack needs audioService. The
                // explicit track takes precedence, and both requests are consumed once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                }
                else if (playFirstOnLoad)
                {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // The indicators are refreshed from preferences after the connection, because
            // getShuffleMode and getRepeatMode can fall back to the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder obj)
        {
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            ServiceBinder theService = (ServiceBinder) obj;
            audioCacheService = (AudioCacheService) theService.serviceRef.get();
            cacheServiceBound = true;
            // These calls finish before CacheSyncTask starts, and that task reads cache items
            // through the same service.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio528514_cache.dat");
            // The task gets a direct activity reference because it is not cleared on cancel;
            // onStop cancels it before unbinding the cache service.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio528514.this;
            cacheSyncTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // Cache state is no longer available once the service disconnects, so the helper is
            // dropped as well.
            cacheHelper = null;
        }
    };

    /**
     * Each tick inverts titleBlinkOn and shows or hides the current time accordingly, making it
     * blink. hideTitleAnimation stops the timer and leaves the time visible.
     */
    private BlinkTimer progressUpdater
            = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                if (titleBlinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private Runnable seekUpdateRunnable
            = new Runnable()
    {
        // Polls the service once, then reposts itself after 1000 ms only while the service is
        // playing. The chain ends on pause or stop, or when seekBar is nulled in onStop.
        // updateControls starts it.
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // -1 means the service has no position. The bar is then given -1, which
                    // ProgressBar clamps to its minimum, and the label shows 0:00.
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

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekUpdateRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created on the thread that constructs the activity. showTrackInfo and the track info error
     * paths post dialog work through it.
     */
    private final Handler handler = new Handler();

    private boolean titleBlinkOn = false;
    private int lastRotation = -1;

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is re-read on every start so a change made elsewhere applies
        // on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0; bindRequested blocks a second bind until
        // onStop clears it.
        if (audioServiceBound == false && bindRequested == false)
        {
            bindRequested = true;
            // bind
            Intent intent = new Intent("com.privator.ali_bnmhmd.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered once per start and nulled in onStop, so the register and
        // unregister calls stay paired across repeated start and stop cycles.
        if (audioServiceReceiver == null)
        {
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
            // These are the playlist manager's results for load, miss, save, expand and error, all
            // delivered to PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.privator.ali_bnmhmd.Audio528514.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.privator.ali_bnmhmd.Audio528514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privator.ali_bnmhmd.Audio528514.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privator.ali_bnmhmd.Audio528514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privator.ali_bnmhmd.Audio528514.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs even before the service connects, so the controls show the disabled, no-track state
        // until onServiceConnected refreshes them.
        updateControls();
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
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are re-synced on restart. A finished expansion is redone, and
        // a saved playlist is reloaded if it is under a day old (86400000 ms).
        if (playlistExpandable)
        {
            AdLoader.resume();
            PlaylistStatus status = Audio528514_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list scroll position and playback state to this activity's preferences, where
        // refreshPlaylistView reads "listIndex" back.
        savePlaybackState();
        retainingInstance = false;
    }

    public @Override void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The current playlist is handed to the manager for saving unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audio528514_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only bindRequested is set, because bindService registered the
        // connection before it connected.
        if (audioServiceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // Clearing these forces fresh lookups on the next start: updateControls re-finds the seek
        // bar and setTrackTitle re-finds the title view. A null seekBar also ends the one-second
        // polling loop.
        trackTitleView = null;
        seekBar = null;
        hideRefreshing();
    }

    @Override
    protected void onDestroy()
    {
        // The metadata task is cancelled and cleared so a late result does not touch a destroyed
        // activity.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackInfo = null;
        audioService = null;
        if (progressUpdater != null)
        {
            progressUpdater.stop();
        }
        super.onDestroy();
    }

    public @Override Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being carried across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only when non-null, so on restore its absence means no fetch was in progress.
        if (pendingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live only while the dialog is showing; otherwise the last
        // stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist()
    {
        // The manager gets a playlist shell with key, modes and player class through
        // setLastPlaylist, plus the four resource array ids, so it builds the tracks itself. It is
        // asked to save to the JSON file after expanding.
        Intent intent  = new Intent("com.privator.ali_bnmhmd.Audio528514.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio528514_PlaylistManager.class);
        Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);

        plb.playlistKey = "Audio528514/playlist_969015_841869_528514";
        plb.autoMode = Playlist.AutoMode.AUTOMATIC;
        plb.shuffleMode = getShuffleMode();
        plb.repeatMode = getRepeatMode();
        plb.playerClassName = getClass().getName();
        Audio528514_PlaylistManager.setLastPlaylist(plb.build());
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528514_track_files);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528514_track_titles);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528514_track_descriptions);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528514_track_types);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", "Audio528514_playlist.json");
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        showRefreshing();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once and later just given the new playlist, so scroll state and
        // view holders survive reloads.
        if (recyclerView.getAdapter() == null)
        {
            // Create an adapter to describe the items in our list and where to put them
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio528514);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        int index = 0;
        // getPreferences is private to this activity, unlike getPrefs, and holds the "listIndex"
        // written by savePlaybackState.
        SharedPreferences sp = getPreferences(0);

        if (sp != null)
        {
            index = sp.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            boolean playSome = false;

            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so a paused session of this playlist is not replaced. For example, with
            // autoPlayTrack 3 and the service paused on the same playlist nothing plays, and
            // autoPlayTrack still becomes -1.
            if (autoPlayTrack >= 0)
            {
                Playlist latestPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.sameAs(latestPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false))
                {
                    playSome = true;
                }

                if (playSome)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (playFirstOnLoad)
            {
                Playlist latestPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.sameAs(latestPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false))
                {
                    playSome = true;
                }

                if (playSome)
                {
                    playTrack(0);
                }
            }

            // Cleared only when both playlist and service exist; otherwise onServiceConnected
            // still sees the request.
            playFirstOnLoad = false;
        }
    }

    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions, such as a row no longer bound to an adapter position, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index)
    {
        // The current index is set first so the adapter highlights the chosen row even if the
        // service is not yet available.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter
                = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;

        // The item is looked up through the adapter. Without an item or a bound service nothing is
        // sent to the service.
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null)
        {
            // The service is given this playlist and told to start at position 0 without resuming,
            // then the play action carries the track index.
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
            audioService.setResumeOnStart(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the title view makes the next updateControls fetch the title from the
            // service instead of keeping the old one.
            trackTitleView = null;

            // When the connection flag is false, the bind is made with the play intent so
            // onServiceConnected refreshes the controls; otherwise the controls refresh at once.
            if (audioServiceBound == false)
            {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file holding "REPEAT_MODE" and "PLAYLIST_MODE". Unlike
        // getPreferences, it is not tied to this activity class.
        return this.getSharedPreferences("com.privator.ali_bnmhmd.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The mode is applied to the service, the local playlist, the indicator and preferences in
        // turn; commit writes synchronously, so getRepeatMode sees the new value at once.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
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
        {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            // The local playlist is reshuffled on every switch to SHUFFLE, and the adapter is told
            // to redraw in the new order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }

        Playlist currentPlaylist = null;

        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's playlist is shuffled separately only when it is a different
                // object; after onServiceConnected adopted the service instance, both fields refer
                // to one playlist, and shuffling it twice would reorder it twice.
                boolean recreateShuffle = true;
                if (playlist != null) { recreateShuffle = !currentPlaylist.isSameInstance(playlist); }
                if (recreateShuffle) { currentPlaylist.shuffle(); }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // The stored name defaults to "OFF". valueOf throws IllegalArgumentException for a
            // name that is not a RepeatMode constant.
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        // mode is null only when no preferences object was returned. The fallback order is then
        // the local playlist, the service, and finally OFF.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // Same scheme as getRepeatMode, with "SEQUENTIAL" as the stored default and the same
            // fallback order.
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored; -1, returned when no row is fully visible,
            // becomes 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    // Playback state and current track are written only when a playlist exists;
                    // the list position is written regardless.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon when sharing is enabled, and it
        // is removed from the menu otherwise.
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is applied now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshing();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater and true go to the base class's three-argument onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                int shuffleModeID = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(shuffleModeID);

                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();

            if (repeatSubMenu != null)
            {
                // The "off" item is the default when the switch matches no case.
                int repeatModeID = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        repeatModeID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeID = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(repeatModeID);
                if (repeatModeItem != null) { repeatModeItem.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {

                String text = "";

                // When the service has a track, the text uses its title, unless the title is the
                // no_track placeholder, followed by a space and the item's uri. For example, title
                // "Song" with uri "u" gives the listening_to text for "Song" followed by " u".
                if (audioService != null && audioService.hasTrack())
                {
                    String track = audioService.getTitle();

                    if (track != null && track.length() > 0 && track.equals(getString(R.string.no_track)) == false)
                    {
                        text = getString(R.string.listening_to, track);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasUri())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = getListeningTo(playlist.getCurrentItem());
                }

                // With nothing to name, the text falls back to the app label from appLabelRes.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppLabels.getAppLabel(this, appLabelRes));
                }

                Intent shareIntent
                        = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.goto_current_track:
                // This item only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle cases leave handled false, so the item is also passed to
                // super.onOptionsItemSelected.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes are handled only when a playlist exists; otherwise the item goes
                // to the base class.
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
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // refreshPlaylistView can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        if (handled == false)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private boolean isPlayingCurrentPlaylist()
    {
        boolean playing = false;

        // False without a service or playlist. Many paths use this as their test that audioService
        // is non-null and playing our list.
        if (audioService != null && playlist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            playing = playlist.sameAs(currentPlaylist);
        }

        return playing;
    }

    public final @Override void buildContextMenu(ContextMenu menu, int position)
    {
        // Each entry's group id names the action and its item id is the row position;
        // onContextItemSelected decodes both. Invalid positions produce no menu.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null) { menu.setHeaderTitle(item.title); menu.add(6, position, 0, R.string.audio_context_menu_track_info); }
            else { menu.setHeaderTitle(R.string.audio_context_menu_title); }
            // The ringtone entry also requires a phone radio, checked by hasTelephony.
            if (ringtoneAllowed && hasTelephony()) { menu.add(1, position, 0, R.string.audio_context_menu_ringtone); }
            if (notificationAllowed) { menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); }
            if (alarmAllowed) { menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound); }
            if (shareAllowed) { menu.add(4, position, 0, R.string.audio_context_menu_share); }
        }
    }

    public @Override boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        // An item id of -1 cannot be a row, so it is passed to the base class.
        if (position == -1) { return super.onContextItemSelected(item); }
        switch (item.getGroupId())
        {
            // Groups 1 to 3 first need permission to write system settings, through
            // requestWriteSettings and onActivityResult, and then storage permission in
            // setRingtoneWithPermission.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings()) { setRingtoneWithPermission(1, position); }
                    else { requestWriteSettings(1, position); }
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings()) { setRingtoneWithPermission(2, position); }
                    else { requestWriteSettings(2, position); }
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings()) { setRingtoneWithPermission(3, position); }
                    else { requestWriteSettings(3, position); }
                }
                break;
            case 4:
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            String trackName = getListeningTo(selectedItem);
                            // An item with no title and no uri yields "", so the app label text is
                            // shared instead.
                            if (trackName.length() == 0)
                            {
                                trackName = getString(R.string.listening_to, AppLabels.getAppLabel(this, appLabelRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackName);
                        }
                        else { Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); }
                    }
                    else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
                    if (intent != null) { startActivity(intent); }
                }
                break;
            case 6:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        // Storing the item and showing dialog 3 starts the fetch, because
                        // onPrepareDialog for id 3 reads pendingTrackInfo.
                        selectedItem.source.isLive();
                        pendingTrackInfo = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Only remote, non-live items can be downloaded, so live streams and local
                    // tracks are skipped.
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.source.isLive())
                    {
                        // The play intent carries the track index, playlist id, manager prefix and
                        // title, plus a pending load intent for the saved JSON playlist, so the
                        // service can play once the download finishes. Separate request codes keep
                        // the two PendingIntents distinct.
                        int playIntentRequestCode = RequestCodes.nextRequestCode();
                        Playlist playlistCopy = playlist;
                        String title = selectedItem.title;
                        Intent playIntent
                                = new Intent("com.privator.ali_bnmhmd.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) { playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYLIST_ID", playlistCopy.id); }
                        playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYLIST_MANAGER_PREFIX", Audio528514_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) { playIntent.putExtra("com.privator.ali_bnmhmd.extra.TITLE", title); }
                        Intent loadPlaylistIntent = Audio528514_PlaylistManager.createLoadIntent(this, "Audio528514_playlist.json");
                        playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadPlaylistIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, playIntentRequestCode, playIntent, 0);
                        if (pendingPlayIntent != null)
                        {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the pending play intent goes
                            // through startService.
                            if (audioCacheService != null) { audioCacheService.startDownload(selectedItem.uri, false, true, pendingPlayIntent); }
                            else
                            {
                                Intent intent = new Intent("com.privator.ali_bnmhmd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY", true);
                                intent.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else { Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show(); }
                    }
                }
                break;
            case 12:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.source.isLive())
                    {
                        // Same as the case above but without auto-play: a direct call or a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) { audioCacheService.download(selectedItem.uri); }
                        else
                        {
                            Intent intent = new Intent("com.privator.ali_bnmhmd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing is sent.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) { audioCacheService.cancelDownload(selectedItem.uri); }
                }
                break;
            case 14:
            {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15:
            {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
                if (audioService != null && playlist != null)
                {
                    boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());

                    // Pause, stop and restart act only when the row is the current track of the
                    // playlist the service is playing.
                    if (samePlaylist && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }

                break;
            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());

                    if (samePlaylist && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }

                break;
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());

                    if (samePlaylist && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        // Restart seeks to 0 and zeroes the stored progress for the row. For a row
                        // that is not current, only the stored progress is zeroed, then the list
                        // redraws.
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            case 19:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        // Deletion goes straight to the bound cache service, or through a DELETE
                        // intent when it is not bound.
                        if (audioCacheService != null) { audioCacheService.deleteCachedFile(selectedItem.uri); }
                        else
                        {
                            Intent intent = new Intent("com.privator.ali_bnmhmd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when its guards skipped the action.
        return true;
    }

    /**
     * These flags gate the context menu entries and their handlers; all start true and nothing
     * here changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    private void setRingtoneWithPermission(final int type, final int index)
    {
        // The request is stored before any dialog so that the dialog and permission callbacks can
        // finish it later.
        pendingType = type;
        pendingPosition = index;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    public @Override void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the context group id, so
                                // onRequestPermissionsResult can map it back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio528514.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1; pendingPosition = -1; break;
                            default: pendingType = -1; pendingPosition = -1; break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public @Override void onCancel(DialogInterface dialog) { pendingType = -1; pendingPosition = -1; }
                };
                showPermissionDialog(message, okListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // With storage permission already granted, the group id is mapped to the
            // RingtoneManager type and the request is cleared.
            switch (type)
            {
                case 1: setRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(index, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and tells them apart by which; dismissing with
        // back runs cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    public @Override void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 are the group ids used in setRingtoneWithPermission. The stored row
        // is used because the callback does not carry it.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: { super.onRequestPermissionsResult(requestCode, permissions, grantResults); }
        }
        // The pending request is cleared after every result, including unknown codes passed to the
        // base class.
        pendingType = -1;
        pendingPosition = -1;
    }

    private void requestWriteSettings(final int type, final int index)
    {
        pendingType = type;
        pendingPosition = index;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            public @Override void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opens the system screen for granting this app permission to write
                        // settings; result code 50 is checked in onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.privator.ali_bnmhmd"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1; pendingPosition = -1; break;
                    default: pendingType = -1; pendingPosition = -1; break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public @Override void onCancel(DialogInterface dialog) { pendingType = -1; pendingPosition = -1; }
        };
        showPermissionDialog(message, okListener, cancelListener);
    }

    private boolean canWriteSettings()
    {
        // From API 23 (M) the permission is checked at runtime; earlier versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { return Settings.System.canWrite(this); }
        else { return true; }
    }

    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata audioResult)
    {
        // Clearing the task and pending item first lets a new fetch start even if the posted work
        // below runs late.
        currentTask = null;
        pendingTrackInfo = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // Removing dialog 3 drops the managed progress dialog so that it is rebuilt on
                    // the next showDialog(3).
                    removeDialog(3);

                    // StreamMetadata.empty() is compared by reference as the no-data value. A null or
                    // empty result shows only the item title, with no stream status.
                    if (audioResult != null && audioResult != StreamMetadata.empty())
                    {
                        String title = audioResult.getStreamName();
                        String newLine = System.getProperty("line.separator");

                        // A non-empty stream name is appended after a blank line. For example,
                        // item title "Song" and stream name "Radio" give "Song", an empty line,
                        // then "Radio".
                        if (title.length() > 0)
                        {
                            trackInfoTitle = audioItem.title + newLine + newLine + audioResult.getStreamName();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        StringBuilder trackInfoBuilder = new StringBuilder();
                        // Any non-zero online value counts as online. Five lines follow (status,
                        // listeners, peak, max, bitrate), joined by the platform line separator
                        // without a trailing one.
                        int statusStringRes = (audioResult.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String status = getString(statusStringRes);
                        trackInfoBuilder.append(status).append(newLine);
                        String currentListeners = getString(R.string.metadata_current_listeners, audioResult.currentListeners, audioResult.totalListeners);
                        trackInfoBuilder.append(currentListeners).append(newLine);
                        String peakListeners = getString(R.string.metadata_peak_listeners, audioResult.peakListeners);
                        trackInfoBuilder.append(peakListeners).append(newLine);
                        String maxListeners = getString(R.string.metadata_max_listeners, audioResult.maxListeners);
                        trackInfoBuilder.append(maxListeners).append(newLine);
                        String bitrate = getString(R.string.metadata_bitrate, audioResult.bitrate);
                        trackInfoBuilder.append(bitrate);
                        trackInfoShoutcast = trackInfoBuilder.toString();
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams have no tag fields, so artist, album and year are emptied and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Showing dialog 2 triggers onPrepareDialog, which copies these fields into
                    // the view.
                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
     */
    private boolean isNewHtml(String html) { return (html != null && html.equals(lastBadHtml) == false); }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is inflated without a parent because it becomes the dialog's content
                // view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the task and forgets the pending
                        // item only when a task is running.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        // The activity calls this before every show of a managed dialog, so each show refreshes
        // the text from the fields.
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional section (artist, album, year, stream status, description) is shown
                // only when its text is non-empty; otherwise its heading, rule and text are set to
                // GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so that it runs after layout, when the
                            // description has its final height; for example, a saved offset of 240
                            // is applied only once the content is that tall.
                            scrollView.post(new Runnable()
                                     {
                                         public void run()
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
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
            }
        }
        else if (id == 3)
        {
            if (pendingTrackInfo != null)
            {
                final AudioItem item = pendingTrackInfo;

                // Live streams are queried by StreamInfoTask unless the uri is already known to
                // give no data. Known-bad uris show the dialog at once with empty metadata.
                if (item.source.isLive())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackInfo = item;

                        StreamInfoTask.DownloadListener l = new StreamInfoTask.DownloadListener() {
                            public void onMetadata(StreamMetadata audioResult)
                            {
                                // remember a stream whose status page gave nothing, so it is not fetched again
                                if (audioResult == null || audioResult == StreamMetadata.empty())
                                {
                                    // A null or empty result is recorded, and the dialog is still
                                    // shown with just the title.
                                    lastBadHtml = item.uri;
                                }

                                showTrackInfo(item, audioResult);
                            }
                            public void onError(String html, int statusCode) {}
                        };

                        StreamInfoTask task = new StreamInfoTask(l);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackInfo = item;

                    MetadataCallback l = new MetadataCallback() {
                        public void onTrackInfo(TrackInfo track)
                        {
                            // The tags the task read fill the dialog; a null track leaves them empty.
                            currentTask = null;
                            pendingTrackInfo = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            trackInfoArtist = (track != null) ? track.artist : "";
                            trackInfoAlbum = (track != null) ? track.album : "";
                            trackInfoYear = (track != null) ? track.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Asset tracks are read with AssetInfoTask through a file descriptor; any
                    // other non-live item is queried by IcecastInfoTask using its uri.
                    if (item.hasAssetPath())
                    {
                        AssetInfoTask task = new AssetInfoTask(l);
                        currentTask = task;

                        try
                        {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // A non-empty playlist folder is prefixed. For example, folder "music"
                            // and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && "".equals(folder) == false)
                            {
                                path = folder + "/" + path;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // openFd failed, so the state is cleared and the progress dialog is
                            // replaced by an error toast on the handler.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackInfo = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(Audio528514.this, R.string.track_info_error, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        IcecastInfoTask task = new IcecastInfoTask(l);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // Dialog 3 shown without a pending item cannot fetch anything, so it is closed
                // with an error toast.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio528514.this, R.string.track_info_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code from requestWriteSettings. Once the settings permission exists,
        // the stored ringtone request continues into the storage permission step; otherwise it is
        // dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingPosition != -1) { setRingtoneWithPermission(pendingType, pendingPosition); }
            }
            else { pendingType = -1; pendingPosition = -1; }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        // Assumes telephony when no TelephonyManager is returned; PHONE_TYPE_NONE means no phone
        // radio.
        boolean telephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            telephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return telephony;
    }

    private void setRingtone(int position, int type)
    {
        boolean externalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        // Setting a sound needs mounted external storage; otherwise a toast names the sound type
        // and nothing else happens.
        if (Environment.MEDIA_MOUNTED.equals(state)) { externalStorageAvailable = true; }

        if (externalStorageAvailable == false)
        {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;

            if (item != null)
            {
                // Live streams cannot be set, and the ringtone type also needs a phone radio.
                // Notification and alarm sounds need only a valid non-live item.
                if (item.source.isLive())
                {
                    String typeName = getRingtoneTypeName(type);
                    String message = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                else if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The item, the playlist folder and the RingtoneManager type go to
                    // SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else { Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); }
        }
        else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
    }

    private String getRingtoneTypeName(int type)
    {
        String typeName = "";
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE: typeName = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: typeName = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: typeName = getString(R.string.alarm_sound); break;
            // Only the three RingtoneManager types used here have names; any other value throws.
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Builds a "listening to" line from the title and any album, artist or year, joined by ", " in
     * parentheses, then the link. For example, title "Song" and artist "Band" give "Song (Band)".
     */
    private String getListeningTo(AudioItem audioItem)
    {
        String trackName = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                trackName = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parts appear in the order album, artist, year, each separated by ", ". For
                // example, album "A" and year "Y" without an artist give "Song (A, Y)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackName = trackName + " (";

                    if (hasAlbum)
                    {
                        trackName = trackName + album;

                        if (hasArtist)
                        {
                            trackName = trackName + ", " + artist;
                        }

                        if (hasYear)
                        {
                            trackName = trackName + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackName = trackName + artist;

                        if (hasYear)
                        {
                            trackName = trackName + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackName = trackName + year;
                    }

                    trackName = trackName + ")";
                }

                // A non-empty uri is appended after a space.
                if (audioItem.hasUri())
                {
                    if (trackName.length() > 0)
                    {
                        trackName = trackName + " ";
                    }

                    trackName = trackName + audioItem.uri;
                }
            }
            else
            {
                // With no title, the uri is used. With neither, "" is returned.
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0)
                {
                    trackName = audioItem.uri;
                }
            }
        }

        // Only non-empty text is wrapped in listening_to; callers check for "" to substitute the
        // app label.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : trackName;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewID = view.getId();

            if (viewID == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands the service this playlist and sends the play action with the
                    // playlist's current index, or 0 with no playlist, and player type 0.
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;

                    if (playlist != null)
                    {
                        index = playlist.getCurrentIndex();
                    }

                    serviceIntent.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewID == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewID == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewID == R.id.prev)
            {
                // isPlayingCurrentPlaylist being true guarantees audioService is non-null here.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else
                {
                    // When the service is not playing this playlist, previous and next only move
                    // the local selection and redraw the list; nothing starts playing.
                    if (playlist != null)
                    {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
                }
            }
            else if (viewID == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
                }
            }
            else if (viewID == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast
                // confirming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewID == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each step.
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
                }
            }
        }
    }

    private void showRefreshing()
    {
        // Without the menu item yet, the request is remembered and onCreateOptionsMenu applies it.
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.action_refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshing()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    private void updateControls()
    {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The bar is live only when the service plays this playlist; the max becomes the track
            // duration so progress values are in the same units.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    int maxProgress = audioService.getDuration();
                    seekBar.setMax(maxProgress);

                    // The title is refreshed from the service when the title view was reset, no
                    // status is set, or the placeholder is showing.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        String title = audioService.getTitle();
                        setTrackTitle(title);
                    }

                    int progress = audioService.getPosition();

                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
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

                    // The one-second polling loop starts only while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekUpdateRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call. User drags are forwarded to the service
                // only while it still plays this playlist, but the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                setPlayButtonVisibility(audioService.isPlaying());
            }
            else
            {
                // Without playback of this playlist everything resets to the placeholder state:
                // disabled bar, zero times, no_track title, no blinking, and the list redraws.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTitleAnimation();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMS)
    {
        Intent i = new Intent("com.privator.ali_bnmhmd.Audio528514.PlaylistManager.action.LOAD", null, this, Audio528514_PlaylistManager.class);
        i.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", "Audio528514_playlist.json");
        // The age limit in milliseconds goes to the manager with the JSON file name.
        i.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(i);
    }

    private void savePlaylist()
    {
        Intent i = new Intent("com.privator.ali_bnmhmd.Audio528514.PlaylistManager.action.SAVE", null, this, Audio528514_PlaylistManager.class);
        i.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", "Audio528514_playlist.json");
        // The playlist reaches the manager through setLastPlaylist rather than the intent, so it
        // must be set before startService.
        Audio528514_PlaylistManager.setLastPlaylist(playlist);
        startService(i);
    }

    private void setPlayButtonVisibility(boolean playing)
    {
        // The pause button shows only while playing this playlist; exactly one of play and pause
        // is visible when both exist.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) { playButton = (ImageButton) this.findViewById(R.id.play); }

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

        if (pauseButton == null) { pauseButton = (ImageButton) this.findViewById(R.id.pause); }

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

    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SHUFFLE only changes the tint to textColor and keeps the current drawable; the other
        // states reset the drawable and use accentColor.
        ImageButton shuffleView = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleView != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (repeatView != null)
        {
            // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain icon but uses
            // textColor to show it is on.
            switch (mode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            // One Toast instance is reused and its text replaced on each call.
            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(String timeStr)
    {
        // These setters look their view up lazily and skip the update when the layout lacks it.
        if (totalTimeView == null) { totalTimeView = (TextView) this.findViewById(R.id.time_total); }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeStr);
        }
    }

    private void setCurrentTime(String timeStr)
    {
        if (currentTimeView == null) { currentTimeView = (TextView) this.findViewById(R.id.time_current); }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even without a view, because it is saved in the bundle and checked
        // against the no_track placeholder elsewhere.
        statusText = title;

        if (trackTitleView == null) { trackTitleView = (TextView) this.findViewById(R.id.track_title); }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void hideTitleAnimation()
    {
        // Stops blinking and leaves the time visible, in case the timer stopped while it was
        // hidden.
        if (progressUpdater != null && currentTimeView != null)
        {
            progressUpdater.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCached(String fromUri)
    {
        // True only when the cache service is bound, the uri is non-empty and a file exists at the
        // service's path for it.
        return (audioCacheService != null && fromUri != null && fromUri.length() > 0 && (new File(audioCacheService.getFilePath(fromUri))).exists());
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it
    private void updateServicePlaylist(Playlist updatedPlaylist)
    {
        if (audioService != null && updatedPlaylist != null)
        {
            Playlist serviceplaylist = audioService.getPlaylist();

            if (serviceplaylist != null)
            {
                Playlist.reset();

                // Reconciliation is needed only when the service's playlist is not equal to our
                // old one. If it is also not the same as the updated one, the service is playing
                // something else and is left alone.
                if (serviceplaylist.equalsPlaylist(playlist) == false)
                {
                    if (serviceplaylist.sameAs(updatedPlaylist) == false)
                    {
                        return;
                    }

                    int pos = serviceplaylist.getCurrentIndex();

                    // The service's own index is kept when its item matches the service's current
                    // item; otherwise the item is searched in the updated list, first by item and
                    // then by uri. For example, a track at index 4 that moved to index 2 is found
                    // at 2.
                    if (pos == -1 || AudioItem.isSame(serviceplaylist.getItem(pos), audioService.getCurrentItem()) == false)
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null)
                        {
                            pos = updatedPlaylist.indexOf(serviceItem);

                            if (pos == -1)
                            {
                                pos = updatedPlaylist.indexOf(serviceItem.uri);
                            }
                        }
                        else
                        {
                            pos = -1;
                        }
                    }

                    if (updatedPlaylist.isValidIndex(pos))
                    {
                        updatedPlaylist.setCurrentIndex(pos);
                    }
                }

                // The service's playback state is copied onto the new playlist before handing it
                // over, so the adapter shows the right status.
                updatedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(updatedPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.privator.ali_bnmhmd.Audio528514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // A service with no playlist, or the same playlist, counts as playing ours and is
                // given the loaded playlist below.
                boolean isPlaylistPlaying = false;

                if (audioService != null)
                {
                    Playlist latestPlaylist = audioService.getPlaylist();
                    isPlaylistPlaying = (latestPlaylist == null) ? true : latestPlaylist.sameAs(playlist);
                }

                Playlist.RepeatMode latestRepeatMode = getRepeatMode();
                Playlist.ShuffleMode latestShuffleMode = getShuffleMode();
                // The loaded playlist is taken from the manager's static holder, and the modes
                // stored in preferences override whatever it was saved with.
                Playlist latestPlaylist = Audio528514_PlaylistManager.getLastPlaylist();

                if (latestPlaylist != null)
                {
                    playlist = latestPlaylist;
                    playlist.repeatMode = latestRepeatMode;
                    playlist.shuffleMode = latestShuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back through the manager once it has been
                    // adjusted.
                    savePlaylist();

                    if (isPlaylistPlaying)
                    {
                        // isPlaylistPlaying can be true only when audioService was non-null.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (progressUpdater != null)
                        {
                            progressUpdater.start();
                        }
                    }
                }
            }
            else if ("com.privator.ali_bnmhmd.Audio528514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so the list is expanded from resources
                // instead.
                expandPlaylist();
            }
            else if ("com.privator.ali_bnmhmd.Audio528514.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaylistPlaying = false;

                if (audioService != null)
                {
                    Playlist latestPlaylist = audioService.getPlaylist();
                    isPlaylistPlaying = (latestPlaylist == null) ? true : latestPlaylist.sameAs(playlist);
                }

                Playlist.RepeatMode latestRepeatMode = getRepeatMode();
                Playlist.ShuffleMode latestShuffleMode = getShuffleMode();
                // Same as the load path but without saving here, since expandPlaylist asked the
                // manager to save after expanding; the spinner is then hidden.
                Playlist latestPlaylist = Audio528514_PlaylistManager.getLastPlaylist();

                if (latestPlaylist != null)
                {
                    playlist = latestPlaylist;
                    playlist.repeatMode = latestRepeatMode;
                    playlist.shuffleMode = latestShuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaylistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshing();
            }
            else if ("com.privator.ali_bnmhmd.Audio528514.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.privator.ali_bnmhmd.Audio528514.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // an expansion error changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() { super(); }

        @Override
        public void onReceive(Context context, Intent intent) { }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist, so another
            // screen's playback does not change these controls.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.privator.ali_bnmhmd.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.privator.ali_bnmhmd.extra.STATE");
                intent.getIntExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTitle());
                        }

                        // Preparing already shows the pause button and a zero time, before
                        // playback actually starts.
                        setPlayButtonVisibility(true);
                        hideTitleAnimation();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        setPlayButtonVisibility(false);
                        if (progressUpdater != null) { progressUpdater.start(); }
                        break;
                    case Playing:
                        updateControls();
                        setPlayButtonVisibility(true);
                        hideTitleAnimation();
                        break;
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        setPlayButtonVisibility(false);
                        hideTitleAnimation();

                        // A stop clears the title unless the placeholder is showing.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }

                        break;
                }
                // Each state change redraws the list so the row showing the playing track updates.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
                return;
            }

            if ("com.privator.ali_bnmhmd.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The new position comes in the SEEK_POSITION extra, defaulting to 0.
                    int position = intent.getIntExtra("com.privator.ali_bnmhmd.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.privator.ali_bnmhmd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.privator.ali_bnmhmd.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. While stopped, any other text is
                // blanked unless the placeholder is already showing.
                if (title != null && title.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            title = "";
                        }
                    }
                }
                else
                {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
                return;
            }

            if ("com.privator.ali_bnmhmd.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.privator.ali_bnmhmd.broadcast.ERROR".equals(action))
            {
                String errorString = intent.getStringExtra("com.privator.ali_bnmhmd.extra.ERROR_MESSAGE");
                // An error message replaces the track title; a missing message leaves the title
                // unchanged.
                if (errorString != null) { setTrackTitle(errorString); }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_SET".equals(action)) { }
            else if ("com.privator.ali_bnmhmd.SetRingtoneService.ERROR".equals(action)) { }
        }
    }

    /**
     * Raw AsyncTask that reconciles the cache service's per-track state with files on disk and
     * with current playback on a background thread, then redraws the list when something changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio528514 activity;

        public CacheSyncTask() { super(); }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // The result is ignored after cancellation, and the list is redrawn only on a change.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // Reads activity fields from the background thread; without a playlist or a bound
            // cache service nothing is checked and false is returned.
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // When cached files may not be used, checkFile is always false, so every
                // downloaded item has its flag cleared.
                boolean checkCacheFilesExist = CacheSettings.canUseCachedFiles();
                boolean autoDownload = CacheSettings.canStartDownloads();

                if (activity.audioService != null)
                {
                    boolean playingSamePlaylist = currentPlaylist.sameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared against
                    // AudioItem.none() instead of a real track.
                    AudioItem serviceItem = (playingSamePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = currentPlaylist.size();

                    for (int i = 0; i < count && isCancelled() == false; i += 1)
                    {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.sameTrack(serviceItem);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A downloaded flag whose file is gone is cleared. A DOWNLOADED
                                // status without the flag gets the flag if the file exists and
                                // otherwise falls back to NONE; both count as changes.
                                if (cacheItem.downloaded)
                                {
                                    boolean checkFile = checkCacheFilesExist && activity.isCached(uri);

                                    if (checkFile == false)
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState state = cacheItem.status;

                                    if (state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        changed = true;
                                        boolean checkFile = checkCacheFilesExist && activity.isCached(uri);

                                        if (checkFile)
                                        {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.status;

                                // Queued remote, non-live items are downloaded when automatic
                                // downloads are allowed. A PLAYING or STREAMING status on any row
                                // other than the service's current track becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.source.isLive())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if ((playingSamePlaylist && isCurrentTrack) == false)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and a stopped service leaves it
                            // unchanged.
                            if (playingSamePlaylist && isCurrentTrack)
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

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the file checks are done; no playback status
                    // is touched.
                    int count = currentPlaylist.size();

                    for (int i = 0; i < count && isCancelled() == false; i += 1)
                    {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    boolean checkFile = checkCacheFilesExist && activity.isCached(uri);

                                    if (checkFile == false)
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState state = cacheItem.status;

                                    if (state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean checkFile = checkCacheFilesExist && activity.isCached(uri);

                                        if (checkFile)
                                        {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) { AudioCacheService audioCacheService = activity.audioCacheService; }
            // Boxed so that onPostExecute can unbox it as the changed flag.
            return new Boolean(changed);
        }
    }

}
