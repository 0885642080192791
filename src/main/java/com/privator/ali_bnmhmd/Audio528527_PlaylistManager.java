/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, one queued
 * intent at a time. Each action moves the `status` field through PlaylistStatus values via
 * updateStatus, which also stores the value in shared preferences so other components can query it
 * through readStatus. Results go out as local broadcasts whose actions start with
 * getActionPrefix(). EXPAND and SAVE work on the static playlist that a successful LOAD or
 * setLoadedPlaylist put in place. CANCEL is caught on the main thread in onStartCommand, where it
 * flags the file store and builder currently in use.
 */
package com.privator.ali_bnmhmd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio528527_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onDestroy and the broadcasts read it;
     * updateStatus is the only writer.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared in this class, so every later LOAD reports
     * CANCELLED_LOADING and every later EXPAND reports CANCELLED_EXPANDING for the life of this
     * service instance.
     */
    private volatile boolean cancelRequested = false;

    /**
     * Replaced for each expansion and kept in a field so the main thread (onStartCommand,
     * onDestroy) can cancel the build running on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Replaced for each load or save; like the builder, it is a field so the main thread can set
     * its cancel mode while the worker thread uses it.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static to be accessed from other components.
     */
    private static Playlist sLoadedPlaylist;
    /**
     * Sets the single in-memory playlist; LOAD and EXPAND overwrite it on success, and EXPAND and
     * SAVE read it.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        sLoadedPlaylist = playlist;
    }
    static Playlist getLoadedPlaylist() {
        return sLoadedPlaylist;
    }

    public Audio528527_PlaylistManager() {
        super("Audio528527_PlaylistManager");
    }

//region Lifecycle
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent reaches onHandleIntent, so every broadcast below can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running load is aborted, but a save is left to finish when status is SAVING; an expansion
     * in progress is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // If we're saving, let it complete
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isLoading() || playlistStore.isSaving()) {
                    // A file is open for processing: cancel it
                    playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
                }
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                // Cancel the expansion in progress
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL act on work the
     * worker thread is already doing instead of waiting its turn.
     */
    @Override
    // Called by Android when an Intent is delivered using startService
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Catch the "cancel" intent first and act on it
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                // Cancel what's currently running, if anything
                if (playlistStore != null) {
                    playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Stop the service
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still queued; CANCEL then reaches onHandleIntent,
        // where its branch does nothing.
        return super.onStartCommand(intent,flags,startId);
    }
//endregion

//region Intent Actions
    // *** Actions ***
    public static String getActionPrefix() {
        // Receivers must register for this prefix plus "broadcast.PLAYLIST_LOADED",
        // "broadcast.PLAYLIST_NOT_LOADED", "broadcast.PLAYLIST_EXPANDED",
        // "broadcast.PLAYLIST_SAVED" or "broadcast.ERROR".
        return "com.privator.ali_bnmhmd.Audio528527.PlaylistManager.";
    }
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    // *** Status storage ***
    private static final String PREFERENCES_NAME = "com.privator.ali_bnmhmd.Audio528527.PlaylistManager";
    /**
     * Holds the enum constant name, which readStatus turns back with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";
    // *** Parameters ***
    // Input
    private static final String STATUS = "com.privator.ali_bnmhmd.PlaylistManager.extra.STATUS";
    /**
     * The EXPAND extras are resource ids of four string arrays, read with a default of 0.
     */
    private static final String INPUT_FILES = "com.privator.ali_bnmhmd.PlaylistManager.extra.FILES_RES_ID";
    private static final String INPUT_TITLES = "com.privator.ali_bnmhmd.PlaylistManager.extra.TITLES_RES_ID";
    private static final String INPUT_DESCRIPTIONS = "com.privator.ali_bnmhmd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String INPUT_TRACK_TYPES = "com.privator.ali_bnmhmd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // *** Input/Output ***
    private static final String INPUT_OUTPUT_PLAYLIST_ID = "com.privator.ali_bnmhmd.PlaylistManager.extra.PLAYLIST_ID";
    // *** Input only ***
    private static final String INPUT_FILENAME = "com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds; a value of 0 or less turns the freshness check in loadPlaylist
     * off.
     */
    private static final String INPUT_TTL_MILLISECS = "com.privator.ali_bnmhmd.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String INPUT_SAVE_AFTER_EXPANDING = "com.privator.ali_bnmhmd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
//endregion

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load `Playlist` object from a serialized `Playlist` file
                updateStatus(PlaylistStatus.LOADING);

                String file_name = intent.getStringExtra(INPUT_FILENAME);
                // An absent extra gives one day, e.g. a file stamped 30 hours ago is then reported
                // STALE.
                long max_age_millisecs = intent.getLongExtra(INPUT_TTL_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // Null and empty names fail at once without touching storage; the error broadcast
                // then carries no filename for null.
                if (file_name == null || "".equals(file_name)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file_name, null);
                    return;
                }

                // Load the playlist
                Playlist playlist = loadPlaylist(file_name, max_age_millisecs);

                // Cancel requested?
                if (cancelRequested
                        || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled())
                ) {
                    // Checked after the load returns, so a cancel from onStartCommand or onDestroy
                    // during the load is reported even if a playlist was read.
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(file_name, null);
                    return;
                }

                // A null result covers NOT_FOUND, STALE, ERROR_LOADING and an unfinished read, so
                // the current status name goes in the broadcast for the receiver to tell them
                // apart.
                if (playlist == null) {
                    // Let the caller decide on what to do then (start expansion or no)
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(STATUS, status.name());
                    notLoadedIntent.putExtra(INPUT_FILENAME, file_name);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else {
                    // Broadcast on a successful load
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before broadcasting so a receiver can fetch it with
                    // getLoadedPlaylist straight away.
                    sLoadedPlaylist = playlist;
                    loadedIntent.putExtra(INPUT_FILENAME, file_name);
                    loadedIntent.putExtra(INPUT_OUTPUT_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand a loaded `Playlist`
                // even if not loaded from a serialized `Playlist` file
                // only one `Playlist` object can be loaded in memory at a time.
                updateStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist already in memory; without one it fails with
                // ERROR_EXPANDING and no id.
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = loadedPlaylist.id;

                int filesResId = intent.getIntExtra(INPUT_FILES, 0);
                int titlesResId = intent.getIntExtra(INPUT_TITLES, 0);
                int descriptionsResId = intent.getIntExtra(INPUT_DESCRIPTIONS, 0);
                int trackTypesResId = intent.getIntExtra(INPUT_TRACK_TYPES, 0);

                String saveFilename = intent.getStringExtra(INPUT_FILENAME);
                // Saving needs the flag set and a name other than ""; a null name passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                boolean bSaveAfterExpanding = !"".equals(saveFilename)
                        && intent.getBooleanExtra(INPUT_SAVE_AFTER_EXPANDING, false);

                // Expand the playlist
                Playlist playlistExpanded = null;

                // Cancel requested?
                if (cancelRequested) {
                    // Checked before any resource is read, so a cancel already seen skips the
                    // build entirely.
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The new builder keeps the loaded playlist's id and title; storing it in
                        // the field makes it reachable by cancel.
                        playlistBuilder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                        if (playlistBuilder != null) {

                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Start from the content of the loaded playlist
                            Playlist.PlaylistBuilder builder = playlistBuilder;
                            // The expanded playlist starts from the loaded entries, and addTracks
                            // adds the resource tracks after them.
                            builder.entries = loadedPlaylist.entries;

                            // The four arrays are passed together as parallel lists of file,
                            // title, description and track type.
                            playlistExpanded = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Cancelled?
                if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
                    // A cancel that arrives while the build runs is reported here even if build
                    // returned a playlist.
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Success
                if (playlistExpanded != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives loadedPlaylist, the object read before expansion, and
                    // sLoadedPlaylist is swapped for the expanded one below.
                    AudioService.onPlaylistExpanded(loadedPlaylist);

                    // Broadcast on a successful expansion
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers see the expanded playlist through
                    // getLoadedPlaylist.
                    sLoadedPlaylist = playlistExpanded;
                    expandedIntent.putExtra(INPUT_OUTPUT_PLAYLIST_ID, playlistExpanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);

                    // Save?
                    if (bSaveAfterExpanding) {
                        // Runs on the same worker thread, so status moves EXPANDED, SAVING, then
                        // SAVED or ERROR_SAVING before the next queued intent starts.
                        savePlaylist(playlistExpanded, saveFilename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save `Playlist` object to a serialized `Playlist` file
                updateStatus(PlaylistStatus.SAVING);

                String file_name = intent.getStringExtra(INPUT_FILENAME);

                // Saves whatever playlist is in memory now; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(sLoadedPlaylist, file_name);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled by onStartCommand(...)

            }
        }
    }

    /**
     * Returns null on a failed, cancelled, stale or missing file, leaving the matching status set;
     * AudioService is told only on a fresh load.
     */
    private Playlist loadPlaylist(String file_name, long max_age_millisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            try {
                // Taken before the read so that time spent loading does not count toward the
                // file's age.
                long time_now = System.currentTimeMillis();
                playlistStore.load(this, file_name);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // E.g. now 10,000 and timestamp 4,000 give 6,000; with a limit of 5,000 this
                    // is STALE, and a negative gap (timestamp in the future) is STALE too.
                    long time_diff = time_now - playlistStore.timestamp;

                    // Load only if the playlist is fresh enough
                    // Note: No freshness test if no time-to-live is specified
                    if (max_age_millisecs > 0 && (time_diff < 0 || time_diff > max_age_millisecs)) {
                        // Staleness/age is not ok
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.createPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so a missing file gives
                // NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Shared by SAVE and by EXPAND with saving; errors go out as an error broadcast, success as
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String file_name) {
        // Saving is on-demand
        if (playlist == null || file_name == null || "".equals(file_name)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file_name, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        // Save the playlist
        playlistStore = new Playlist.PlaylistFile(playlist);
        if (playlistStore != null) {
            try {
                // Any IOException from the write skips the SAVED status and success broadcast and
                // goes to the catch below.
                playlistStore.save(this, file_name);
                updateStatus(PlaylistStatus.SAVED);

                // Broadcast on a successful save
                Intent savedIntent = new Intent();
                savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(INPUT_FILENAME, file_name);
                broadcastManager.sendBroadcast(savedIntent);

            } catch (IOException e2) {
                e2.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(file_name, null);
            }
        }
    }

    /**
     * commit writes synchronously, so once this returns a readStatus call from another component
     * sees the new value.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Also, publish it to any other service
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                String statusValue = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusValue);
            }
        }
        return result;
    }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * True while a load or expansion is marked as running; the stored value is whatever
     * updateStatus wrote last.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    /**
     * True while a save or expansion is marked as running, as read from the stored status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds but does not send the LOAD intent; the caller passes it to startService, and the 0
     * age limit skips the freshness check.
     */
    static Intent prepareActionLoad(Context context, String filename) {
        Intent loadIntent =  new Intent(ACTION_LOAD, null, context, Audio528527_PlaylistManager.class);
        loadIntent.putExtra(INPUT_FILENAME, filename);
        // No freshness test for this load
        loadIntent.putExtra(INPUT_TTL_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * The current status always goes in; filename and playlist id are added only when not null, so
     * receivers must handle their absence.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(INPUT_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(INPUT_OUTPUT_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
