/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, keeps
 * the latest playlist in a static field that later requests read, and reports each outcome as a
 * local broadcast. A LOAD reads a playlist file and accepts it only if its timestamp is within a
 * maximum age. An EXPAND builds a new playlist from the current one plus tracks taken from four
 * string-array resources, and can then save it. A SAVE writes the current playlist to a file. Each
 * step records its status in a volatile field and in private shared preferences, so other
 * components can poll it through the static query methods, while a CANCEL intent is intercepted
 * before queuing to stop the active helpers and the service.
 */
package com.privator.ali_bnmhmd;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.IOException;

public class Audio528520_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.privator.ali_bnmhmd.Audio528520.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.privator.ali_bnmhmd.PlaylistManager.";
    /**
     * Actions and extras are namespaced by these prefixes; the preference file name must be the
     * same constant in setStatus and getStatus, since one writes what the other reads.
     */
    private static final String PREFS_NAME = "com.privator.ali_bnmhmd.Audio528520.PlaylistManager";
    
    // broadcasts
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    // commands
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    // extras
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    
    /**
     * Holds the last successfully loaded or expanded playlist; being static, it outlives a single
     * service instance and is what later EXPAND and SAVE requests start from.
     */
    private static Playlist currentPlaylist = null;
    static void setCurrentPlaylist(Playlist currentPlaylist) { Audio528520_PlaylistManager.currentPlaylist = currentPlaylist; }
    static Playlist getCurrentPlaylist() { return Audio528520_PlaylistManager.currentPlaylist; }
    
    /**
     * Volatile because the worker thread writes status while onDestroy reads it on the main
     * thread, and onStartCommand sets cancelled on the main thread while the worker reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    
    /**
     * Helpers of the request in progress, kept in fields so cancellation on the main thread can
     * reach them; savePlaylist replaces loader with a helper wrapping the playlist being written.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Created in onCreate; every outcome broadcast goes through it, so receivers must register
     * with the same LocalBroadcastManager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    
    
    public Audio528520_PlaylistManager() {
        super("Audio528520_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    

    @Override
    public void onDestroy() {
        // A running save is left to complete, while a load or a save under any other status is
        // switched to ABORT.
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
                }
            }
        }
        // The builder is asked to stop whenever it is running or pending, whatever the status.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();   // try to cancel if we can (best effort)
            }   
        }
        super.onDestroy();
    }
    

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the worker queue, so a
        // CANCEL takes effect while an earlier request is still being handled.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Best effort cancel
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
                }
                if (expander != null) {
                    // Best effort cancel
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancel requests; the CANCEL
                // intent is still passed to the superclass and reaches onHandleIntent, where it
                // does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Initialise
                setStatus(PlaylistStatus.LOADING);
                // Load the playlist file
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day, 1000 * 60 * 60 * 24 = 86,400,000 ms; createLoadIntent
                // passes 0, which switches the age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null or empty name fails at once with ERROR_LOADING, without touching any
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation outranks any result: the service flag or either helper reporting
                // cancellation gives CANCELLED_LOADING and an error broadcast even if a playlist
                // was read.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else  if (playlist == null) {
                    // With no playlist and no cancellation, the broadcast carries the status
                    // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers
                    // can tell why.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(loadedIntent);
                }
                else {
                    if (playlist != null) {
                        // Broadcast the playlist
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared current playlist before receivers
                        // are told, so they can fetch it with getCurrentPlaylist and match it
                        // against the id sent.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Initialise
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works from the playlist kept by the last LOAD or EXPAND; with none, it
                // ends in ERROR_EXPANDING and an error broadcast carrying only the status.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = playlist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    
                    // All four ids default to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id that names no array, so callers must
                    // supply each one.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set and a filename other than the empty string; a
                    // null filename still sets save, and savePlaylist then ends with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // Check for cancellation
                    if (cancelled) {
                        // mark as cancelled
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // A cancel seen before building ends the request here, leaving
                        // currentPlaylist unchanged; a later cancel reaches the builder through
                        // expander.cancel().
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {  // carry on...
                        // Expand the playlist via resources
                        expandedPlaylist = null;
                        if (playlist != null) {
                            // Use the current playlist as source for the id, max age, etc.
                            Resources res = getResources();
                            if (res != null) {
                                // The builder takes id and title from the current playlist here
                                // and creator, info, annotation and image below, then appends the
                                // resource tracks.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] resFiles = res.getStringArray(filesResId);
                                    String[] resTitles = res.getStringArray(titlesResId);
                                    String[] resDescriptions = res.getStringArray(descriptionsResId);
                                    String[] resTrackTypes = res.getStringArray(trackTypesResId);
                                    
                                    expander.creator = playlist.creator;
                                    expander.info = playlist.info;
                                    expander.annotation = playlist.annotation;
                                    expander.image = playlist.image;
                                    
                                    expandedPlaylist = expander.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();
                                }
                            }
                        }
                    }
                    // A builder cancelled during the build outranks its result, so currentPlaylist
                    // keeps the unexpanded playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast playlist expanded event
                        if (expandedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist before broadcasting means a SAVE
                            // intent queued afterwards writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                        // Save the playlist if requested
                        if (save) {
                            // The save runs after the EXPANDED broadcast, so receivers get that
                            // first and then either SAVED or an error.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }    
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Broadcast playlist error event
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);    
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Initialise
                setStatus(PlaylistStatus.SAVING);
                // Save the playlist specified
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing - cancellations are handled in onStartCommand()
            }
        }
    }

    
    /**
     * Returns a playlist only when the read succeeds and the file is fresh enough; otherwise null,
     * with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the helper reports
     * cancellation or failure without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // file is reported as NOT_FOUND and any other read error as ERROR_LOADING.
            try {
                // The clock is read before loading, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                // Load the file
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAge of 0 or less accepts any timestamp; otherwise the age must lie in
                    // 0..maxAge. With the one-day default, a file stamped 90,000,000 ms ago gives
                    // STALE, one stamped 3,600,000 ms ago gives FRESH, and a timestamp ahead of
                    // the clock gives a negative age and STALE.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the loaded playlist before onHandleIntent sends
                        // the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (java.io.FileNotFoundException fnfex) {
                // The playlist file does not exist yet
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Writes playlist to filename and announces SAVED with the filename; a null playlist, a null
     * or empty name, or an IOException all fall through to ERROR_SAVING and an error broadcast, so
     * each call ends in one of the two broadcasts.
     */
    private void savePlaylist(Playlist playlist, String filename) {
     // Save the playlist specified
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // loader now wraps the playlist being written; onDestroy leaves it alone because
            // status is SAVING, but a CANCEL still sets ABORT on it.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(savedIntent);
                    return;
                }
                catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * commit() writes synchronously on the worker thread, so a component reading getStatus after a
     * broadcast sees the status that broadcast was sent with.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Save status to shared preferences so that consumers can examine and act on it
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN until a status has been stored; the stored value persists across service
     * instances, so it reflects the last step of the latest request. valueOf throws
     * IllegalArgumentException if the stored text names no constant.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    static boolean isExpanding(android.content.ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
      
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
        // The stored status is read once, so both comparisons test the same value.
        PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }
    
    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }

    /**
     * Builds an explicit intent for this service; the max age of 0 disables the freshness check,
     * so any readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio528520_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }
    
    
    /**
     * The status name is always included and tells receivers which step failed or was cancelled;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }
    
    
    /**
     * Exposes the action prefix so other components can build or match action names, such as
     * prefix plus "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
