/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting each outcome as a local broadcast and storing a status name in shared preferences that
 * other components read through the static getStatus helpers. A load reads a playlist file and
 * accepts it only if its timestamp is within the requested age. An expand rebuilds the current
 * playlist with tracks from four string-array resources and may then save it, and a save writes
 * the current playlist to a named file. The static currentPlaylist links these steps: successful
 * load and expand broadcasts set it, and expand and save read it. Cancel intents act from the main
 * thread by flagging the file store and builder in use, and the worker checks those flags after
 * they return.
 */
package com.privator.ali_bnmhmd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio528513_PlaylistManager extends IntentService {

    public Audio528513_PlaylistManager() {
        super("Audio528513_PlaylistManager");
    }

    /**
     * Static, so it is shared by every instance and thread. It is set when a load or expand
     * succeeds or when setCurrentPlaylist is called, and it is read when expanding or saving.
     */
    private static Playlist currentPlaylist = null;
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. They are how a cancel reaches work in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;

    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // A save under way is left to finish when the service is destroyed. Otherwise an active
        // load or save on the store is switched to abort.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isLoading() || playlistStore.isSaving()) {
                    playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    // Cancel requests are handled here so they take effect while another intent is being processed.
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audio528513_PlaylistManager.ActionCancel.equals(action)) {
                // This class never clears the flag, so it stays set for this service instance. The
                // cancel intent still goes to super and is queued, and it later reaches the empty
                // CANCEL branch of onHandleIntent.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio528513_PlaylistManager.ActionLoad.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(ExtraParamFilename);
                // The default of 86400000 ms is one day. A max age of zero or less, which
                // createLoadIntent sends, accepts a file of any age.
                final long maxAge = intent.getLongExtra(ExtraParamMaxAge,
                                                        86400000L);
                if (filename != null && !"".equals(filename)) {

                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns because the cancel can
                    // arrive from the main thread at any point during the load. A cancelled load
                    // sends ERROR, not PLAYLIST_LOADED, even when a playlist was read.
                    if (cancelled
                            || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                            return;
                        }
                        // The broadcast carries the status that loadPlaylist set (NOT_FOUND, STALE
                        // or ERROR_LOADING), or LOADING if the store reported failure without
                        // throwing.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Audio528513_PlaylistManager.ActionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once into a local, so a concurrent setCurrentPlaylist cannot
                // swap the playlist between the null check and its use.
                final Playlist originalPlaylist = Audio528513_PlaylistManager.currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String originalId = originalPlaylist.id;
                int filesResId = intent.getIntExtra(ExtraParamFilesResId, 0);
                int titlesResId = intent.getIntExtra(ExtraParamTitlesResId, 0);
                int descriptionsResId = intent.getIntExtra(ExtraParamDescriptionsResId,
                                                           0);
                int trackTypesResId = intent.getIntExtra(ExtraParamTrackTypesResId, 0);
                String filenameToSave = intent.getStringExtra(ExtraParamFilename);
                // Saving needs the flag and a filename that is not empty. savePlaylist also
                // rejects a null filename, and it does so with an ERROR_SAVING broadcast after the
                // expanded broadcast.
                boolean savePlaylist = !"".equals(filenameToSave) &&
                        intent.getBooleanExtra(ExtraParamSaveAfterExpanding, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                }
                else if (originalPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id,
                                                                        originalPlaylist.title);
                        if (playlistExpander != null) {
                            // Each of the four resource ids must name a string array. The default
                            // of 0 from a missing extra makes getStringArray throw
                            // Resources.NotFoundException.
                            String[] filesArray =
                                    resources.getStringArray(filesResId);
                            String[] titlesArray =
                                    resources.getStringArray(titlesResId);
                            String[] descriptionsArray =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray =
                                    resources.getStringArray(trackTypesResId);
                            // The id, title, creator, info, annotation and image are passed over
                            // from the original playlist, and only the tracks come from the
                            // resources.
                            Playlist.PlaylistBuilder builder = playlistExpander;
                            builder.creator = originalPlaylist.creator;
                            builder.info = originalPlaylist.info;
                            builder.annotation = originalPlaylist.annotation;
                            builder.image = originalPlaylist.image;
                            expandedPlaylist = builder.addTracks(filesArray,
                                                                 titlesArray,
                                                                 descriptionsArray,
                                                                 trackTypesArray).build();
                        }
                    }
                }
                // The builder's own cancel flag is checked before the result, so a cancel during
                // addTracks or build reports CANCELLED_EXPANDING even if a playlist was produced.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalId);
                    return;
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the original playlist, and the broadcast then replaces
                    // currentPlaylist with the expanded one.
                    AudioService.onPlaylistExpanded(originalPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, filenameToSave);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalId);
                }
            } else if (Audio528513_PlaylistManager.ActionSave.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(ExtraParamFilename);
                // A null current playlist or a null or empty filename ends in an ERROR_SAVING
                // broadcast from savePlaylist.
                savePlaylist(Audio528513_PlaylistManager.currentPlaylist, filename);
            } else if (Audio528513_PlaylistManager.ActionCancel.equals(action)) {}
        }
    }
    /**
     * Returns a playlist only when the file loads without cancel or failure and is young enough;
     * every other path returns null. A cancel or a reported failure leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // began, not from when reading finished.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) { }
                else {
                    long age = now - playlistStore.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 7200000 ms before now, age is
                    // 7200000, giving FRESH. A timestamp later than now gives a negative age and
                    // STALE unless maxAge is 0 or less.
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfx) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Builds a new file store from the playlist and puts it in playlistStore, so a cancel during
     * the write targets it. Only a finished save broadcasts SAVED; a rejected argument or an
     * IOException falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = playlist != null && filename != null && !"".equals(filename);
        if (saved) {
            // Setting SAVING before the write makes onDestroy leave this save running.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistFile(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException iox) {
                iox.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // The status is persisted so that other components can query it.
    private void setStatus(PlaylistStatus status) {
        // The in-memory copy supplies the STATUS extra of the error and not-loaded broadcasts.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.example.audioplayer.Audio528513.PlaylistManager",
                                                             MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(StatusPref, status.name());
                // commit writes synchronously on this thread, so a reader calling getStatus sees
                // the new value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Reads the name that setStatus wrote to the same preferences file, or UNKNOWN if nothing is
     * stored. valueOf throws IllegalArgumentException if the stored text names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences("com.example.audioplayer.Audio528513.PlaylistManager",
                                                                MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(StatusPref)) {
                status = PlaylistStatus.valueOf(preferences.getString(StatusPref,
                                                                      PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    /**
     * These helpers read the persisted status, so they report the last setStatus call even when no
     * request is running. A service destroyed mid-request leaves its last status in place.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit load request for this service. The zero max age turns off the freshness
     * check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ActionLoad,
                                   null,
                                   context,
                                   Audio528513_PlaylistManager.class);
        intent.putExtra(ExtraParamFilename, filename);
        intent.putExtra(ExtraParamMaxAge, 0L);
        return intent;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ActionPlaylistLoaded);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
            // the new playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(ExtraParamFilename, filename);
            intent.putExtra(ExtraParamPlaylistId, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ActionPlaylistExpanded);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(ExtraParamPlaylistId, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ActionPlaylistSaved);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ExtraParamFilename, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ActionPlaylistNotLoaded);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn why the load failed from the status name, such as NOT_FOUND or STALE.
        intent.putExtra(ExtraParamStatus, status.name());
        intent.putExtra(ExtraParamFilename, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id are added only when non-null, so both extras are optional for
     * receivers. Load and save errors pass the filename, and expand errors pass the playlist id,
     * or neither when there was no current playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ActionError);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ExtraParamStatus, status.name());
        if (filename != null) {
            intent.putExtra(ExtraParamFilename, filename);
        }
        if (playlistId != null) {
            intent.putExtra(ExtraParamPlaylistId, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    public static String getActionPrefix() { return ActionPrefix; }
    /**
     * Request actions and broadcast actions share this prefix; the extras use their own fixed
     * prefix.
     */
    private static final String ActionPrefix =
            "com.example.audioplayer.Audio528513.PlaylistManager.";
    private static final String ActionLoad = getActionPrefix() + "action.LOAD";
    private static final String ActionExpand = getActionPrefix() + "action.EXPAND";
    private static final String ActionSave = getActionPrefix() + "action.SAVE";
    private static final String ActionCancel = getActionPrefix() + "action.CANCEL";
    private static final String ActionPlaylistLoaded = getActionPrefix() +
            "broadcast.PLAYLIST_LOADED";
    private static final String ActionPlaylistNotLoaded = getActionPrefix() +
            "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ActionPlaylistExpanded = getActionPrefix() +
            "broadcast.PLAYLIST_EXPANDED";
    private static final String ActionPlaylistSaved = getActionPrefix() +
            "broadcast.PLAYLIST_SAVED";
    private static final String ActionError = getActionPrefix() + "broadcast.ERROR";
    private static final String ExtraParamFilename =
            "com.example.audioplayer.PlaylistManager.extra.FILENAME";
    static final String ExtraParamFilesResId =
            "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
    static final String ExtraParamTitlesResId =
            "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
    static final String ExtraParamDescriptionsResId =
            "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String ExtraParamTrackTypesResId =
            "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ExtraParamSaveAfterExpanding =
            "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ExtraParamStatus =
            "com.example.audioplayer.PlaylistManager.extra.STATUS";
    private static final String ExtraParamPlaylistId =
            "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";
    static final String ExtraParamMaxAge =
            "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Key under which setStatus stores the status name and getStatus reads it.
     */
    private static final String StatusPref = "STATUS";
}
