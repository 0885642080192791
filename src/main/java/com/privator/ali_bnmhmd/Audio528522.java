/*
 * Shows a playlist of audio tracks in a RecyclerView above a control bar, and drives playback by
 * sending play, pause, stop, previous and next intents to a bound AudioService. The playlist is
 * either built at once from resource arrays or, when Playlist.isExpandable says so, loaded or
 * expanded by Audio528522_PlaylistManager, which replies through local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver redraws the seek bar, buttons and title from
 * service broadcasts, but only while the service plays the playlist this screen holds
 * (isPlayingPlaylist). A bound AudioCacheService and CacheSyncTask bring cache records in line
 * with files on disk, and the context menu leads through permission steps to SetRingtoneService,
 * to share intents and to a track info dialog filled by background metadata tasks. onStart binds
 * both services and registers the receivers, and onStop saves, unbinds and unregisters them, so
 * the two must stay paired.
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

import com.privator.ali_bnmhmd.AudioService.PlaybackState;
import com.privator.ali_bnmhmd.Playlist.RepeatMode;
import com.privator.ali_bnmhmd.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * PlaylistAdapter is built in refreshPlaylistView with this activity passed as its listeners, so
 * row taps arrive in onTrackSelected and row context menus in buildContextMenu; control bar
 * buttons arrive in onClick.
 */
public class Audio528522 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
                   PlaylistAdapter.OnTrackContextListener {

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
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
        return getString(R.string.Audio528522_activity_title);
    }

    @Override
    protected void setContentView() {
      setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected void onUserLeaveHint() {}

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 means no swatch color was found; the stored toolbar color and the control
        // bar background are then left alone, but the control colors are still recomputed from
        // textColor.
        if (color != -1) {
            toolbarColor = color;

            // music_controls.xml
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            // The control bar may be missing when the stub failed to inflate in onCreate, so a
            // null lookup is skipped.
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    /**
     * Set only from onToolbarSwatchReady; it starts at 0 until a swatch color arrives.
     */
    private int toolbarColor;

    // iconColor is used for app share messages.
    int iconColor = -1;

    /**
     * Set true when the platform asks to retain state across a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    // values for track info tracker, so we can save state
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // status line (will be in first line of trackTitleView)
    private String statusText;

    // The AudioService- holds onto the playback
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected; serviceBinding is raised before
     * bindService so a second onStart or playTrackAt does not bind again while the first bind is
     * in flight. onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Raised when a refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation and startRefreshAnimation clears the flag. It is
     * kept in the saved bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it follows
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView acts on it resets it to -1, so the track plays
     * once.
     */
    private int autoPlayTrack = -1;

    private boolean playFirstPending;

    /**
     * Null until onCreateOptionsMenu finds the item, and null when the refresh item was removed;
     * startRefreshAnimation and stopRefreshAnimation check it.
     */
    private MenuItem refreshItem;

    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    // the Playlist
    private Playlist playlist;

    // The handler that will do stuff on the UI thread
    private final Handler handler = new Handler();

    private LocalBroadcastManager broadcastManager;

    /**
     * One Toast reused by showToast, so repeated mode changes replace its text instead of queueing
     * new toasts.
     */
    private Toast toast = null;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * Ringtone request and track chosen in the context menu, held across the settings screen, the
     * rationale dialog and the permission prompt; -1 means nothing is pending, and each end of
     * those flows resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Defaults used until applyColorTheme replaces them from the toolbar theme or from a swatch
     * text color.
     */
    private int activeColor = 0xDFFFFFFF;   // Text color of updatable controls
    private int inactiveColor = 0xDFFFFFFF; // Text color when button or indicator off

    /**
     * Rotation of the default display, recorded at the end of onCreate.
     */
    private int displayRotation = -1;

    // Interface elements
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Phase of the blinking time view; the blinker flips it on every tick.
     */
    private boolean blinkVisible = false;

    // Cache
    private CacheSyncTask cacheTask;
    private CacheHelper cacheHelper;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    // Track info dialog
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; a non-null value means the progress dialog is up. It
     * is saved as a parcelable, so after recreation onPrepareDialog starts the fetch again.
     */
    AudioItem trackInfoItem;
    MetadataTask infoTask;
    /**
     * volatile so a failed URL written from an info task callback is seen by hasNewStatus on the
     * UI thread; it stops the same live stream URL from being fetched again after a failure.
     */
    volatile String lastBadHtml;

    /**
     * Receives the AudioService once bound. Work done here runs each time a binding connects,
     * including every onStart after an onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes out of the binder's reference, and the checks below allow for it
            // being null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Draws the player from the service first, so the seek bar and title are current
            // before the playlist hand-off below.
            updatePlayerUi();

            // If audioService's playlist is the one the activity is using, then
            // blink the UI.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // If playlists match, then use the one service is using.
            if (playlist != null && audioService != null) {
                // If service has a playlist, make that our local playlist
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // sameAs compares content, not identity; only a match makes the service's
                    // instance the local one and hands it to the adapter.
                    if (playlist.sameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        // Every playlist hand-off in this class zeroes startPosition and turns off
                        // position restore on the service before playback is asked for.
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }

                } else {
                    // Otherwise, set our playlist as the one the service playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                }

                // if we have an autoplay track, play it
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;

                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }

            // Update shuffle, repeat indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its last value until onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Service bound: the sync task starts only now because CacheSyncTask does nothing
            // while host.cacheService is null.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
          cacheBound = true;

          // The shared cache file is named before merging the per-screen file into it and deleting
          // that file, and the sync task runs afterwards.
          cacheService.setCurrentFile("audio_cache.dat");
          cacheService.mergeAndDelete("Audio528522_cache.dat");
          cacheTask = new CacheSyncTask();
          // host must be set before execute, since doInBackground reads every field through it.
          cacheTask.host = Audio528522.this;
          cacheTask.execute();
      }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          cacheBound = false;
          // cacheHelper belongs to the lost connection and is dropped with it.
          cacheHelper = null;
        }
    };

    // Toggles the current time view while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // On create, bind the service to this instance
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Steps run in this order: base setup, control bar, list, restored state, playlist
        // creation or loading, volume stream, ad, rotation, and finally colors once all views
        // exist.
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title into toolbar
        setToolbarTitle(R.string.Audio528522_activity_title);

      // set up the music controls ASAP
      ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setLayoutResource(R.layout.music_controls);
        // -1 is View.NO_ID, so the inflated layout keeps the ids set inside it and the buttons are
        // found by their own ids below.
        musicControls.setInflatedId(-1);
        View view = musicControls.inflate();
        // If the view is null (inflate failed) then hide the
        // ViewStub
        if (view == null) {
          musicControls.setVisibility(View.GONE);
        }
      }
      // Buttons are looked up only after inflation; any of them may be absent, so each is checked
      // before a listener is set.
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
      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if (button != null) {
        button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.next);
      if (button != null) {
        button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null) {
        button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null) {
        button.setOnClickListener(this);
      }

      // Create the RecyclerView object
      recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The list's size does not depend on its rows, which lets RecyclerView skip relayout of
        // the whole view when rows change.
        recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once from AppLabels.getThemeIndex and later passed to AppLabels.getAppLabel for
        // share text.
        if (iconColor == -1) {
            iconColor = AppLabels.getThemeIndex(this);
        }

      // True when a track info fetch was in progress when state was saved; it shortens the
      // playlist's allowed cache age to 0 below.
      boolean isLoading = false;
      if (savedInstanceState != null) {
        // Restore UI state
        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        // Bundle keys must match the ones written in onSaveInstanceState exactly, including
        // "LastBad7Html"; a mismatch silently yields null or false.
        lastBadHtml = savedInstanceState.getString("LastBad7Html");
        trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        if (trackInfoItem != null) {
          isLoading = true;
        }

        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

        statusText = savedInstanceState.getString("StatusText");
        // A restored status line is pushed to the title at once so the screen does not flash the
        // no_track text.
        if (statusText != null) {
          setTrackTitle(statusText);
        }

        startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

        // Get new intent
        Intent intent = getIntent();

        // Get values from intent
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

      // When the manager is idle this screen decides how to get its playlist; when it is busy, the
      // screen waits for its broadcast instead.
      if (!Audio528522_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
        Playlist.isExpandable(this, R.array.Audio528522_track_types, R.array.Audio528522_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A cached playlist is used for up to a day unless track info is being shown
                long maxAge = !showingTrackInfo && !isLoading
            ? 86400000L
            : 0L;

          loadPlaylist(maxAge);
            } else {
                // Use the playlist builder to create a new one
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same key is set in expandPlaylist, so lists built either way carry one key.
                builder.playlistKey = "Audio528522/playlist_969015_841869_528522";

                builder = builder.withTracks(
                this,
                R.array.Audio528522_track_files,
                R.array.Audio528522_track_titles,
                R.array.Audio528522_track_descriptions,
                R.array.Audio528522_track_types);

                builder.autoMode = Playlist.AutoMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name tells the player which screen plays this playlist.
                builder.playerClassName = getClass().getName();
                playlist = builder.build();

                // refresh the view now
                refreshPlaylistView();
            }
      } else {
            // On recreation the restored flags stand; only a fresh start computes them again.
            if (savedInstanceState == null) {
                playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio528522_track_types, R.array.Audio528522_track_files);
                needRefreshAction = playlistExpandable;
            }
            // see if playlist loader is loading it
            if (Audio528522_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

      // Use the theme's colors
        applyColorTheme(-1);
    }

    /**
     * fallbackColor -1 reads the active color from the toolbar theme style; any other value is
     * used as given. The inactive color is read from the same style with the active color as its
     * default, so when the style has no value both match. When the theme has no toolbar style, the
     * active color keeps its previous value.
     */
    private void applyColorTheme(int fallbackColor) {

        if (fallbackColor == -1) {
            int swatchId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (swatchId != 0) {
                // toolbarColor set in onToolbarSwatchReady
                activeColor = ThemeUtils.readStyleColor(ThemeUtils.resolveThemeStyle(this, swatchId));
            }
        } else {
            activeColor = fallbackColor;
        }

        inactiveColor = activeColor;

        int swatchId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (swatchId != 0) {
            inactiveColor = ThemeUtils.readStyleColor(ThemeUtils.resolveThemeStyle(this, swatchId),
            activeColor);
        }

        // Change text colors
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    protected void onStart() {
        // Binds and registers each time the screen becomes visible; onStop undoes every step, so
        // these blocks must stay paired with it.
        super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // start audio player service
        if (! serviceBound && ! serviceBinding) {
        serviceBinding = true;

        Intent intent = new Intent("com.privator.ali_bnmhmd.audio.action.START", null,
         this, AudioService.class);
        intent.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
        // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then
        // finishes the setup.
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag takes bindService's result, which is true once the bind was accepted and before
        // the connection arrives; a refused bind leaves it false and the next onStart tries again.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

      // Register service state receiver
      if (audioServiceReceiver == null) {
        IntentFilter filter = new IntentFilter(
        "com.privator.ali_bnmhmd.broadcast.STATE_CHANGED");
        filter.addAction("com.privator.ali_bnmhmd.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.privator.ali_bnmhmd.broadcast.POSITION_CHANGED");
        filter.addAction("com.privator.ali_bnmhmd.broadcast.TRACK_CHANGED");
        filter.addAction("com.privator.ali_bnmhmd.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver();
        if (audioServiceReceiver != null) {
          broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
      }

      if (ringtoneReceiver == null) {
        IntentFilter filter = new IntentFilter("com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_SET");
        filter.addAction(
        "com.privator.ali_bnmhmd.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ringtoneReceiver = new SetRingtoneReceiver();
        if (ringtoneReceiver != null) {
          broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
      }

        // Register playlist loaded receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privator.ali_bnmhmd.Audio528522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.privator.ali_bnmhmd.Audio528522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privator.ali_bnmhmd.Audio528522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privator.ali_bnmhmd.Audio528522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privator.ali_bnmhmd.Audio528522.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService is not cleared in onStop, so after a restart this may draw from the
        // previous binding's service; on a first start it shows the idle state.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Only an expandable list follows the manager's status: an expanded status triggers
        // another expansion, a saved one a reload with the 24 hour limit; any other status does
        // nothing.
        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Audio528522_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

        // Stores the list scroll position and player state in this activity's own preferences;
        // refreshPlaylistView reads listIndex back.
        savePlaybackState();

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

        // A save is not sent while the manager is already saving or expanding, so two writes of
        // the playlist file are not requested at once.
        if (playlistExpandable) {
            if (!Audio528522_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel cache task
        if (cacheTask != null) {
            // Cancelling lets doInBackground stop at its next item check and keeps onPostExecute
            // from redrawing a stopped screen.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind service
        if (serviceBound || serviceBinding) {
            this.unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister state receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
          broadcastManager.unregisterReceiver(ringtoneReceiver);
          ringtoneReceiver = null;
        }

        // Unregister playlist loaded receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

  // Don't hold onto stuff
        trackTitleView = null;
        seekBar = null;

        // Clears the action view and the pending flag, so the spinner does not survive into the
        // next start.
        stopRefreshAnimation();

    }

    @Override
    protected void onDestroy() {
        // A pending metadata fetch is cancelled so its callback does not post dialogs for a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        // Stopping the blinker ends its ticks, which would otherwise keep touching the time view.
        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being carried across a configuration change; onPause resets
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything needed to rebuild the track info dialog and the status line after recreation;
        // onCreate reads the same keys.
        super.onSaveInstanceState(outState);

    // Save UI state
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is written only while the dialog is open; otherwise onCreate falls back to
    // 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
      View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
      if (trackInfoScrollView != null) {
        trackInfoScrollY = trackInfoScrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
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

    /**
     * Asks the manager service to build the playlist from the resource arrays;
     * SAVE_AFTER_EXPANDING makes it write the result to the JSON file, and the outcome returns as
     * a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
	      "com.privator.ali_bnmhmd.Audio528522.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				  Audio528522_PlaylistManager.class);

      // Use the playlist builder to create a new one
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.playlistKey = "Audio528522/playlist_969015_841869_528522";
            builder.autoMode = Playlist.AutoMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.playerClassName = getClass().getName();
            // The manager gets an empty playlist with the same path, modes and player class, and
            // expands the resource arrays into it.
            Audio528522_PlaylistManager.setCurrentPlaylist(builder.build());

      // Resource array ids rather than contents are passed, so the manager reads the arrays
      // itself; the file name must match loadPlaylist and savePlaylist.
      intent.putExtra(
          "com.privator.ali_bnmhmd.PlaylistManager.extra.FILES_RES_ID",
          R.array.Audio528522_track_files);
        intent.putExtra(
            "com.privator.ali_bnmhmd.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio528522_track_titles);
        intent.putExtra(
            "com.privator.ali_bnmhmd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio528522_track_descriptions);
        intent.putExtra(
            "com.privator.ali_bnmhmd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio528522_track_types);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", "Audio528522_playlist.json");

      intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Start the progress animation, if there is menu action yet. If there isn't
        // one yet, set a flag to start it after onCreateOptionsMenu.
    startRefreshAnimation();
    }

    /**
     * True only when the service, this screen's playlist and the service's playlist all exist and
     * are sameAs each other; controls and broadcasts are acted on only then.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.sameAs(audioService.getPlaylist()));
    }

    @Override
    public final void onTrackSelected(int trackIndex) {
        // Negative indexes, such as a row without a position, are ignored.
        if (trackIndex < 0) return;

        playTrackAt(trackIndex);

        // Track event
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index first, then, when the adapter yields an item and a service
     * reference exists, gives the service this playlist and sends a play intent with the index.
     * With no service reference only the local index moves.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Position restore is switched off so the chosen track starts from the beginning.
            audioService.startPosition = 0;
            audioService.setResumeOnStart(false);

            // The action comes from the service and the intent names its class, so the command
            // reaches the same service this screen holds.
            Intent playIt = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIt.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX", trackIndex);
            startService(playIt);
            // Forces updatePlayerUi to take the new track's title from the service.
            trackTitleView = null;
            // After a disconnect the play intent itself is used to bind again; the UI is then
            // redrawn in onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIt, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes; it is separate from the
     * activity's own preferences used for list position and player state.
     */
    private SharedPreferences getPrefs() {
    return getSharedPreferences("com.privator.ali_bnmhmd.AudioActivity", Context.MODE_PRIVATE);
  }

    /**
     * Applies the mode to the service, to this screen's playlist and to the indicator, then stores
     * it with commit, which writes synchronously so getRepeatMode sees it at once. A non-empty
     * info is shown as a toast.
     */
    private void setRepeatMode(RepeatMode mode, String info) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Persist mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show info in toast
        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    /**
     * Turning shuffle on reorders this screen's list and redraws it; the service's list is
     * shuffled as well only when it is a different instance, so a shared list is not shuffled
     * twice. Turning shuffle off only sets the mode, with no reorder asked for here.
     */
    private void setShuffleMode(ShuffleMode mode, String info) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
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
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.isSameInstance(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Persist new mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show info in toast
        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    /**
     * Preferences win, with OFF as their default; valueOf returns a constant for a stored name, so
     * the fallbacks to the playlist, the service and finally OFF run only when getPrefs returns
     * null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        // Get mode. 1st looking in preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        // If not in preferences, set it to playlist's mode.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                // Finally, just set it to OFF.
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;

        // Get mode. 1st looking in preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        // If not in preferences, set it to playlist's mode.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                // Finally, just set it to SEQUENTIAL.
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and when a playlist
     * exists its playback state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVis = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVis == RecyclerView.NO_POSITION) {
                firstVis = 0;
            }

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putInt("listIndex", firstVis);

                    // Save player state
                    if (playlist != null) {
                        spe.putString("playerState", playlist.playbackState.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spe.commit();
                }
            }
        }
    }

    /**
     * Creates and inflates the menu.
     *
     * @param menu The menu to create
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced into the action bar when shareActionVisible is set and removed
        // otherwise; refresh stays only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // An animation asked for before the menu existed starts now that refreshItem is known.
            if (startProgressWhenReady) {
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
        // Checks the submenu entry that matches the stored mode each time the menu opens: any
        // shuffle mode other than SEQUENTIAL checks "on"; repeat maps ONE_TRACK and ALL_TRACKS to
        // their entries and anything else to "off".
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                int id = R.id.shuffle_mode_off;
                ShuffleMode mode = getShuffleMode();
                if (mode != ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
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
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                // Save current track
                savePlaybackState();
                // Reload the playlist
                expandPlaylist();

                // Track event
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                    // The share text is taken from the first source that gives one: the service's
                    // current title plus the current item's URI, then buildShareText for the
                    // playlist's current item, then the app label.
                    String title = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlayingTitle = audioService.getTitle();
                        if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 &&
                        ! nowPlayingTitle.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, nowPlayingTitle);
                        }

                        // If the current item is remote, add its address
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasUri()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // buildShareText wraps a non-empty result in the listening_to string.
                        title = buildShareText(playlist.getCurrentItem());
                    }

                    // Empty when neither the service nor the current item gave a usable text.
                    if (title.length() == 0) {
                        title = getString(R.string.listening_to, AppLabels.getAppLabel(this, iconColor));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, title);
                    startActivity(intent);

                    handled = true;
                }

                break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }

            break;
            case R.id.stop:
                if (audioService != null) {
                    // Sent only when a service reference exists, but the item counts as handled
                    // either way.
                    Intent stopIt = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIt);
                }

                handled = true;
                break;

            default:
                handled = false;

                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public final void buildContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {

                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasPhoneRadio()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = false;

        Intent intent = null;

        int groupId = item.getGroupId();

        switch (groupId) {
            // Ringtone, notification and alarm share one flow: permission to write system settings
            // comes first, through the settings screen if needed, then the storage permission, and
            // only then startSetRingtone.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MY_PERMISSIONS_REQUEST_SET_ALARM, position);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_REQUEST_SET_ALARM, position);
                    }
                }
                break;

            // Shares the chosen row, falling back to the app label when buildShareText returns an
            // empty string.
            case 4: {
                // share
                if (shareMenuEnabled) {
                    // If playlist exists, get item to share
                    if (playlist != null) {
                        AudioItem item_ = playlist.getItem(position);
                        if (item_ != null) {
                            String title = buildShareText(item_);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppLabels.getAppLabel(this, iconColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }

            break;

            // Only stores the item and opens the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem item_ = playlist.getItem(position);
                    if (item_ != null) {
                        item_.source.isLive();
                        trackInfoItem = item_;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }

            break;

            // Only remote items that are not live streams can be cached; the download carries a
            // pending play intent so the service plays the track once it is stored.
            case 11:
                // Cache this song and play it when done
                if (playlist != null) {
                AudioItem item_ = playlist.getItem(position);
                if (item_ != null && item_.isRemote() && !item_.source.isLive()) {
                    // Two PendingIntents with equal intents and equal request codes are the same
                    // token. A code from RequestCodes.nextRequestCode() keeps this play request apart from
                    // the load request built below.
                    int requestCode = RequestCodes.nextRequestCode();
                    Playlist p = playlist;
                    String title = item_.title;

          // The play intent names the track, player type, playlist id, the manager's action prefix
          // and the title, so it can start playback without this screen.
          Intent playIntent = new Intent("com.privator.ali_bnmhmd.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);

          if (p != null) {
                        playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYLIST_ID", p.id);
                    }

          // Supply manager actions and files
                    playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYLIST_MANAGER_PREFIX", Audio528522_PlaylistManager.getActionPrefix());

                    // Supply track title, if any
          if (title != null && ! title.isEmpty()) {
            playIntent.putExtra("com.privator.ali_bnmhmd.extra.TITLE", title);
                    }

          // A pending load intent lets the service reload this playlist from the JSON file when it
          // needs it.
          Intent loadIntent = Audio528522_PlaylistManager.createLoadIntent(this, "Audio528522_playlist.json");
          playIntent.putExtra("com.privator.ali_bnmhmd.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));

          final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

          if (playPendingIntent != null) {
                        // Queue the track for download and playback
                        if (cacheService != null) {

                            cacheService.startDownload(item_.uri, false, true, playPendingIntent);

                        } else {
                        Intent dlIntent = new Intent("com.privator.ali_bnmhmd.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", item_.uri);
                        dlIntent.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY", true);
                        dlIntent.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(dlIntent);
                        }

                        // Track event
                        getEventName();
                        getActivityTitleForAnalytics();

                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                    }
                }
                }

            break;

            // Downloads without playing; as in group 11, remote items that are not live streams
            // only.
            case 12:
                // Just cache it
                if (playlist != null) {
                    AudioItem item_ = playlist.getItem(position);
                    if (item_ != null && item_.isRemote() && !item_.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item_.uri);
                            } else {
                                Intent dlIntent = new Intent("com.privator.ali_bnmhmd.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", item_.uri);
                                dlIntent.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY", false);
                                startService(dlIntent);
                            }
                    }
                }

                break;

            // Needs the bound cache service; without it nothing is cancelled.
            case 13:
                // Stop caching this song
                if (playlist != null && cacheService != null) {
                    AudioItem item_ = playlist.getItem(position);
                    if (item_ != null) {
                        cacheService.cancelDownload(item_.uri);
                    }
                }

                break;

            case 14: {
                playTrackAt(position);

                // Track event
                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

          case 15: {
                playTrackAt(position);

                // Track event
                getEventName();
                getActivityTitleForAnalytics();
            }

            break;
            // Acts only when the service plays this list and the chosen row is its current track;
            // any other row is ignored.
            case 16:
                // Pause the track if it is the current one
                if (audioService != null && playlist != null) {
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumeOnStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                    }
                }
                break;

            case 17:
                // Stop the track if it is the current one
                if (audioService != null && playlist != null) {
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumeOnStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                    }
                }
                break;

            // Restarts the current track from 0 and clears its stored cache progress; for another
            // row it only clears the stored progress, and only with the cache service bound. The
            // list is redrawn only when one of these ran.
            case 18:
                if (audioService != null && playlist != null) {
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumeOnStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }

                            handled = true;

                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);

                            handled = true;
                        }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Deletes through the bound cache service, or through a started DELETE intent when it
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item_ = playlist.getItem(position);
                    if (item_ != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item_.uri);
                        } else {
                            intent = new Intent("com.privator.ali_bnmhmd.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", item_.uri);
                            startService(intent);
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
     * Stores the request, then: without the storage permission it shows the rationale dialog or
     * asks directly, using the ringtone type 1, 2 or 3 as the request code; with the permission it
     * starts at once and clears the pending pair.
     */
    private void requestRingtonePermission(int ringtoneType, int selectedTrackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = selectedTrackIndex;

      if (ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {
            // Explain why the permission is needed before asking again
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio528522.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingRingtoneType);
                                break;

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                // Show the permission request; the request code is the pending type
                ActivityCompat.requestPermissions(this,
                new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                pendingRingtoneType);
          }
        } else {
            switch (pendingRingtoneType) {
                case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MY_PERMISSIONS_REQUEST_SET_ALARM:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; cancelling runs the separate
     * cancel listener, so every way out resets or continues the pending request.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

  @Override
  public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {

      switch (requestCode) {

        case MY_PERMISSIONS_REQUEST_SET_RINGTONE: {
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          }
        } break;

        case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

        case MY_PERMISSIONS_REQUEST_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;

          default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;

      }

      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
  }

    /**
     * Request code for the system settings screen; onActivityResult matches on it.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Stores the request, then explains the need; OK opens the system screen for this package to
     * allow writing settings, and the result comes back to onActivityResult.
     */
    private void requestWriteSettings(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.privator.ali_bnmhmd"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API 23 there is no separate grant for writing system settings, so the answer is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * May be called from a task callback, so the fields are cleared at once and the dialog work is
     * posted to the UI thread; clearing trackInfoItem keeps a later save from restarting the
     * fetch.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        infoTask = null;
        trackInfoItem = null;

        // Dismiss old dialog, since we're replacing it now
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewStatus(item.uri);
                }
            });

        }
    }

    /**
     * With metadata, the title gets a blank line and the stream name appended, and the status
     * block lists online state, current and total listeners, peak, max and bitrate on five lines.
     * Artist, album and year are blanked here; callers with file tags fill them afterwards.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata result) {
        // The empty result is compared by identity with StreamMetadata.empty(). Either null or that
        // instance shows only the item's own title and description.
        if (result != null && result != StreamMetadata.empty()) {
            String sep = System.getProperty("line.separator");
            if (result.getStreamName().length() > 0) {
                trackInfoTitle = item.title + sep + sep + result.getStreamName();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(result.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(sep)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.totalListeners)))
                    .append(sep)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(sep)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(sep)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null URL that differs from the last failed one, so a URL that failed once is
     * not fetched again and gets empty metadata instead.
     */
    private boolean hasNewStatus(String html) {
        return (html != null && ! html.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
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
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog indeterminateProgress = new ProgressDialog(this);
                dialog = indeterminateProgress;
        indeterminateProgress
        .setMessage(getString(R.string.getting_track_info));
                indeterminateProgress.setIndeterminate(true);
        // Cancelling cancels the task and removes the dialog, so the next showDialog builds it
        // again and onPrepareDialog starts a fresh fetch.
        indeterminateProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the data getter, so we can do this again
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            trackInfoItem = null;

                            // Remove dialog
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                tv.setText(trackInfoTitle);
                            } else {
                                tv.setText(getString(R.string.track_has_no_title));
                            }
                        }

              // Display fields if a value has been set, hide them if not.
              View vHead = trackInfoView.findViewById(R.id.artist_heading);
              View vLine = trackInfoView.findViewById(R.id.artist_line);
              TextView tvTxt = (TextView) trackInfoView.findViewById(R.id.artist_text);
              if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (vHead != null) {
            vHead.setVisibility(View.VISIBLE);
    }
              if (vLine != null) {
                    vLine.setVisibility(View.VISIBLE);
    }
              if (tvTxt != null) {
                  tvTxt.setText(trackInfoArtist);
            tvTxt.setVisibility(View.VISIBLE);
            }
              } else {
                if (vHead != null) {
                    vHead.setVisibility(View.GONE);
    }
              if (vLine != null) {
                    vLine.setVisibility(View.GONE);
    }
              if (tvTxt != null) {
                    tvTxt.setVisibility(View.GONE);
    }
            }

                        vHead = trackInfoView.findViewById(R.id.album_heading);
              vLine = trackInfoView.findViewById(R.id.album_line);
              tvTxt = (TextView) trackInfoView.findViewById(R.id.album_text);
              if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (vHead != null) {
            vHead.setVisibility(View.VISIBLE);
    }
              if (vLine != null) {
                    vLine.setVisibility(View.VISIBLE);
    }
              if (tvTxt != null) {
                  tvTxt.setText(trackInfoAlbum);
            tvTxt.setVisibility(View.VISIBLE);
            }
              } else {
                if (vHead != null) {
                    vHead.setVisibility(View.GONE);
    }
              if (vLine != null) {
                    vLine.setVisibility(View.GONE);
    }
              if (tvTxt != null) {
                    tvTxt.setVisibility(View.GONE);
    }
            }

                        vHead = trackInfoView.findViewById(R.id.year_heading);
              vLine = trackInfoView.findViewById(R.id.year_line);
              tvTxt = (TextView) trackInfoView.findViewById(R.id.year_text);
              if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (vHead != null) {
            vHead.setVisibility(View.VISIBLE);
    }
              if (vLine != null) {
                    vLine.setVisibility(View.VISIBLE);
    }
              if (tvTxt != null) {
                  tvTxt.setText(trackInfoYear);
            tvTxt.setVisibility(View.VISIBLE);
            }
              } else {
                if (vHead != null) {
                    vHead.setVisibility(View.GONE);
    }
              if (vLine != null) {
                    vLine.setVisibility(View.GONE);
    }
              if (tvTxt != null) {
                    tvTxt.setVisibility(View.GONE);
    }
            }

                        vHead = trackInfoView.findViewById(R.id.shoutcast_heading);
              vLine = trackInfoView.findViewById(R.id.shoutcast_line);
              tvTxt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
              if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (vHead != null) {
            vHead.setVisibility(View.VISIBLE);
    }
              if (vLine != null) {
                    vLine.setVisibility(View.VISIBLE);
    }
              if (tvTxt != null) {
                  tvTxt.setText(trackInfoShoutcast);
            tvTxt.setVisibility(View.VISIBLE);
            }
              } else {
                if (vHead != null) {
                    vHead.setVisibility(View.GONE);
    }
              if (vLine != null) {
                    vLine.setVisibility(View.GONE);
    }
              if (tvTxt != null) {
                    tvTxt.setVisibility(View.GONE);
    }
            }

                        vHead = trackInfoView.findViewById(R.id.description_heading);
              vLine = trackInfoView.findViewById(R.id.description_line);
              tvTxt = (TextView) trackInfoView.findViewById(R.id.description_text);
              if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (vHead != null) {
            vHead.setVisibility(View.VISIBLE);
    }
              if (vLine != null) {
                    vLine.setVisibility(View.VISIBLE);
    }
              if (tvTxt != null) {
                  tvTxt.setText(trackInfoDescription);
            tvTxt.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
            }
              } else {
                if (vHead != null) {
                    vHead.setVisibility(View.GONE);
    }
              if (vLine != null) {
                    vLine.setVisibility(View.GONE);
    }
              if (tvTxt != null) {
                    tvTxt.setVisibility(View.GONE);
    }
            }
                    }
                }
                break;
            // Starting the fetch here means a dialog restored after recreation fetches again. Live
            // streams use StreamInfoTask unless their URL failed before, assets use AssetInfoTask,
            // and other URLs use IcecastInfoTask.
            case DIALOG_GETTING_TRACK_INFO:
                if (trackInfoItem != null) {
                    final AudioItem item_ = trackInfoItem;
                    if (item_.source.isLive()) {
                        if (hasNewStatus(item_.uri)) {
                            // Fetch the stream metadata in the background
                            trackInfoItem = item_;
                            // A successful result replaces the progress dialog through
                            // showTrackInfo; a failure only records the URL.
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.DownloadListener() {
                                @Override
                                public void onMetadata(StreamMetadata result) {
                                    showTrackInfo(item_, result);
                                }

                                @Override
                                public void onError(String html, int statusCode) {
                                    // Only statuses -3 and -1 record the failed URL.
                                    if (statusCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || statusCode == StreamInfoTask.ERROR_DOWNLOAD) {
                                        lastBadHtml = html;
                                    }
                                }
                            });
                            infoTask = task;
                            task.execute(new String[] { item_.uri });
                        } else {
                            showTrackInfo(item_, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item_;
                        // setTrackInfo with null blanks the tag fields and sets title and
                        // description, and then the file tags from the result, when present, fill
                        // artist, album and year.
                        MetadataCallback listener = new MetadataCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                infoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                setTrackInfo(item_, null);
                                if (result != null) {
                                    trackInfoArtist = result.artist;
                                    trackInfoAlbum = result.album;
                                    trackInfoYear = result.year;
                                }
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        // Assets are read through a file descriptor opened from the app's assets.
                        if (item_.hasAssetPath()) {
                            // Asset
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                try {
                  String resId = item_.uri;
                  // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or empty
                  // folder leaves the uri alone. A missing playlist counts as having no folder.
                  String assetsFolder = playlist != null ? playlist.folder : null;
                  String fileName = assetsFolder != null && !"".equals(assetsFolder)
                  ? assetsFolder + "/" + resId : resId;
                  task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                } catch (IOException e) {
                    e.printStackTrace();
                            infoTask = null;

                            trackInfoItem = null;

                            // Show what is known about the track
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        setTrackInfo(item_, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                            } else {
                            // URL
                            IcecastInfoTask task = new IcecastInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[] { item_.uri });
                        }
                    }
                } else {
                    // Nothing to show, dismiss the progress dialog
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio528522.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE: {
                // Check result
                boolean permission = canWriteSettings();
                if (permission) {
                // Start ringtone operation
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasPhoneRadio() {
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as
        // none.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone radio for ringtones only; each failure shows its own toast. SetRingtoneService then
     * does the work with the item, the playlist folder and the type.
     */
    private void startSetRingtone(int selectedTrackIndex, int ringtoneType) {
    boolean ready = Environment.MEDIA_MOUNTED.equals(Environment
      .getExternalStorageState());
        if (ready) {

            if (playlist != null) {
                AudioItem item = null;
        if (playlist.isValidIndex(selectedTrackIndex)) {
                    item = playlist.getItem(selectedTrackIndex);
                }
                if (item != null) {
                    // Live streams can't be used as a ringtone
          if (item.source.isLive()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                        .show();
                        return;
                    }

          if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                      Toast.LENGTH_LONG)
                            .show();
                        return;
                    }

                    // Service will do everything.
                    Intent rtIntent = new Intent(this,
            SetRingtoneService.class);
          rtIntent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_ITEM", item);
          rtIntent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          rtIntent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(rtIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
        	Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
      }
  }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * Example: title T, artist A, no album, year Y and URI U give T (A, Y) U; album B alone gives
     * T (B). With no title the URI alone is used, and with neither the result is empty.
     */
    private String buildShareText(AudioItem item) {
        String s = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title +=  year;
                    }

                    title += ")";
                }
                s = item.hasUri() ? (title.length() > 0 ? title + " ": title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
            }
        }

        // A non-empty s is wrapped in the listening_to string; an item with neither title nor URI
        // gives "".
        if (s.length() > 0) s = getString(R.string.listening_to, s);
        return s;
    }

    private final static int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private final static int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private final static int MY_PERMISSIONS_REQUEST_SET_ALARM = 3;

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIt = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIt.putExtra("com.privator.ali_bnmhmd.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIt.putExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);
                    startService(playIt);

                    // Handle state change in broadcast receive

                // Track event
                getEventName();
                getActivityTitleForAnalytics();

            }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIt = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIt);

                    // Handle state change in broadcast receive
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIt = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIt);

                    // Handle state change in broadcast receive
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves the track; otherwise only the local
                // current index moves and the list redraws, with no playback.
                if (isPlayingPlaylist()) {
                    Intent prevIt = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIt);

                    // Handle state change in broadcast receive
            } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIt = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIt);

                    // Handle state change in broadcast receive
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
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
                // each.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Start the animation on the refresh menu item. If it hasn't been
     * created yet, flag that the progress should start when the refresh
     * MenuItem is created.
     *
     * Must be invoked from the UI thread.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            // The progress layout replaces the refresh icon until stopRefreshAnimation clears it.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.action_refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
    }
  }

    /**
     * Stops the animation on the refresh menu item.
     *
     * Must be invoked from the UI thread.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Fetches the seek bar again on each call, since onStop drops it. With the service on this
     * list it shows position, duration and buttons from the service; otherwise it resets to the
     * idle look.
     */
    private void updatePlayerUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                // Set text from audioService
          if (trackTitleView == null || statusText == null
              || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int pos = audioService.getPosition();
                    // A position or duration of -1 shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTime(TimeFormatter.format(pos));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Start handler to update seek progress
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                }

                    @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                    @Override
                                public void onProgressChanged(SeekBar seekBar , int progress, boolean fromUser) {
                                    // Only user drags act; a drag seeks only while the service
                                    // plays this list, but the time label follows the drag
                                    // whenever a service exists.
                                    if (fromUser) {
                                        if (audioService != null) {
                                            if (isPlayingPlaylist()) {
                                                audioService.seekTo(progress);
                                            }
                                            setCurrentTime(TimeFormatter.format(progress));
                                        }
                                    }
                                }
                            });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                adapter.notifyDataSetChanged();
    }
  }
}
    }

  /**
   * Reads the service once into a local, moves the seek bar and time label, and reposts itself
   * every 1000 ms while the service plays; it stops by not reposting.
   */
  private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            AudioService service = audioService;
            if (service != null) {
                if (seekBar != null) {
                    int pos = service.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

  /**
   * The manager loads the JSON file when it is no older than maxAgeMillis and answers
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver answers the latter by expanding.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.privator.ali_bnmhmd.Audio528522.PlaylistManager.action.LOAD", null, this,
    Audio528522_PlaylistManager.class);

    intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", "Audio528522_playlist.json");
    intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
    }

  private void savePlaylist() {
    Intent intent = new Intent("com.privator.ali_bnmhmd.Audio528522.PlaylistManager.action.SAVE", null, this,
    Audio528522_PlaylistManager.class);

    intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", "Audio528522_playlist.json");

    // The playlist is handed to the manager through its static slot before the service starts, so
    // the save writes this list.
    Audio528522_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause shows only while playing this screen's list; otherwise play shows, so exactly one
        // of the two is visible when both exist.
        boolean enabled = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; any other mode resets the drawable
     * and tints it inactive.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            switch (mode) {
                case SHUFFLE:
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    v.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

  /**
   * ONE_TRACK has its own icon; ALL_TRACKS uses the same icon as OFF and differs only by the
   * active tint.
   */
  private void updateRepeatIndicator(RepeatMode mode) {

    ImageView v = (ImageView) findViewById(R.id.indicator_repeat);

        if (v != null) {
            switch (mode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

        default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
      }
    }
  }

    private void showToast(String info) {
        if (info != null && info.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(info);
                toast.show();
            }
        }
    }

    /**
     * The view is cached on first use and, unlike the title view, kept after onStop.
     */
    private void setTotalTime(String value) {
    if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

    if (totalTimeView != null) {
    totalTimeView.setText(value);
}
}

    private void setCurrentTime(String value) {
  if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

  if (currentTimeView != null) {
    currentTimeView.setText(value);
  }
  }

    private void setTrackTitle(String s) {
        // statusText is stored even when the view is missing, so the text survives into the saved
        // bundle.
        this.statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }

    }

  private void stopBlinking() {
        // Leaves the time visible, so stopping mid-blink does not leave it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean cachedFileExists(String fileName) {
        // A file can be checked only while the cache service is bound, since only it fills the records.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

  /**
   * Runs on a background thread and reads the playlist and both services through host; it returns
   * true when any cache record changed so onPostExecute can redraw the list.
   */
  final class CacheSyncTask extends AsyncTask<Object, String, Object> {

        Audio528522 host;

        @Override
        protected Object doInBackground(Object[] p) {
            // Check playlist and cache and update them based on current settings
            boolean result = false;

            Playlist myPlaylist = host.playlist;
            if (myPlaylist != null && host.cacheService != null) {
                // Both settings are read once per run and apply to every item.
                boolean canUseCache = CacheSettings.canUseCachedFiles();
                boolean canDownload = CacheSettings.canStartDownloads();

                if (host.audioService != null) {
                    // Playback states are mirrored only when the service plays this playlist.
                    // Otherwise AudioItem.none() is what each item is compared against.
                    boolean isMyPl = myPlaylist.sameAs(host.audioService.getPlaylist());
          AudioItem currentItem = isMyPl ? host.audioService.getCurrentItem() : AudioItem.none();

                    int size = myPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = myPlaylist.getItem(i);
            if (item != null) {
              String uri = item.uri;
                            boolean isCurrentItem = item.sameTrack(currentItem);

                            // A record flagged downloaded whose file is gone, or whose cache may
                            // not be used, loses the flag; a record with status DOWNLOADED but no
                            // flag gets the flag when the file is usable, or status NONE when it
                            // is not.
                            if (host.cacheService.hasItem(uri)) {
                                CacheItem record = host.cacheService.getItem(uri);
                                if (record.downloaded) {
                                    if (!(canUseCache && host.cachedFileExists(record.path))) {
                                        // Clear lock
                                        host.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (record.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseCache && host.cachedFileExists(record.path)) {
                                        host.cacheService.setDownloaded(uri, true);
                                    } else {
                                        host.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = record.status;

                                // Queued items are handed to the downloader again when downloads
                                // are allowed; a PLAYING or STREAMING record for anything other
                                // than the current item of this list is set to STOPPED.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        host.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isMyPl || !isCurrentItem)) {
                                    host.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Reflect the current playback state of this item
                            if (isMyPl && isCurrentItem) {
                if (host.audioService.isPlaying()) {
                if (host.audioService.isStreaming()) {
                                        host.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
            } else {
                                    if (!host.audioService.isPaused()) {
                                        continue;
                                    }
              host.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
              }
                                result = true;
                            }
                        }
                    }

                } else {
                    // With no service only the file checks run; continue skips items that need no
                    // change so they do not mark the result.
                    int size = myPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = myPlaylist.getItem(i);
            if (item != null) {
              String uri = item.uri;

                            if (host.cacheService.hasItem(uri)) {
                                CacheItem record = host.cacheService.getItem(uri);
                                if (record.downloaded) {
                                    if (canUseCache && host.cachedFileExists(record.path)) {
                                        continue;
                                    }
                                    // Clear lock
                                    host.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (record.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canUseCache && host.cachedFileExists(record.path)) {
                                        host.cacheService.setDownloaded(uri, true);
                                    } else {
                                        host.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(final Object result) {
            // Redraws only when something changed, the task was not cancelled and the list still
            // exists.
            if (!isCancelled() && ((Boolean) result) && host.recyclerView != null) {
                    RecyclerView.Adapter rva = host.recyclerView.getAdapter();
                    if (rva != null) {
                        rva.notifyDataSetChanged();
                    }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

  /**
   * A broadcast receiver that will update the UI's
   *         seekbar and on status change.
   */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped unless the service plays this screen's list, so another
            // screen's playback does not touch this one.
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

                if ("com.privator.ali_bnmhmd.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.privator.ali_bnmhmd.extra.STATE");
                    intent.getIntExtra("com.privator.ali_bnmhmd.extra.PLAYER_TYPE", 0);

                    // The state extra carries a PlaybackState name; Preparing resets the time and
                    // shows pause, Stopped resets the bar, Playing redraws through updatePlayerUi,
                    // Paused starts the blink.
                    switch (PlaybackState.valueOf(state)) {
                        case Preparing:
                            // Update UI text
                            if (audioService != null) {
                setTrackTitle(audioService.getTitle());
                            }
                            updatePlayButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                            seekBar.setProgress(0);
                            }

              setCurrentTime("0:00");

                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayButtons(false);
                            stopBlinking();

                            // A stopped player blanks the title unless it already shows no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // Update seek bar max, text, current
                            updatePlayerUi();

                            updatePlayButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayButtons(false);
                            // blink current time
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after each state change so the list reflects the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    }

                } else if ("com.privator.ali_bnmhmd.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.privator.ali_bnmhmd.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.privator.ali_bnmhmd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.privator.ali_bnmhmd.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; while the service is stopped a non-empty
                    // text becomes empty unless the title currently shows no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlaying);

                  } else if ("com.privator.ali_bnmhmd.broadcast.TRACK_CHANGED".equals(action)) {
              } else if ("com.privator.ali_bnmhmd.broadcast.ERROR".equals(action)) {
                    // A service error replaces the title text, and statusText keeps it across
                    // recreation.
                    String msg = intent.getStringExtra("com.privator.ali_bnmhmd.extra.ERROR_MESSAGE");
                    if (msg != null) {
                                    setTrackTitle(msg);
                                }

                }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.privator.ali_bnmhmd.SetRingtoneService.ERROR".equals(action)) {
            }

        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

            if ("com.privator.ali_bnmhmd.Audio528522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since it compares the service's
                // list with the old one; a service with no list counts as this screen's.
                boolean isMyPl = audioService != null && (audioService.getPlaylist() == null
                || audioService.getPlaylist().sameAs(playlist));
                RepeatMode rm = getRepeatMode();
                ShuffleMode sm = getShuffleMode();
                Playlist pl = Audio528522_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    // Modes from preferences override whatever the loaded file held, then the list
                    // goes to the adapter, the service and the indicators.
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();

                    // Update shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save it locally
                    savePlaylist();

                    if (isMyPl) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

              updatePlayerUi();
              if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            startBlinking();
              }
            }
                }
            } else if ("com.privator.ali_bnmhmd.Audio528522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand it now
        expandPlaylist();
            } else if ("com.privator.ali_bnmhmd.Audio528522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, but no save is sent, since expandPlaylist asked the
                // manager to save after expanding; the spinner stops whether or not a list came
                // back.
                boolean isMyPl = audioService != null && (audioService.getPlaylist() == null
                || audioService.getPlaylist().sameAs(playlist));
                RepeatMode rm = getRepeatMode();
                ShuffleMode sm = getShuffleMode();
                Playlist pl = Audio528522_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();

                    // Update shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isMyPl) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.privator.ali_bnmhmd.Audio528522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.privator.ali_bnmhmd.Audio528522.PlaylistManager.broadcast.ERROR".equals(action)) {
              // Only an expansion error stops the spinner; load and save errors leave the screen
              // as is.
              String msg = intent.getStringExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.STATUS");
              if (msg != null) {
                    PlaylistStatus err = PlaylistStatus.valueOf(msg);
                        switch (err) {
                            case ERROR_SAVING:
                                break;

                            case ERROR_LOADING:
                                break;

                            case ERROR_EXPANDING:
                                // Finally stop progress animation
                              stopRefreshAnimation();
                                break;

                            default:
                                break;
                        }
                }
            }
        }

        /**
         * Hands the newly loaded playlist to the audio service, keeping the
         * service's current track selected when the playlists match.
         *
         * @param loadedPlaylist
         */
        private void applyLoadedPlaylist(Playlist loadedPlaylist) {
            // When the service's list neither equals this screen's list (already the loaded one
            // here) nor is sameAs the loaded one, it returns without handing over. Otherwise it
            // keeps the service's current track selected and copies the service's playback state
            // into the loaded list.
            if (audioService != null && loadedPlaylist != null) {
                Playlist myPlaylist = audioService.getPlaylist();
                if (myPlaylist != null) {
                    Playlist.reset();
                    if (! myPlaylist.equalsPlaylist(playlist)) {
                        if (!myPlaylist.sameAs(loadedPlaylist)) {
                            return;
                        }
                        int newCurrentItem = myPlaylist.getCurrentIndex();

                        // Example: if the service's track X sits at index 3 of its list and at 5
                        // in the loaded list, index 5 becomes current; when the item is not found,
                        // its URI is searched, and -1 leaves the index unchanged.
                        if (newCurrentItem == -1
                        || ! AudioItem.isSame(myPlaylist.getItem(newCurrentItem), audioService.getCurrentItem())) {
                            // Find the service's current item in the new playlist, by item or by URI
            AudioItem serviceCurrentItem = audioService.getCurrentItem();
                            if (serviceCurrentItem != null) {
                    newCurrentItem = loadedPlaylist.indexOf(serviceCurrentItem);
                                    if (newCurrentItem == -1) {
                                        newCurrentItem = loadedPlaylist.indexOf(serviceCurrentItem.uri);
                                    }
                            } else {
                                newCurrentItem = -1;
                            }
                        }

                        // Set new current track
                        if (loadedPlaylist.isValidIndex(newCurrentItem)) {
                            loadedPlaylist.setCurrentIndex(newCurrentItem);
                        }
                    }

                    // Set playlist's state to the current state of the service
                    loadedPlaylist.playbackState = audioService.getState();
                }

                audioService.setPlaylist(loadedPlaylist);
                audioService.startPosition = 0;
            }
    }
    }

    /**
     * Creates the adapter once with this activity as its listeners and afterwards only swaps its
     * playlist, then scrolls to the saved listIndex.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

    if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
      playlist,
                R.layout.audio_list_row_audio528522));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

    if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
        boolean sameList = playlist.sameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different list; a service playing or paused on this list is left
                // alone. The index is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (playFirstPending) {
        boolean sameList = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }

            } else {
                // Only relevant in the above cases
                return;
            }

            playFirstPending = false;
        }
    }

}
