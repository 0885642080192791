/*
 * Runs an audio player screen that shows a playlist in a RecyclerView, binds AudioService for
 * playback and AudioCacheService for downloads, and reacts to local broadcasts from both services
 * and from the playlist manager service. onCreate builds the playlist directly from resource
 * arrays. When the track list is expandable, it instead asks the manager to load a saved JSON copy
 * and waits for a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast before showing a list. onStart
 * binds both services and registers the receivers, and onStop saves the playlist, unbinds the
 * services and unregisters the receivers. Context menu entries lead to ringtone setting through a
 * chain of permission checks, to sharing, to cache actions, or to a track info dialog filled by
 * background metadata tasks.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
 * The activity itself is the track-selection, context-menu and click listener for its
 * PlaylistAdapter and control buttons. Row taps, row menus and button presses therefore all arrive
 * in onTrackSelected, buildContextMenu, onContextItemSelected and onClick on this same instance.
 */
public class Audio528523 extends AndromoActivity
                                implements PlaylistAdapter.OnTrackClickListener,
                                           PlaylistAdapter.OnTrackContextListener,
                                           View.OnClickListener {
    // Intent extra key names
    public static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    // Intent mode values
    public static final String VALUE_FROM_NOTIFICATION = "fromNotification";

    // Saved instance state keys
    private static final String STATE_PENDING_TRACK_ITEM = "GettingTrackInfo";
    /**
     * Keys under which onSaveInstanceState stores the track info dialog fields, the refresh flags
     * and the status text. onCreate reads the same keys back, so a renamed key has to change in
     * both places or the value silently restores as null, 0 or false.
     */
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    /**
     * refreshPending is saved so that a spinner requested before the options menu existed is still
     * shown once onCreateOptionsMenu runs in the recreated activity.
     */
    private static final String STATE_REFRESH_PENDING = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    /**
     * The expandable flag is restored rather than recomputed after recreation, which keeps
     * onRestart and onStop deciding the same way as before the rotation.
     */
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    // Action / Intent keys
    private static final String ACTION_DOWNLOAD = "com.privator.ali_bnmhmd.AudioCache.action.DOWNLOAD";
    /**
     * Carries the stream URI to AudioCacheService when that service is started by intent, not
     * called through the bound cacheService. The download and delete intents use it.
     */
    private static final String EXTRA_FROM_URI = "com.privator.ali_bnmhmd.extra.FROM_URI";

    // Shared prefs keys
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both mode keys live in the getPrefs file and hold enum names. They are read back with
     * valueOf, so a renamed enum constant makes a stored value throw IllegalArgumentException.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private static boolean debugMode = true;

    // Saved instance state.
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog. showTrackInfo or the metadata callbacks fill it,
     * onPrepareDialog reads it, and the saved state carries it across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info was asked for from the context menu. It is non-null while a fetch is due or
     * running, and it is saved so the fetch can be started again when the progress dialog is
     * prepared after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Metadata task in flight. It is kept so onDestroy and the progress dialog's cancel listener
     * can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Written by the stream info task's error callback and read by isNewTrackInfo. It is volatile
     * so that a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open. The dialog's OK and cancel listeners clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean trackInfoShowing;
    /**
     * True when the track resources have to be expanded by the playlist manager. This flag turns
     * on the load on create, the reload on restart and the save on stop.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the playlist and the service are present.
     * refreshPlaylistView and onServiceConnected check it and clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Records a spinner request made while refreshItem was still null, so that onCreateOptionsMenu
     * can show the spinner later.
     */
    private boolean refreshPending;
    /**
     * Decides whether the options menu keeps its refresh item. It becomes true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * Last text passed to setTrackTitle. updatePlayerState and the receivers compare it with the
     * no_track string to decide whether the visible title may be replaced or cleared.
     */
    private String statusText;

    // Intent parameters.
    int accentColorIndex = -1;

    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen under the
     * "material" key can be reached.
     */
    static private AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    // Update intervals
    private static final long PLAYLIST_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000; // 24 hours

    // Media player.
    protected RecyclerView recyclerView;
    /**
     * savePosition reads the first fully visible row from it, and refreshPlaylistView scrolls back
     * to the stored row through it.
     */
    protected LinearLayoutManager layoutManager;

    // Activity parameters and internal state.
    private Playlist playlist;
    private CacheHelper cacheHelper;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set back to null in onStop. A non-null field therefore means the receiver
     * is currently registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate. Every receiver is registered through it, so only broadcasts sent within
     * this process arrive.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * One Toast is reused by showToast, so quick taps on shuffle or repeat replace the text on
     * screen instead of queueing new toasts.
     */
    private Toast toast = null;

    // Activity status
    private int accentColor = -536870913;
    /**
     * accentColor and tintColor start at a fixed default until applyThemeColors replaces them. The
     * accent marks active controls and labels; the tint marks the inactive shuffle and repeat
     * indicators.
     */
    private int tintColor = -536870913;
    /**
     * Last swatch color from onToolbarSwatchReady, painted behind the music controls bar.
     */
    private int toolbarColor;

    // Context menu options
    private boolean ringtoneOption = true;
    /**
     * These flags decide which context menu entries buildContextMenu adds and which groups
     * onContextItemSelected acts on. All of them start true.
     */
    private boolean notificationOption = true;
    private boolean alarmOption = true;
    private boolean shareOption = true;
    /**
     * Decides whether the toolbar share action stays in the options menu or is removed.
     */
    private boolean shareMenuOption = true;

    /**
     * The refresh item of the options menu. It is null before the menu is built, or when
     * refreshNeeded is false. The spinner helpers check it before touching the item.
     */
    private MenuItem refreshItem;

    // View elements
    private View trackInfoView;
    /**
     * Looked up again on each updatePlayerState and cleared in onStop. The seek listener,
     * progressUpdater and the position broadcast only act while it is non-null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTime. The blink runnable toggles its visibility while playback
     * is paused.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cleared in onStop and after playTrack starts a track. A null titleView lets
     * updatePlayerState write the service's title again.
     */
    private TextView titleView;
    /**
     * Play and pause share one slot. When both buttons are found, updatePlayControls keeps exactly
     * one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The blink runnable first applies this value and then flips it, so the time view alternates
     * between visible and invisible on every tick.
     */
    private boolean blinkVisible = false;

    // Display rotation at creation
    private int lastRotation = -1;

    // Active media services and parameters
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * playerBound becomes true in onServiceConnected. bindRequested marks a bind that was issued
     * but not yet connected, so onStart binds only once and onStop unbinds when either flag is
     * set.
     */
    private boolean playerBound;
    private boolean bindRequested;
    /**
     * Holds the return value of bindService. A failed bind leaves it false, so onStop skips
     * unbinding and the next onStart tries again.
     */
    private boolean cacheBound;

    /**
     * The Handler is created while the activity is constructed on the main thread, so runnables
     * posted from metadata callbacks run on the main thread.
     */
    private final Handler handler = new Handler();

    // Cache management task
    private CacheSyncTask cacheSyncTask;

    // Blinks the current time display while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks do nothing until setCurrentTime has looked up and cached the time view.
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


    @Override
    protected boolean isParentReachable() {
        // Delegates the reachability check to the shared ParentChecker with the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio528523_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first because onStart registers every receiver through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio528523_activity_title);

        // Replaces the music_controls stub with the music_controls layout. With setInflatedId(-1),
        // the inflated root keeps the id its own layout declares, which onToolbarSwatchReady later
        // finds as R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not cached yet. Every control click is routed to
        // onClick on this activity.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Current track, duration, playlist controls
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes never change its own size,
        // so notifyDataSetChanged redraws rows without a full relayout of the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Look up the app label index used in share texts.
        if (accentColorIndex == -1) {
            accentColorIndex = AppLabels.getThemeIndex(this);
        }
        boolean restoringTrackInfo = false;
        Intent intent = getIntent();

        // restoringTrackInfo records that the track info dialog or its fetch was active before recreation.
        // It changes the maximum age of the playlist load below.
        if (savedInstanceState != null) {
            // Restore the saved state.
            trackInfoShowing = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            restoringTrackInfo = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);

            // A saved pending item means an info fetch was under way. It counts as a restore,
            // which makes the playlist load below use a maximum age of 0.
            pendingTrackItem = savedInstanceState.getParcelable(STATE_PENDING_TRACK_ITEM);
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            // Restoring the status text also puts it back into the title view at once, before any
            // service state arrives.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Both refresh flags decide later whether the menu keeps its refresh item and whether
            // the spinner shows right away.
            refreshPending = savedInstanceState.getBoolean(STATE_REFRESH_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        // Intent extras are read only on a fresh start. A recreated instance keeps autoPlayTrack
        // at -1, so a rotation does not start the requested track again.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. A value of 0 or more is played by
            // refreshPlaylistView or by the player connection, whichever first sees both the
            // playlist and the service.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);

            intent.getBooleanExtra(Audio528523.VALUE_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // When the manager is not loading, this activity decides how to obtain the playlist.
        // Otherwise a load is already running and its broadcast will deliver the list.
        if (!Audio528523_PlaylistManager.isLoading(this)) {
            // Checks the track type and file arrays to decide whether the manager has to expand
            // them.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio528523_track_types,
                    R.array.Audio528523_track_files);
            if(playlistExpandable) {
                refreshNeeded = true;

                // 0 is passed while the track info dialog or its fetch is being restored;
                // otherwise PLAYLIST_MAX_AGE_MILLIS is the maximum age.
                long maxAge = 0;
                // Example: a fresh start with no dialog passes 86,400,000 ms (24 × 60 × 60 × 1000,
                // one day). A restored info dialog or fetch passes 0.
                if (!trackInfoShowing && !restoringTrackInfo) {
                    maxAge = PLAYLIST_MAX_AGE_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable track list is built synchronously from the four resource
                // arrays, with the stored shuffle and repeat modes, and shown at once without the
                // manager.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistKey = PLAYLIST_BASEPATH_A;

                final Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this,
                        R.array.Audio528523_track_files,
                        R.array.Audio528523_track_titles,
                        R.array.Audio528523_track_descriptions,
                        R.array.Audio528523_track_types);
                trackBuilder.autoMode = Playlist.AutoMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The playlist records this activity's class name as its player class.
                trackBuilder.playerClassName = this.getClass().getName();

                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start computes the expandable flags here. After recreation they were
            // already read from the saved state above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio528523_track_types,
                        R.array.Audio528523_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Show the spinner while the playlist manager is still updating.
            if(Audio528523_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Assume that the volume is to be controlled during the lifetime of this
        // activity.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Requests the content ad into contentAdLayout. onDelayedAdLoad repeats this call later.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is kept in lastRotation when a display is available.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no accent was supplied, so applyThemeColors reads the accent from the toolbar
        // theme.
        applyThemeColors(-1);
    }

    /**
     * Sets accentColor from the argument, or from the toolbar theme style when the argument is -1.
     * It then sets tintColor from that style with accentColor as the fallback, and paints the
     * labels and icons. A theme lookup result of 0 means no toolbar theme, and the previous color
     * stays.
     */
    private void applyThemeColors(int toolbarAccent) {
        // See if we have a colored toolbar.
        if (toolbarAccent == -1) {
            final int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.readStyleColor(ThemeUtils.resolveThemeStyle(this, themeResId));
            }
        } else {
            accentColor = toolbarAccent;
        }

        // Tint color for the inactive shuffle and repeat indicators.
        tintColor = accentColor;
        // The theme is resolved again here because the first lookup only runs when no accent was
        // passed in.
        final int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.readStyleColor(ThemeUtils.resolveThemeStyle(this, themeResId), accentColor);
        }

        // Update label colors.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        ImageView nextView = (ImageView) findViewById(R.id.prev);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators take the tint, not the accent. updateShuffleIcon and
        // updateRepeatIcon later switch them to the accent while their mode is active.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Colors the music controls to match the toolbar swatch.
     *
     * @param swatchColor The chosen swatch color
     * @param accentColor The suggested accent color
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // -1 marks a missing swatch, and then the controls' background stays as it is. A suggested
        // accent of -1 also falls back to the theme in applyThemeColors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llayout != null) {
                llayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind is issued only once. bindRequested stays true until onStop, covering the gap
        // before onServiceConnected sets playerBound.
        if ((!playerBound) &&
                (!bindRequested)) {
            bindRequested = true;
            // The START action with player type 0 goes to AudioService. BIND_AUTO_CREATE creates
            // the service if it is not already running.
            final Intent intent = new Intent("com.privator.ali_bnmhmd.audio.action.START",
                    null,
                    Audio528523.this,
                    AudioService.class);
            intent.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns false when the service cannot be bound. cacheBound then stays false,
        // and the next onStart tries again.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver. The receiver ignores each of
            // them unless the service is playing this screen's playlist.
            IntentFilter intentFilter = new IntentFilter("com.privator.ali_bnmhmd.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.privator.ali_bnmhmd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.privator.ali_bnmhmd.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.privator.ali_bnmhmd.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.privator.ali_bnmhmd.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter rintentFilter = new IntentFilter("com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_SET");
            rintentFilter.addAction("com.privator.ali_bnmhmd.SetRingtoneService.ERROR");
            rintentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, rintentFilter);
            }
        }

        // Playlist manager results arrive here. LOADED and EXPANDED mean a new list is available
        // from Audio528523_PlaylistManager.getCurrentPlaylist, NOT_LOADED starts an expansion, and
        // ERROR can stop the spinner.
        if (playlistReceiver == null) {
            final IntentFilter pintentFilter = new IntentFilter("com.privator.ali_bnmhmd.Audio528523.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pintentFilter.addAction("com.privator.ali_bnmhmd.Audio528523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pintentFilter.addAction("com.privator.ali_bnmhmd.Audio528523.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pintentFilter.addAction("com.privator.ali_bnmhmd.Audio528523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pintentFilter.addAction("com.privator.ali_bnmhmd.Audio528523.PlaylistManager.broadcast.ERROR");
            pintentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, pintentFilter);
            }
        }

        // Refresh the player controls.
        updatePlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are synced again when the activity returns from being stopped.
        // A manager status of EXPANDED starts a fresh expansion, SAVED reloads the file with the
        // one-day limit, and any other status does nothing.
        if(playlistExpandable) {
            AdLoader.resume();

            final PlaylistStatus status = Audio528523_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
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
        // Stores the visible row and the current track on every pause, so refreshPlaylistView can
        // scroll back even if the process is later killed.
        savePosition();

        // Cleared on every pause. onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change is under way.
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad again into the same layout once the delayed ad load fires.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so two writes of
        // the same file are not started at once.
        if (playlistExpandable  && (!Audio528523_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // The sync task holds a reference to this activity. Cancelling it here makes onPostExecute
        // skip the adapter update after the stop.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested also counts here, because a bind issued before the connection arrives
        // still has to be undone.
        if (playerBound || bindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the local broadcast receivers.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached title and seek bar views makes setTrackTitle and updatePlayerState
        // look them up again after a restart. Until then, position broadcasts are ignored.
        titleView = null;
        seekBar = null;

        // Also clears refreshPending, so a stopped screen does not bring back a stale spinner.
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancels the running metadata fetch and forgets its item before the activity is
        // destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        // Stops the pause blink so its timer no longer toggles a view of a destroyed activity.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping state; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending. onCreate treats a present item as an info request
        // to restore.
        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_PENDING_TRACK_ITEM, pendingTrackItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, trackInfoShowing);

        // The scroll offset is read from the live dialog only while it shows. Otherwise no offset
        // is saved, and onCreate restores it as 0.
        if ((trackInfoShowing) && (trackInfoView != null)) {
            final View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_REFRESH_PENDING, refreshPending);
        outState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        // The status text is saved even when it is the no_track string, so the restored title
        // matches what was visible.
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The saved state is restored in onCreate().
    }

    /**
     * Asks the playlist manager service to expand and save the playlist, and
     * shows the refresh spinner.
     */
    private void expandPlaylist() {
        // The EXPAND intent names the four resource arrays, the JSON file and SAVE_AFTER_EXPANDING
        // true, so the manager writes the result once it is built.
        Intent expandIntent = new Intent("com.privator.ali_bnmhmd.Audio528523.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio528523_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = PLAYLIST_BASEPATH_A;
        builder.autoMode = Playlist.AutoMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playerClassName = this.getClass().getName();

        // Set before startService. The intent itself carries only resource ids and a file name,
        // not the playlist or its modes.
        Audio528523_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528523_track_files);
        expandIntent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528523_track_titles);
        expandIntent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528523_track_descriptions);
        expandIntent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528523_track_types);

        expandIntent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", "Audio528523_playlist.json");

        expandIntent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner stays until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides
        // it.
        showRefreshSpinner();
    }

    /**
     * Attaches a PlaylistAdapter on the first call and swaps the playlist into it on later calls.
     * It then scrolls to the row stored by savePosition and starts a requested track when the
     * service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                                this,
                                                                this,
                                                                playlist,
                                                                R.layout.audio_list_row_audio528523));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own preference file, the same one savePosition writes
        // listIndex to. When nothing is stored, row 0 is used.
        SharedPreferences sP = getPreferences(Context.MODE_PRIVATE);
        if(sP != null) {
            int listIndex = sP.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start a requested track, either the one passed in with the intent
        // or the first one when auto play is pending.
        if (playlist != null) {
            // Without a service the request waits. The player connection's onServiceConnected
            // checks autoPlayTrack and autoPlayPending again.
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    final boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                    // A requested track starts only if the service is stopped, or paused on a
                    // different playlist. Example: paused on this playlist gives no playback;
                    // paused on another list starts the track.
                    if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    // The request is used up even when the checks skip playback, so it fires at
                    // most once.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    final boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was requested, so the reset of autoPlayPending below is not needed.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(final int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Set up the given track and play.
     *
     * @param index The track index in the playlist
     */
    private void playTrack(final int index) {
        // The index is stored in the playlist even when the adapter or service is missing. A later
        // tap on play starts from that index, because onClick reads getCurrentIndex.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback is sent only if the adapter has an item at this index and the service is bound.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            // The service receives the playlist and is told to start at position 0 without
            // resuming, before the PLAY intent with the track index is sent.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    Audio528523.this,
                    audioService.getClass());
            intent.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX", index);
            startService(intent);
            // With titleView null, the updatePlayerState call below writes the new track's title
            // from the service.
            titleView = null;
            // If the connection has dropped, the same intent is used to bind again, and the state
            // refresh waits for onServiceConnected.
            if (!playerBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerState();
        }
    }

    /**
     * Mode preferences live here, separate from the getPreferences file that holds the list
     * position. The file stores REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.privator.ali_bnmhmd.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the icon, and stores the
     * enum name. toastLabel is shown only when non-empty; the options menu passes null to skip the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastLabel) {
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
                editor.putString(REPEAT_MODE, mode.name());
                // commit writes synchronously, so getRepeatMode called right after, for example by
                // onPrepareOptionsMenu, returns the new value.
                editor.commit();
            }
        }

        if ((toastLabel != null) && (toastLabel.length() > 0)) {
            showToast(toastLabel);
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, and stores the mode name. toastLabel is shown only when non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastLabel) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders this playlist at once. Switching to SEQUENTIAL only
            // changes the mode field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }
        Playlist mPlaylist = null;
        if (audioService != null) {
            mPlaylist = audioService.getPlaylist();
        }
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;

            // Only reshuffle the service's playlist if it does not already
            // match ours.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When the service holds the very same object, it was already shuffled above,
                    // so shuffling again is skipped.
                    if (!mPlaylist.isSameInstance(playlist)) {
                        mPlaylist.shuffle();
                    }
                } else {
                    mPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastLabel != null) && (toastLabel.length() > 0)) {
            showToast(toastLabel);
        }
    }

    /**
     * Reads the stored name, with OFF as the default, and valueOf throws on an unknown name. The
     * fallbacks below run only when the prefs object is null: the playlist's mode first, then the
     * service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }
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
     * Reads the stored name, with SEQUENTIAL as the default. As in getRepeatMode, the playlist,
     * service and SEQUENTIAL fallbacks are reached only when the prefs object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Store the list position and the current track.
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }

        // -1 comes back when no row is fully visible, for example in an empty list, and is stored
        // as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences sP = getPreferences(Context.MODE_PRIVATE);
        if (sP != null) {
            SharedPreferences.Editor editor = sP.edit();
            if(editor != null) {
                editor.putInt("listIndex", listIndex);
                // The playback state name and current track index are stored only when a playlist
                // exists.
                if(playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Inflate the options menu and keep a reference to the refresh item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareMenuOption set, the share item stays in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only expandable playlists keep the refresh item. A spinner requested before the menu
        // existed is shown now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshPending) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the shuffle and repeat menu items that match the current modes.
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu submenu = modeMenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem item;
                final Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null) {
            SubMenu submenu = modeMenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem item;
                final Playlist.RepeatMode mode = getRepeatMode();
                // An unknown repeat mode checks the off item, the same as OFF.
                switch (mode) {
                    case OFF:
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Handle an Option Menu selection.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // This item always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The shuffle items leave result false, so super.onOptionsItemSelected also receives
            // them after the mode has changed.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // A repeat change needs a playlist. Without one, the item falls through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share: {
            	String trackInfo = "";
                // The share text prefers the service's current title plus the track URI, and skips
                // a title equal to no_track. Example: title "T" and uri "U" give the listening_to
                // text for "T", then a space and "U".
                if ((audioService != null) && audioService.hasTrack()) {
                    final String title = audioService.getTitle();
                    if ((title != null) &&
                            (title.length() > 0)) {
                        if (!title.equals(getString(R.string.no_track))) {
                            trackInfo = getString(R.string.listening_to, title);
                        }
                    }
                    final AudioItem track = audioService.getCurrentItem();
                    if((track != null) && (track.hasUri())) {
                        if(trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += track.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackInfo = describeTrack(playlist.getCurrentItem());
                }
                // Empty text falls back to the listening_to string with the app label.
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppLabels.getAppLabel(this, accentColorIndex));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.refresh:
                // The row position is saved before the expansion replaces the list, so
                // refreshPlaylistView can scroll back to it.
                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                // Stopping is allowed even when another playlist is playing.
                if (audioService != null) {
                    // The stop action is sent to whatever class the bound service is, without
                    // checking which playlist it plays.
                    final Intent svIntent = new Intent(audioService.getStopAction(),
                            null,
                            Audio528523.this,
                            audioService.getClass());
                    startService(svIntent);
                }
                result = true;
                break;
        }

        // Items left unhandled, and handled ones that left result false, still reach super.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is known and plays a playlist that sameAs ours. Controls,
     * broadcasts and the seek bar act on the service only then.
     */
    private boolean isPlaylistActive() {
        boolean result = false;
        if (audioService != null) {
            if(playlist != null) {
                result = playlist.sameAs(audioService.getPlaylist());
            }
        }

        return result;
    }

    /**
     * Build the context menu for a playlist item.
     *
     * @param menu The context menu that we will be building for a specific list item.
     * @param position The item in the playlist for which we are building a menu.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu,
                                        final int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem track = playlist.getItem(position);

        if (track != null) {
            menu.setHeaderTitle(track.title);
            // Track info is offered only when the playlist has an item at this position.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if(ringtoneOption) {
            // The ringtone entry is added only on devices with telephony.
            if (isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if(notificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID carries the track position in the playlist.
        final int position = item.getItemId();
        // -1 is not a track position, so the item is handed to super.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent msgIntent = null;

        switch (item.getGroupId()) {
            case 1:
                // Writing system settings needs a separate permission on
                // Android 6.0 and above.
                if (ringtoneOption) {
                    // With write access to system settings, the chain continues to the storage
                    // permission check. Otherwise the user is sent to the system screen first, and
                    // onActivityResult resumes with the same code and position. Groups 2 and 3
                    // follow the same path.
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, position);
                    } else {
                        ensureSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                // Writing system settings needs a separate permission on
                // Android 6.0 and above.
                if (notificationOption) {
                    if(canWriteSettings()) {
                        ensureStoragePermission(2, position);
                    } else {
                        ensureSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                // Writing system settings needs a separate permission on
                // Android 6.0 and above.
                if (alarmOption) {
                    if(canWriteSettings()) {
                        ensureStoragePermission(3, position);
                    } else {
                        ensureSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareOption) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String trackInfo = describeTrack(track);
                            // describeTrack returns empty only when the item has neither a title
                            // nor a URI. The app label then fills in.
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, AppLabels.getAppLabel(this, accentColorIndex));
                            }

                            msgIntent = new Intent(Intent.ACTION_SEND);
                            msgIntent.setType("text/plain");
                            msgIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (msgIntent != null) {
                        startActivity(msgIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.source.isLive();
                        // Storing the item and opening the progress dialog is enough.
                        // onPrepareDialog then picks and starts the right metadata task.
                        pendingTrackItem = track;
                        showDialog(Audio528523.DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if ((track != null) && track.isRemote() && !track.source.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodes.nextRequestCode().
                        // PendingIntent matching ignores extras, so reusing a code with flags 0
                        // would return an existing PendingIntent that still carries another
                        // track's extras.
                        final String streamUri = track.uri;

                        // Make sure we request that playback begins immediately
                        final int requestCode = RequestCodes.nextRequestCode();
                        // This PLAY intent is wrapped in a PendingIntent for the cache service. It
                        // carries the position, player type 0, the playlist id, the manager prefix
                        // and the title.
                        final Intent playIntent = new Intent("com.privator.ali_bnmhmd.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra(
                                "com.privator.ali_bnmhmd.extra.PLAYLIST_MANAGER_PREFIX", Audio528523_PlaylistManager.getActionPrefix());

                        // Set the heading that will appear in the notification.
                        final String title = track.title;
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.privator.ali_bnmhmd.extra.TITLE", title);
                        }

                        // Set up the PendingIntent to retrieve the playlist if necessary.
                        final Intent loadIntent =
                                Audio528523_PlaylistManager.createLoadIntent(this, "Audio528523_playlist.json");
                        // A second PendingIntent, under its own request code, lets the receiver
                        // reload the saved playlist from the JSON file.
                        playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));

                        // The cache service starts playback through this PendingIntent
                        // once the download completes.
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service the download starts directly. Otherwise
                            // the DOWNLOAD action with AUTOPLAY true carries the same
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(streamUri, false, true, pendingIntent);
                            } else {
                                final Intent adIntent = new Intent(ACTION_DOWNLOAD,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                adIntent.putExtra(EXTRA_FROM_URI, streamUri);
                                adIntent.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY", true);
                                adIntent.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(adIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Downloads without autoplay. Live streams and non-remote items are skipped.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if ((track != null) && track.isRemote() && !track.source.isLive()) {
                        String mediaUri = track.uri;
                        if (cacheService != null) {
                            cacheService.download(mediaUri);
                        } else {
                            Intent adIntent = new Intent(ACTION_DOWNLOAD,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            adIntent.putExtra(EXTRA_FROM_URI, mediaUri);
                            adIntent.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY", false);
                            startService(adIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    // Cancelling works only through the bound cache service; no intent fallback is
                    // sent.
                    if (cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the track at the position.
            case 14:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pausing happens only when the service plays this playlist and the position is
                // its current track.
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.sameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setResumeOnStart(false);
                                startService(new Intent(audioService.getPauseAction(),
                                        null,
                                        Audio528523.this,
                                        audioService.getClass()));
                            }
                        }
                    }
                }
                break;
            case 17:
                // Stopping follows the same rule as pause: this playlist and its current track
                // only.
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.sameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setResumeOnStart(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(),
                                        null,
                                        Audio528523.this,
                                        audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                }
                break;
            case 18:
                // Resets the stored progress of the track to 0. The current track of the active
                // playlist is also seeked to 0. Other tracks need the bound cache service, and the
                // list is redrawn only when something changed.
                boolean track_changed = false;

                if ((audioService != null) && (playlist != null)) {
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        track_changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        track_changed = true;
                    }

                    if (track_changed) {
                        final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // The cached file of the track is deleted through the bound service, or through
                // the DELETE intent when the service is not bound.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        final String streamUri = track.uri;
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(streamUri);
                        } else {
                            Intent adIntent = new Intent("com.privator.ali_bnmhmd.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            adIntent.putExtra(EXTRA_FROM_URI, streamUri);
                            startService(adIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, including groups whose conditions skipped the action.
        return true;
    }

    /**
     * Stores the request code and track so the dialog listener and onRequestPermissionsResult can
     * finish the same request. With WRITE_EXTERNAL_STORAGE already granted, it calls setAsRingtone
     * at once with the matching RingtoneManager type (1 ringtone, 2 notification, 3 alarm) and
     * clears both fields.
     */
    private void ensureStoragePermission(int requestCode, int trackNum) {
        pendingRequestCode = requestCode;
        pendingExtra = trackNum;

        final int permissionCheck =
                ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the explanation dialog comes first,
            // and only its OK button requests the permission. The cancel button or the back key
            // forgets the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            /** Requests the permission, or forgets the pending request.
                             *
                             * @param dialog The dialog that's being displayed.
                             * @param whichButton The button that was pressed.
                             */
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio528523.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingExtra = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            /** Forgets the pending request when the user cancels.
                             *
                             * @param dialog The dialog that was canceled.
                             */
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingExtra = -1;
                            }
                        });
            } else {
                // The result arrives in onRequestPermissionsResult with the same code, where
                // pendingExtra supplies the track.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackNum, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackNum, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingExtra = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by whichButton. The cancel
     * listener covers the back key and touches outside the dialog.
     */
    private void showPermissionDialog(final String explanation,
                                      final DialogInterface.OnClickListener clicker,
                                      final DialogInterface.OnCancelListener canceler) {
        new android.support.v7.app.AlertDialog.Builder(Audio528523.this)
                .setMessage(explanation)
                .setPositiveButton(android.R.string.ok, clicker)
                .setNegativeButton(android.R.string.cancel, clicker)
                .setOnCancelListener(canceler)
                .create()
                .show();
    }

    /**
     * Take action based on the user's permission choice.  If a particular operation
     * required the permission, invoke the action again so the user does not have
     * to.
     *
     * @param requestCode The RequestCode that was provided to requestPermissions(int, String[], int).
     * @param permissions The requested permissions.
     * @param grantResults The grant results, PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which Android returns when the request is
                // interrupted, counts as denied.
                if (grantResults.length > 0 &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, whether granted or not.
        pendingRequestCode = -1;
        pendingExtra = -1;
    }

    /**
     * Ask for the permission that is necessary for the Android system to
     * change the device's ringtone, notification sound, or alarm.
     *
     * @param requestCode The RequestCode that was provided to requestPermissions(int, String[], int).
     * @param trackNum The track in the playlist.
     */
    private void ensureSettingsPermission(int requestCode, int trackNum) {
        // Stores the request so onActivityResult can continue it after the user returns from the
        // system settings screen.
        pendingRequestCode = requestCode;
        pendingExtra = trackNum;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    /** Opens the system settings screen, or forgets the pending request.
                     *
                     * @param dialog The dialog that's being displayed.
                     * @param whichButton The button that was pressed.
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this package. Request
                                // code 50 routes the return to onActivityResult.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.privator.ali_bnmhmd"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingExtra = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    /** Forgets the pending request when the user cancels.
                     *
                     * @param dialog The dialog that was canceled.
                     */
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingExtra = -1;
                    }
                });
    }

    /**
     * Below Android 6.0 this permission comes with installation, so true is returned without a
     * check.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            playerBound = true;
            // Runs before the playlist handover below, so the controls first show what the service
            // is already playing.
            updatePlayerState();

            // Blink the time display when playback is paused.
            if ((audioService != null) && isPlaylistActive()) {
                if (audioService.getState()
                        == AudioService.PlaybackState.Paused) {
                    if(titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // A service with an empty playlist gets ours without autoplay. A service already
            // playing a playlist that sameAs ours replaces our object with its copy, so the list
            // shows the service's current track and state. A service playing another playlist is
            // left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist mPlaylist = audioService.getPlaylist();
                if ((mPlaylist == null) || (mPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Set up the player without starting playback.
                    audioService.setResumeOnStart(false);

                } else if (playlist.sameAs(mPlaylist)) {
                    // Use the service's copy of our playlist.
                    playlist = mPlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(mPlaylist);
                    }
                }
                // An autoplay request that came in before the service existed is served here once
                // and then cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are set from the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            playerBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio528523_cache.dat");
            // The sync task starts only after the service is connected, because it reads
            // cacheService. onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio528523.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Runs on a background thread over every playlist item, asks the cache service about each URI,
     * and returns whether any cache entry changed. onPostExecute redraws the list only in that
     * case. Playback statuses are written only while the bound audio service plays this playlist.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio528523 activity;

        @Override
        protected final Boolean doInBackground(final Object... params) {
            boolean updateNeeded = false;
            // The activity's playlist reference is copied once, so a replacement during the pass
            // does not switch lists halfway through.
            final Playlist syncPlaylist = activity.playlist;

            if ((syncPlaylist != null) && (activity.cacheService != null)) {
                final boolean useCaches = CacheSettings.canUseCachedFiles();
                final boolean canDownload = CacheSettings.canStartDownloads();

                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist =
                            syncPlaylist.sameAs(activity.audioService.getPlaylist());
                    // With another playlist playing, isCurrentPlaylist is false, so the status
                    // writes that need it are skipped for every item.
                    final AudioItem current = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.none();

                    final int trackCount = syncPlaylist.size();
                    for (int i=0; i<trackCount; ++i) {
                        // Compare each playlist item with what the cache knows about it.
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = syncPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        final boolean isCurrentItem = item.sameTrack(current);

                        if (activity.cacheService.hasItem(uri)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // First, check that the cached file still exists.
                            if (cacheItem.downloaded) {
                                boolean cacheStillExists = useCaches &&
                                        (activity.cacheService != null) &&
                                        (cacheItem.path != null) &&
                                        (cacheItem.path.length() > 0) &&
                                        (new File(cacheItem.path).exists());
                                if (!cacheStillExists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updateNeeded = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheStillExists = useCaches
                                        && (activity.cacheService != null)
                                        && (cacheItem.path != null)
                                        && (cacheItem.path.length() > 0)
                                        && (new File(cacheItem.path).exists());
                                if (cacheStillExists) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                } updateNeeded = true;
                            }

                            /*
                             * Now for updating states ...
                             */
                            CacheItem.CacheState state = cacheItem.status;
                            // When CacheSettings.canStartDownloads() is true, queued tracks
                            // that are downloadable and not live streams start downloading.
                            if (canDownload && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isRemote() && !item.source.isLive()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) {
                                if (!(isCurrentPlaylist && isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }
                        }
                        // The current track's status follows the service. Playing gives STREAMING
                        // or PLAYING, paused gives PAUSED, and any other state leaves the status
                        // alone without setting the update flag.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            updateNeeded = true;
                        }
                    }
                } else {
                    // Without an audio service, only the existence of the cached files is checked.
                    // Playback statuses are left untouched.
                    final int trackCount = syncPlaylist.size();
                    for (int i=0; i<trackCount; ++i) {
                        // Compare each playlist item with what the cache knows about it.
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = syncPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // First, check that the cached file still exists.
                            if (cacheItem.downloaded) {
                                boolean cacheStillExists = useCaches &&
                                        (activity.cacheService != null) &&
                                        (cacheItem.path != null) &&
                                        (cacheItem.path.length() > 0) &&
                                        (new File(cacheItem.path).exists());
                                if (!cacheStillExists) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updateNeeded = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheStillExists = useCaches
                                        && (activity.cacheService != null)
                                        && (cacheItem.path != null)
                                        && (cacheItem.path.length() > 0)
                                        && (new File(cacheItem.path).exists());
                                if (cacheStillExists) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                } updateNeeded = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(updateNeeded);
        }

        @Override
        protected final void onPostExecute(Boolean updateNeeded) {
            // A cancelled task never touches the adapter.
            if (!isCancelled()) {
                if (updateNeeded && (activity.recyclerView != null)) {
                    final RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            /*
             * Nothing to clean up.
             */
        }
    }

    private boolean isPhoneCapable() {
        // Returns true unless the telephony manager reports PHONE_TYPE_NONE. A missing manager
        // counts as capable.
        boolean result = true;
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiver, Intent intent) {
            String mAction = intent.getAction();

            // Broadcasts about another playlist are ignored, and so is every broadcast while the
            // service is unbound.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.privator.ali_bnmhmd.broadcast.STATE_CHANGED".equals(mAction)) {
                String state = intent.getStringExtra("com.privator.ali_bnmhmd.extra.STATE");
                intent.getIntExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is null or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updatePlayerState();
                        updatePlayControls(true);
                        // startTitleBlink stops the blinker and leaves the time visible, ending
                        // any paused blink.
                        startTitleBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayControls(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        // Paused is the only state that starts the blinker.
                        updatePlayControls(false);
                        if(titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        startTitleBlink();
                        // A real track title is cleared on stop, while the no_track text stays.
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row shows its current playback
                // state.
                final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.privator.ali_bnmhmd.broadcast.POSITION_CHANGED".equals(mAction)) {
                // Position updates are dropped while the seek bar is not looked up, for example
                // after onStop.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.privator.ali_bnmhmd.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.privator.ali_bnmhmd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(mAction)) {
                String title = intent.getStringExtra("com.privator.ali_bnmhmd.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and a real title is
                // shown, new text is replaced by an empty title.
                if ((title == null) ||
                        (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() ==
                                AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.privator.ali_bnmhmd.broadcast.ERROR".equals(mAction)) {
                String error = intent.getStringExtra("com.privator.ali_bnmhmd.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiver, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the broadcasts of the Audio528523 playlist manager.
         *
         * @param receiver The receiver
         * @param intent The send intent
         */

        @Override
        public void onReceive(Context receiver, Intent intent) {
            String action = intent.getAction();
            if ("com.privator.ali_bnmhmd.Audio528523.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if the service
                // has no playlist or already plays ours.
                boolean syncService = false;
                // With no service, syncService stays false, which keeps the audioService calls
                // below from running.
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        syncService = audioService.getPlaylist().sameAs(playlist);
                    } else {
                        syncService = true;
                    }
                }

                // Original shuffle and repeat settings.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the list
                Playlist mPlaylist = Audio528523_PlaylistManager.getCurrentPlaylist();
                if (mPlaylist != null) {
                    playlist = mPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // With a bound service, syncServicePlaylist may already hand over the new list
                    // and keep the service's current track.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    // syncService was computed against the old playlist, before the swap above.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerState();
                    if ((audioService != null) && isPlaylistActive()) {
                        if (audioService.getState()
                                == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.privator.ali_bnmhmd.Audio528523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that nothing was loaded, the list is expanded from the
                // resources instead.
                expandPlaylist();
            } else if ("com.privator.ali_bnmhmd.Audio528523.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the new playlist to the service only if the service
                // has no playlist or already plays ours.
                boolean syncService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        syncService = audioService.getPlaylist().sameAs(playlist);
                    } else {
                        syncService = true;
                    }
                }

                // Original shuffle and repeat settings.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the list
                Playlist mPlaylist = Audio528523_PlaylistManager.getCurrentPlaylist();
                if (mPlaylist != null) {
                    playlist = mPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshSpinner();
            } else if ("com.privator.ali_bnmhmd.Audio528523.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.privator.ali_bnmhmd.Audio528523.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on an unknown status name. Only ERROR_EXPANDING needs a visible
                // reaction.
                final String status = intent.getStringExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // The refresh failed, so stop the spinner.
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiver, Intent intent) {
            String action = intent.getAction();
            if ("com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.privator.ali_bnmhmd.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Ids of the managed dialogs for showDialog. onCreateDialog builds the dialogs and
     * onPrepareDialog fills them.
     */
    static private final int DIALOG_TRACK_INFO = 2;
    static private final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Display an item's extended information.
     *
     * @param item The selected list item
     * @param metadata Any extended information that was retrieved.
     */
    private void showTrackInfo(final AudioItem item,
                               final StreamMetadata metadata) {
        // Clearing the task and pending item first keeps a later onSaveInstanceState from
        // restoring a fetch that has finished.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Posting moves the dialog work onto the main thread, whichever thread the metadata
            // listener calls in from.
            handler.post(new Runnable() {
                /**
                 * Fill in the track info fields and show the dialog.
                 */
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // StreamMetadata.empty() is compared by identity. Like null, it gives a dialog
                    // with the title only.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        final String eol = System.getProperty("line.separator");

                        // Example: item title "A" and stream name "B" give "A", two line
                        // separators, then "B".
                        if (metadata.getStreamName().length() > 0) {
                            trackInfoTitle = item.title +
                                    eol +
                                    eol +
                                    metadata.getStreamName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // online != 0 selects the online string. The listener, peak, maximum and
                        // bitrate lines follow, each on its own line.
                        trackInfoShoutcast = getString(metadata.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + eol
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.totalListeners)
                                + eol
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + eol
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + eol
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so onPrepareDialog hides those
                    // sections because their text is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Tell us whether the given track info request differs from the last one
     * that returned a bad document.
     */
    private boolean isNewTrackInfo(final String uri) {
        // A null uri is never new. Any other uri is new unless it equals lastBadHtml.
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its text and scroll views.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Both ways of closing clear trackInfoShowing, so the
                                        // saved state does not reopen the dialog.
                                        trackInfoShowing = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch. With no task
                        // running, the dialog just closes and pendingTrackItem is kept.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    protected void onPrepareDialog (final int id, final Dialog dialog){
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if ((trackInfoShowing) && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section hides or shows its heading, divider and text together. A null or
                // empty value hides all three.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scroller =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Restore the saved scroll position.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // This runs each time the progress dialog is prepared, so the fetch starts from
            // whatever pendingTrackItem holds at that moment.
            final AudioItem item = pendingTrackItem;
            // Without an item, the dialog is removed and the no-info toast is shown.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showToast(getString(R.string.audio_no_track_info_available));
                        }
                    });
                }
                return;
            }

            if (item.source.isLive()) {
                // A live stream whose URI equals lastBadHtml skips the network fetch and shows
                // title-only info.
                if (isNewTrackInfo(item.uri)) {
                    pendingTrackItem = item;

                    StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
                        @Override
                        public void onMetadata(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public void onError(String html, int statusCode) {
                            // The error callback only records the response body in lastBadHtml.
                            lastBadHtml = html;
                        }
                    };

                    StreamInfoTask task = new StreamInfoTask(listener);
                    this.trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(item, StreamMetadata.empty());
                }
            } else {
                pendingTrackItem = item;

                // Shared by the asset and Icecast tasks. A null result shows the no-info toast
                // instead of the dialog.
                MetadataCallback listener = new MetadataCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo assetInfo) {
                        if (assetInfo != null) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String title = item.title;
                                        String artist = assetInfo.artist;
                                        String album = assetInfo.album;

                                        String description = item.description;

                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = title;
                                        trackInfoAlbum = album;
                                        trackInfoYear = assetInfo.year;
                                        trackInfoArtist = artist;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = description;
                                        trackInfoScrollY = 0;
                                        trackInfoShowing = true;

                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        } else {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showToast(getString(R.string.asset_no_track_info_available));
                                    }
                                });
                            }
                        }
                    }
                };

                if (item.hasAssetPath()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.trackInfoTask = task;
                    try {
                        String trackUri = item.uri;
                        // Asset paths are opened relative to the playlist folder when one is set.
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                        final String folderPath = (playlist != null) ? playlist.folder : null;
                        if ((folderPath != null) && (!"".equals(folderPath))) {
                            trackUri = folderPath + "/" + trackUri;
                        }
                        final AssetFileDescriptor descriptor = getAssets().openFd(trackUri);
                        task.execute(descriptor);
                    } catch (IOException io) {
                        io.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String title = item.title;
                                    String description = item.description;

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = title;
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoArtist = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = description;
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;

                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                } else {
                    // Items without an asset path are fetched by URI with the Icecast task.
                    IcecastInfoTask task = new IcecastInfoTask(listener);
                    this.trackInfoTask = task;
                    task.execute(item.uri);
                }

            }
        }
    }

    /**
     * Continue a ringtone request after the user returns from the system
     * settings screen.
     *
     * @param requestCode The request code
     * @param resultCode The result code
     * @param result The result data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (requestCode == 50) {
            // Write access is checked directly instead of through resultCode.
            if(canWriteSettings()) {
                // The user granted the permission to write system settings.
                if ((pendingRequestCode != -1) &&
                        (pendingExtra != -1)) {
                    // Continues with the stored code and track into the storage check, finishing
                    // the chain started from the context menu.
                    ensureStoragePermission(pendingRequestCode, pendingExtra);
                }
            } else {
                pendingRequestCode = -1;
                pendingExtra = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, result);
    }

    /**
     * Set a player's asset file as a ringtone
     *
     * @param trackNum The track within the current playlist
     * @param ringtoneSound Type of alert
     */
    private void setAsRingtone(int trackNum, int ringtoneSound) {
        final String state = Environment.getExternalStorageState();
        // External storage must be mounted. The toast names the requested sound type.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            final String label = getRingtoneLabel(ringtoneSound);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, label),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem track = null;
        if (playlist != null) {
            // An out-of-range index leaves track null, which ends in the could-not-get-item toast.
            if (playlist.isValidIndex(trackNum)) {
                track = playlist.getItem(trackNum);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (track != null) {
            // Live streams cannot become a ringtone, notification sound or alarm sound.
            if (track.source.isLive()) {
                final String label = getRingtoneLabel(ringtoneSound);
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, label),
                        Toast.LENGTH_LONG).show();
            } else if ((!isPhoneCapable()) && (ringtoneSound == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
            } else {
                // SetRingtoneService receives the item, the playlist folder and the type. Its
                // outcome is broadcast to SetRingtoneReceiver.
                final Intent ringIntent = new Intent(this, SetRingtoneService.class);
                ringIntent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_ITEM", track);
                ringIntent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringIntent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_TYPE", ringtoneSound);
                startService(ringIntent);
            }
        } else {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Map the ringtone type to a label string.
     */
    private String getRingtoneLabel(int ringtoneType) {
        // Only the three types that setAsRingtone uses are mapped; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Builds "title (album, artist, year)" with only the parts present. Title T, album A and year
     * Y give "T (A, Y)", and artist R alone gives "T (R)". Web links append the URI after a space.
     * Without a title the URI stands alone. A non-empty result is wrapped in the listening_to
     * string.
     */
    private String describeTrack(final AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if ((title == null) || (title.length() == 0)) {
                if ((item.uri != null) &&
                        (item.uri.length() > 0)) {
                    result = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // hasUri decides whether the URI is appended after the title. An item without a
                // title uses its non-empty URI regardless of hasUri.
                if (item.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            }
        }

        // An empty result stays empty, so callers can fall back to the app label text.
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    /**
     * Hand the given playlist to the audio service.  If the service already
     * plays a matching playlist, its current track stays selected.
     *
     * @param newPlaylist The playlist that was just loaded or expanded
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service already holds an equal playlist, the index lookup is skipped
                // and only the playback state is copied.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    // A different playlist in the service is left alone, and the new list is not
                    // handed over.
                    if (!servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the item is looked up in the new list with indexOf, then
                    // with indexOf(uri). An index the new list cannot hold leaves its current index
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: service index 3, still on the service's current item, stays 3. If
                    // that item sits at 5 in the new list, indexOf finds 5.
                    if ((index == -1) ||
                            !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the rows draw the right
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, which hands it the new list directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Click listener to implement click actions in this Activity.
     *
     * @param  view  A view that was clicked.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        // Play hands this screen's playlist to the service and starts its current track, or track
        // 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent plIntent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                Audio528523.this,
                                audioService.getClass());

                final int trackIndex =
                        (playlist != null) ? playlist.getCurrentIndex() : 0;
                plIntent.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX", trackIndex);
                plIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
                startService(plIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent psIntent =
                        new Intent(audioService.getPauseAction(),
                                null,
                                Audio528523.this,
                                audioService.getClass());
                startService(psIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent smIntent = new Intent(audioService.getStopAction(), null, Audio528523.this, audioService.getClass());
                startService(smIntent);
            }
        } else if (id == R.id.prev) {
            // Prev and next go through the service only when it plays this playlist. Otherwise
            // they move the selection in the local list and redraw it.
            if (isPlaylistActive()) {
                final Intent mpIntent = new Intent(audioService.getPrevAction(), null, Audio528523.this, audioService.getClass());
                startService(mpIntent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                final Intent mpIntent = new Intent(audioService.getNextAction(), null, Audio528523.this, audioService.getClass());
                startService(mpIntent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for
            // each change.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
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

    /**
     * Without a menu item yet, the request is kept in refreshPending, and onCreateOptionsMenu
     * shows the spinner later.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.action_refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // The pending flag is cleared even when no menu item exists.
        refreshPending = false;
    }

    private void updatePlayerState() {
        // The seek bar is looked up fresh on each call; without it, nothing here changes.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls show live values only while the service plays this playlist. Otherwise
            // they reset to no_track and zero times.
            if ((audioService != null) && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when it was never set or still shows no_track, so
                    // a title from NOW_PLAYING_TEXT_CHANGED is kept.
                    if ((titleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    final int position = audioService.getPosition();
                    // -1 from the service means no known position and shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // progressUpdater posts itself again each second for as long as the service
                    // keeps playing.
                    if (audioService.isPlaying()) {
                        // Keep the seek bar moving while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on the active playlist. The time label
                        // follows the drag in either case.
                        if (fromUser) {
                            if(audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ask the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis Maximum age of the saved playlist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A MAX_AGE of 0 is sent
        // while the info dialog is being restored.
        Intent intent = new Intent("com.privator.ali_bnmhmd.Audio528523.PlaylistManager.action.LOAD",
                null,
                this,
                Audio528523_PlaylistManager.class);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", "Audio528523_playlist.json");
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.privator.ali_bnmhmd.Audio528523.PlaylistManager.action.SAVE",
                null,
                this,
                Audio528523_PlaylistManager.class);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", "Audio528523_playlist.json");

        // The playlist is passed statically; the intent carries only the file name.
        Audio528523_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The Runnable used to update the current position of playback.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops posting itself once the service is not playing or the seek bar was cleared in
            // onStop, so no loop outlives playback.
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // -1 is passed straight to setProgress, which clamps it to the seek bar's
                        // minimum of 0.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void updatePlayControls(final boolean isPlaying) {
        // A service that plays another playlist still shows the play button here.
        final boolean playing = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * SHUFFLE colors the icon with the accent and keeps the current drawable. Every other mode
     * resets the drawable and uses the tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. Active modes use the accent color and OFF uses
     * the tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getThemeColor(this,
                            R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(final String message) {
        // Null or empty messages are ignored, and the single toast is reused for every message.
        if ((message != null) &&
                (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    // Title controls
    private void setTotalTime(final String totalTime) {
        // The view is cached after the first lookup.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(final String trackTitle) {
        // statusText is updated even when the view is missing, so later checks against no_track
        // still see the latest text.
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void startTitleBlink() {
        // Stops the blinker and leaves the time view visible, ending the paused blink.
        if ((titleBlinker != null) &&
                (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Overridden with an empty body, so the parent class's handling of this hint does not run.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Playlist key given to every builder in this class.
     */
    private static final String PLAYLIST_BASEPATH_A = "Audio528523/playlist_969015_841869_528523";
    /**
     * -1 means no track was requested.
     */
    int autoPlayTrack = -1;
    /**
     * pendingRequestCode and pendingExtra hold the ringtone request (1 to 3) and the track
     * position across the permission dialogs and the settings screen. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingExtra = -1;
}
