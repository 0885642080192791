/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast built from ACTION_PREFIX. Requests share state through
 * the static lastPlaylist field: LOAD and EXPAND store their result there, and a later EXPAND or
 * SAVE reads it, so EXPAND needs a successful LOAD or a setCurrentPlaylist call first. Each step's
 * status is written to shared preferences by setStatus, which lets other components poll it
 * through the static getStatus helpers. CANCEL requests are handled in onStartCommand on the main
 * thread, where they can reach the reader or builder that the worker thread is using.
 */
package com.privator.ali_bnmhmd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread
 * and reports the results through local broadcasts.
 */
public class Audio528522_PlaylistManager extends IntentService {

    /**
     * The last playlist loaded or expanded on the service thread.
     */
    static private Playlist lastPlaylist;

    /**
     * Set this playlist as the last loaded or expanded playlist.
     *
     * @param p the playlist to set as the last loaded or expanded
     */
    static void setCurrentPlaylist(Playlist p) {
        // Lets another component supply the playlist that a later EXPAND or SAVE request works on,
        // since both read this field and not an intent extra.
        lastPlaylist = p;
    }

    /**
     * @return the last playlist loaded or expanded on the service thread
     */
    static Playlist getCurrentPlaylist() {
        // Returns null until a load or expand has succeeded or setCurrentPlaylist has been called.
        return lastPlaylist;
    }

    /**
     * Exposed so callers can build or match the action strings, such as the broadcast actions that
     * receivers register for.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The status of the playlist manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared prefix for both the request actions and the broadcast actions below.
     */
    static private final String ACTION_PREFIX = "com.privator.ali_bnmhmd.Audio528522.PlaylistManager.";

    /**
     * The prefix with its trailing "." removed names the preferences file that holds the persisted
     * status; the static getStatus helpers read that file, so they work without a service
     * instance.
     */
    static private final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /**
     * Prefix of the intent extras
     */
    static private final String EXTRA_PREFIX = "com.privator.ali_bnmhmd.PlaylistManager.";

    /**
     * Intent actions
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Intent broadcast actions
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent when a load ran but produced no playlist, and carries the status that explains why.
     * BROADCAST_ERROR is used for a missing filename, cancellation, and expand or save failures.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extras
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of zero or less accepts a file of any age in loadPlaylist. If the extra is absent,
     * onHandleIntent falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * The four resource-array ids used by EXPAND are read with a default of 0, so callers must
     * supply all of them.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Only honoured when a non-empty filename is also present.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /** Broadcasting manager */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /* the file reader or writer */
    private volatile Playlist.PlaylistFile playlistReader;

    /* the playlist expander */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /* is the service cancelled? */
    private volatile boolean cancelled;

    /**
     * @return the status of the playlist manager
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        // Falls back to UNKNOWN when nothing has been stored yet. Only setStatus writes the value,
        // using name(), so valueOf gets back a valid constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * These helpers read the persisted status, so they reflect the last setStatus call even when
     * asked from another component.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service class; the zero max age turns off the freshness
        // check in loadPlaylist.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio528522_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // any age: no expiry
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio528522_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio528522_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up in onCreate, so it is ready before any onHandleIntent call sends a broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A reader still loading or saving is aborted on destroy unless the status is SAVING,
        // which leaves a save in progress running. A builder that is running or pending is
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && playlistReader != null && (playlistReader.isLoading() || playlistReader.isSaving())) {
            playlistReader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a CANCEL can reach the reader and builder while the
        // worker thread is busy. The intent still goes on to super and is queued, and
        // onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (playlistReader != null) {
                playlistReader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Asks the service to stop, which leads to onDestroy and its own cancellation of any
            // active work.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles actions passed in the Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work starts, so isLoadingOrExpanding reports true while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The default applies only when the extra is missing: 24 * 60 * 60 * 1000 =
                // 86,400,000 ms. createLoadIntent always supplies 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, /* one day */ 24 * 60 * 60 * 1000L);

                // A null or empty filename ends with ERROR_LOADING. For a null name the error
                // broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // load playlist
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                // did the service get cancelled?
                if (cancelled || (playlistReader != null && playlistReader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Cancellation wins over the result. A playlist that was read before the flag
                    // was set is dropped, even though loadPlaylist may already have set FRESH and
                    // notified AudioService.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    // send the result
                    if (loadedPlaylist != null) {
                        final Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, because the broadcast carries only the
                        // playlist id and a following EXPAND request reads this field.
                        lastPlaylist = loadedPlaylist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // error loading; send status
                    final Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING. It is still LOADING when the reader reports a failure without
                    // throwing.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local variable so that later writes to the shared field do not
                // change the playlist this request expands.
                final Playlist partiallyLoadedPlaylist = lastPlaylist;

                if (partiallyLoadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;

                // Kept so the error broadcasts below can name the playlist.
                final String loadedPlaylistName = partiallyLoadedPlaylist.id;

                // resource IDs
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // filename to save to after expanding
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // check if we need to save this playlist after expanding
                final boolean shouldSavePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Only the service-wide cancelled flag is checked before building. A cancel that
                // arrives during the build is caught afterwards through the builder's own state. A
                // null filename still passes the empty-string test above, and savePlaylist later
                // rejects it with ERROR_SAVING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partiallyLoadedPlaylist.id);
                    return;
                } else {
                    // expand the partially loaded playlist with the resource arrays
                    final Resources res = getResources();
                    if (res != null) {
                        // The new builder takes the id and title of the loaded playlist and is
                        // stored in the field so onStartCommand and onDestroy can cancel it. The
                        // annotation, creator, image and info are copied over, and the four
                        // resource arrays are handed to addTracks together.
                        playlistExpander = new Playlist.PlaylistBuilder(partiallyLoadedPlaylist.id, partiallyLoadedPlaylist.title);
                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.annotation = partiallyLoadedPlaylist.annotation;
                            playlistExpander.creator = partiallyLoadedPlaylist.creator;
                            playlistExpander.image = partiallyLoadedPlaylist.image;
                            playlistExpander.info = partiallyLoadedPlaylist.info;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // did the service get cancelled?
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // The builder was cancelled during addTracks or build, by a CANCEL request or
                    // by onDestroy.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistName);
                    return;
                }

                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistName);
                    return;
                }

                // Persisted before any notification, so listeners that poll the status already see
                // EXPANDED.
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the playlist as it was before expansion; the shared field
                // is replaced with the expanded one just below.
                AudioService.onPlaylistExpanded(partiallyLoadedPlaylist);

                if (expandedPlaylist != null) {
                    final Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // save global copy
                    lastPlaylist = expandedPlaylist;

                    // send the result
                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    // As with LOAD, only the id is broadcast, and receivers fetch the playlist
                    // through getCurrentPlaylist.
                    broadcastManager.sendBroadcast(playlistExpandedIntent);
                }

                if (shouldSavePlaylist) {
                    // savePlaylist moves the status on from EXPANDED to SAVING and then SAVED or
                    // ERROR_SAVING, and it sends its own broadcast.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the shared field holds. A null playlist or filename ends in
                // ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Update this service's status, persisting it to shared preferences
     *
     * @param status_
     *         the status to set
     */
    private void setStatus(PlaylistStatus status_) {
        // The field is set first so that broadcastError on this thread reports the new value.
        // commit() writes synchronously, so a getStatus call that follows sees the change.
        status = status_;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status_.name());
                edit.commit();
            }
        }
    }

    /**
     * loads a playlist object from a file
     *
     * @param filename
     *         the name of the file to load
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        // Each load creates a new reader and publishes it in the field, so a cancel request aborts
        // the current one.
        playlistReader = new Playlist.PlaylistFile();

        Playlist result = null;

        if (playlistReader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // began and not from when reading ended.
                final long currentTimeMilliseconds = System.currentTimeMillis();

                playlistReader.load(this, filename);

                // When the reader is cancelled or has failed, the result stays null and the status
                // is left as LOADING.
                if (playlistReader.isCancelled() || playlistReader.hasFailed()) {
                    // playlistReader got cancelled or failed
                }
                else
                {
                    // Example: a timestamp of 1,000 read at 5,000 gives an age of 4,000 ms, which
                    // is FRESH under the one-day limit. A timestamp in the future gives a negative
                    // age, which is STALE unless the limit is zero or less.
                    final long ageMilliseconds = currentTimeMilliseconds - playlistReader.timestamp;
                    if (maxAgeMilliSecs <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliSecs)) {
                        result = playlistReader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before the LOADED broadcast is
                        // sent from onHandleIntent.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to give NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * saves a playlist to a file
     *
     * @param savePlaylist
     *         the playlist to save
     * @param filename
     *         the name of the file to save
     */
    private void savePlaylist(Playlist savePlaylist, String filename) {

        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path at
        // the end.
        if (savePlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The writer is published in the shared field so a CANCEL request can abort it.
            // onDestroy leaves it alone while the status is SAVING.
            playlistReader = new Playlist.PlaylistFile(savePlaylist);

            if (playlistReader == null) {
                return;
            }
            try {
                playlistReader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                final Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // send the result
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSavedIntent);

                // Returning here skips the shared error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid input or when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends an error broadcast with the current status, incorporating a playlist id and file name,
     * for the playlist that failed to load/build/save.
     *
     * @param filename
     *         the filename that was being loaded or saved
     * @param playlistId
     *         if the error occurred whilst generating a playlist
     */
    private void broadcastError(final String filename, final String playlistId) {
        // The current status name is always included so receivers can tell the cause apart. The
        // filename and playlist id are added only when they are non-null.
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }
}
