/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. LOAD reads a file through a PlaylistFile, rejects
 * it if it is older than the allowed age, and publishes it as the static current playlist. EXPAND
 * builds a new playlist from string-array resources, keeping the current playlist's id and
 * metadata, and can then save it; SAVE writes the current playlist. Each status change is
 * persisted to shared preferences so the static query methods can read it from any context. CANCEL
 * is handled on the main thread in onStartCommand, so it can abort a loader or builder while a
 * worker job is still running.
 */
package com.privator.ali_bnmhmd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio528523_PlaylistManager extends IntentService {
    /**
     * Replaced by every load and save and read from the main thread by onStartCommand and
     * onDestroy; volatile so those callers see the loader the worker thread is currently using.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    /**
     * Set only by EXPAND; kept in a field so a cancel or onDestroy on the main thread can stop it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL request and never cleared in this class; the LOAD path checks it after
     * loading and the EXPAND path checks it before building.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Last value passed to setStatus; broadcastError and the not-loaded broadcast send its name to
     * receivers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Static, so it is shared by every instance of the service and by any code in the package that
     * reads it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio528523_PlaylistManager() {
        super("Audio528523_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a load or save running under any other
        // status is told to abort; a pending or running expansion is cancelled in all cases.
        if(status != PlaylistStatus.SAVING && fileLoader != null) {
            if(fileLoader.isLoading() || fileLoader.isSaving()) {
                fileLoader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
            }
        }

        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();

            // Handled here because onStartCommand runs on the main thread while onHandleIntent may
            // still be busy with an earlier request; the intent is still passed to super below, so
            // it is also queued and later ignored by onHandleIntent.
            if(CANCEL.equals(action)) {
                cancelled = true;

                if(fileLoader != null) {
                    fileLoader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
                }

                if(expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any expansion that is
                // still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD.equals(action)) {
                // Load the default playlist.
                setStatus(PlaylistStatus.LOADING);

                // Get intent stuff.
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // makes loadPlaylist skip the age check entirely.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty file name fails before any loader is created, so no file access
                // happens.
                if(fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Loading
                final Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillis);

                // Checked before the null test so a cancelled load reports CANCELLED_LOADING
                // through the error broadcast instead of PLAYLIST_NOT_LOADED.
                if(cancelled || fileLoader != null && fileLoader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Here the status is whatever loadPlaylist left it as: STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING when the loader failed; that name is sent with
                // the broadcast.
                if(newPlaylist == null) {
                    // Send a broadcast that the playlist could not be loaded.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                else {
                    // The current playlist.
                    if(newPlaylist != null) {
                        // Send a broadcast that the playlist was loaded.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static playlist is replaced before the broadcast goes out, so
                        // receivers that call getCurrentPlaylist get the new one.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (EXPAND.equals(action)) {
                // Expand the playlist.
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the shared playlist, so the expansion keeps working on the same
                // object even if the static field is replaced meanwhile.
                final Playlist originalPlaylist = currentPlaylist;

                // Get intent stuff.
                if(originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String currentPlaylistId = originalPlaylist.id;

                // Each resource id defaults to 0 when its extra is missing.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the extra is set and the name is not empty; a null name passes
                // this test, but savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Expanding
                Playlist newPlaylist = null;

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                }
                else if(originalPlaylist != null) {
                    // Use the resource ids to perform the expansion.
                    final Resources resources = getResources();

                    if(resources != null) {
                        // The builder keeps the original id and title; the annotation, creator,
                        // info and image are copied across before the resource tracks are added.
                        expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);

                        if(expander != null) {
                            final String[] playlistFiles = resources.getStringArray(filesResId);
                            final String[] playlistTitles = resources.getStringArray(titlesResId);
                            final String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                            final String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
                            expander.annotation = originalPlaylist.annotation;
                            expander.creator = originalPlaylist.creator;
                            expander.info = originalPlaylist.info;
                            expander.image = originalPlaylist.image;

                            // The four arrays are passed together to addTracks and the result is
                            // built into a separate playlist object.
                            newPlaylist = expander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                        }
                    }
                }

                // A cancelled builder takes precedence even if a playlist was built, so nothing is
                // published or saved.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                else if(newPlaylist != null) {
                    // Send a broadcast that the playlist was expanded.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told about the original playlist before the static field is
                    // switched to the expanded one.
                    AudioService.onPlaylistExpanded(originalPlaylist);

                    if(newPlaylist != null) {
                        // Send a broadcast that the playlist was expanded.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Do we save the expanded playlist to storage?
                    if(saveAfterExpanding) {
                        savePlaylist(newPlaylist, fileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }

                return;
            }
            else if (SAVE.equals(action)) {
                // Save the current playlist.
            	setStatus(PlaylistStatus.SAVING);

                // Get intent stuff.
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever is current at this moment; with no current playlist savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
            else if (CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * @param fileName The name of the file.
     * @param maxAgeMillis The maximum age of the file in milliseconds.
     * @return The newly loaded playlist.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        // A fresh loader for each load, stored in the field so a cancel request can reach it.
        fileLoader = new Playlist.PlaylistFile();
        Playlist loadedPlaylist = null;

        if(fileLoader != null) {
            try {
                boolean loaded = false;

                // Load the default playlist from file.
        		final long now = System.currentTimeMillis();
        		// The current time is read before loading, and the age is measured from it against
        		// the loader's timestamp.
        		fileLoader.load(this, fileName);

                // For a cancelled or failed load, loaded stays false, so null is returned and the
                // status is left as LOADING.
                if(fileLoader.isCancelled()) {
                    // Cancelled: return a null playlist.
                }
                else if(fileLoader.hasFailed()) {
                    // Do nothing and return null playlist.
                }
                else if(maxAgeMillis > 0) {
                    // Check file age.
                    final long ageInMillis = now - fileLoader.timestamp;

                    // A timestamp in the future gives a negative age and also counts as stale; for
                    // example with the default limit of 86,400,000 ms, a file saved 90,000,000 ms
                    // earlier is rejected with STALE and null is returned.
                    if(ageInMillis < 0  || ageInMillis > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        loaded = true;
                    }
                }
                else {
                    // A maximum age of zero or less disables the age check.
                    loaded = true;
                }

                if(loaded) {
                    // The playlist is created only once the file has been accepted; FRESH is then
                    // set and AudioService is told about the loaded playlist.
                    loadedPlaylist = fileLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
    		}
    		catch (FileNotFoundException fe) {
                // A missing file maps to NOT_FOUND, and any other I/O error maps to ERROR_LOADING;
                // null is returned in both cases.
                setStatus(PlaylistStatus.NOT_FOUND);
			}catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }

        return loadedPlaylist;
    }

    /**
     * Save the playlist to file.
     *
     * @param playlistToSave The playlist object that we want to save.
     * @param fileName The name of the file to write to.
     */
    private void savePlaylist(final Playlist playlistToSave, final String fileName) {
        // A null playlist or a null or empty name skips the save and falls through to the
        // ERROR_SAVING broadcast at the end.
        if(playlistToSave != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Save the current or supplied playlist to file.
            fileLoader = new Playlist.PlaylistFile(playlistToSave);

            if(fileLoader == null) {
                return;
            }

            try {
                // On success the method returns early and the error path is skipped; an
                // IOException falls through to ERROR_SAVING.
                fileLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                // Send a broadcast that the playlist was saved.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                localBroadcastManager.sendBroadcast(broadcastIntent);

                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * @param newStatus The playlist manager status.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	// The field is updated first and then persisted. commit writes synchronously, so a later
    	// getStatus call from any context sees the new value.
    	status = newStatus;

        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);

        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * @param contextWrapper The context wrapper.
     * @return The playlist manager status.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        // Returns UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);

        if(preferences != null) {
            if(preferences.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * @param contextWrapper The context wrapper.
     * @return True if the playlist manager is currently expanding.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param contextWrapper The context wrapper.
     * @return True if the playlist manager is currently loading or expanding.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
        // Also true while expanding, because both states are still building the current playlist.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to see if the playlist manager is busy saving or expanding the playlist.
     *
     * @param contextWrapper The context wrapper.
     * @return True if the playlist manager is currently saving or expanding.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Create an intent that loads a playlist regardless of its age.
     *
     * @param context The context.
     * @param fileName The name of the playlist file to load.
     * @return The load intent.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(LOAD, null, context, Audio528523_PlaylistManager.class);
        // A maximum age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra(EXTRA_FILENAME, fileName); intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcast an error.
     *
     * @param fileName The name of the file.
     * @param playlistId The id of the playlist.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name is always sent; the file name and playlist id are added only when
        // non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if(fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }

        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Actions and broadcasts share this prefix, while extras use EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.privator.ali_bnmhmd.Audio528523.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.privator.ali_bnmhmd.PlaylistManager.extra.";

    private static final String LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Shared preferences holding the last playlist manager status.
    private static final String PREFERENCES_NAME = "com.privator.ali_bnmhmd.Audio528523.PlaylistManager";
    /**
     * The key under which setStatus stores the status enum's name and getStatus reads it back.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Returns the prefix that the private action and broadcast names are built from.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
