/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a playlist file
 * and checks its age, EXPAND builds a larger playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. Each outcome is reported through app-local broadcasts
 * whose action names all start with getActionPrefix(). Each call to setStatus also writes the
 * status to shared preferences, so the static isExpanding-style helpers can read it from other
 * components. The current playlist lives in a static field: a successful LOAD or EXPAND replaces
 * it, and SAVE reads it. A CANCEL intent is caught in onStartCommand on the main thread before it
 * is queued, so it can flag and abort the job already running.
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

/**
 * <p>
 * Is a {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * </p>
 */
public class Audio528525_PlaylistManager extends IntentService {
	/**
	 * Delivers broadcasts only inside this app's process; it is set in onCreate, so nothing can be
	 * broadcast before the service is created.
	 */
	private LocalBroadcastManager broadcaster;
    /**
     * Shared with other classes through the static accessors; replaced on a successful load or
     * expand and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing clears it, so a LOAD queued behind the cancel in the same instance also ends as
     * CANCELLED_LOADING.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status given to setStatus; broadcasts copy it into their STATUS
     * extra, and onDestroy uses it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the file object of the latest load or save, so CANCEL and onDestroy can reach it from
     * the main thread.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * Builder of the latest expansion, kept in a field for the same cross-thread cancel.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so senders and receivers must build names the same way.
     */
    public static String getActionPrefix() { return "com.privator.ali_bnmhmd.Audio528525.PlaylistManager."; }

	public Audio528525_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio528525_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
        // Aborts a load that is still in progress, but not while status is SAVING, so a save may
        // finish when the service is torn down.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isLoading() || playlistLoader.isSaving()))
            playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;

        // An expansion that is queued or running is cancelled outright.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent, so CANCEL can reach the job the
        // worker is busy with; the CANCEL intent itself is still queued and later ignored by
        // onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            final String prefix = getActionPrefix();

            if ((prefix + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Stopping the service leads to onDestroy, which repeats the abort checks for
                // anything still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is
	 * processed at a time, but the processing happens on a worker thread that runs independently
	 * from other application logic. So, if this code takes a long time, it will hold up other
	 * requests to the same IntentService, but it will not hold up anything else. When all requests
	 * have been handled, the IntentService stops itself, so you should not call {@link #stopSelf}.
	 * 
	 * @param intent The value passed to {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            final String prefix = getActionPrefix();

            if ((prefix + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME");
                // The default limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; a value of 0
                // or less turns the age check off in loadPlaylist.
                final long maxAgeMillisecs =
                        intent.getLongExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                Playlist playlist = null;

                // A null or empty name fails at once with ERROR_LOADING and an error broadcast
                // that carries no playlist id.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // loadPlaylist blocks until it finishes, so a CANCEL that arrived meanwhile is
                // only seen here; a cancel wins over any result and sends an error broadcast
                // instead of LOADED.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist here means NOT_FOUND, STALE, ERROR_LOADING or a failed load, and
                // the NOT_LOADED broadcast carries that status; a non-null one becomes the current
                // playlist inside broadcastResult.
                if (playlist == null)
                    broadcastResult(false, filename, null);
                else
                    broadcastResult(true, filename, playlist);
            }
            else
            if ((prefix + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot, so the id and settings used below stay the same even though the
                // static field is replaced on success.
                final Playlist currentPlaylist = Audio528525_PlaylistManager.currentPlaylist;

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                // All four array ids are needed: the default 0 is never a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME");
                // "".equals(null) is false, so a missing FILENAME with the flag set still asks for
                // a save, which savePlaylist then rejects with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist playlist = null;

                if (cancelled) {
                    // returns at once: the error checks below are skipped
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError( null, currentPlaylist.id);
                    return;
                }
                else {
                    Resources resources = getResources();

                    if (resources != null) {
                        // The builder is stored in the field before use, so a CANCEL or onDestroy
                        // on the main thread can cancel it mid-build.
                        playlistExpander = new Playlist.PlaylistBuilder(
                            currentPlaylist.id, currentPlaylist.title);

                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistBuilder builder = playlistExpander;

                            // Copies playback settings so the expanded playlist keeps them; the
                            // screen puts the playing track back as current after expansion.
                            builder.autoMode = currentPlaylist.autoMode;
                            builder.repeatMode = currentPlaylist.repeatMode;
                            builder.shuffleMode = currentPlaylist.shuffleMode;
                            // build() may yield null, which is reported below as ERROR_EXPANDING.
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during the build outranks the result: even a built playlist is dropped.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError( null, playlistId);
                    return;
                }
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the snapshot taken before expansion; the static field
                    // switches to the new playlist only afterwards, just before the
                    // PLAYLIST_EXPANDED broadcast.
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio528525_PlaylistManager.currentPlaylist = playlist;
                    expandedIntent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(expandedIntent);
                    // Saving happens after the broadcast, so receivers learn of the expansion
                    // before the file is written; the save then sends its own success or error
                    // broadcast.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
            }
            else
            if ((prefix + "action.SAVE").equals(action)) {
                // SAVE writes whatever playlist is current; with none loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);
            }
            else
            if ((prefix + "action.CANCEL").equals(action))
                return;
        }
	}

    /**
     * Returns the playlist only if the file loaded without cancel or failure and is fresh enough;
     * otherwise it returns null and leaves the reason in status. The clock is read before loading,
     * so time spent reading the file does not count toward the age. Example: with a limit of
     * 86,400,000 ms, a file stamped 90,000,000 ms before now gives STALE; a timestamp later than
     * now gives a negative age and also STALE; with a limit of 0 any age is accepted.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistFile();
        Playlist playlist = null;

        if (playlistLoader != null) {
            try {
                final long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;

                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before broadcastResult makes this the current
                        // playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reuses playlistLoader for writing so cancellation can reach the save; only the success path
     * returns early, so an IOException falls through to the ERROR_SAVING status and error
     * broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set here as well because a save after EXPAND arrives with status EXPANDED; while status
        // is SAVING, onDestroy leaves the writer alone.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader != null)
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and stores the enum name under STATUS with commit(), which writes
     * synchronously, so another component calling getStatus sees it once this returns. Broadcasts
     * copy status.name(), so this must run before them.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences settings = getSharedPreferences("com.privator.ali_bnmhmd.Audio528525.PlaylistManager", 0);
        if (settings != null) {
            final SharedPreferences.Editor editsPreferences = settings.edit();
            if (editsPreferences != null) {
                editsPreferences.putString("STATUS", this.status.name());
                editsPreferences.commit();
            }
        }
    }

    /**
     * Reads the stored status, or UNKNOWN if none was written yet; stored values come from name(),
     * so valueOf maps them back to the same constant. The value outlives the service and reflects
     * the last status written.
     */
    static PlaylistStatus getStatus(final ContextWrapper activity) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = activity.getSharedPreferences("com.privator.ali_bnmhmd.Audio528525.PlaylistManager",
                0);

        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.
                    getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers only compare the stored status, so they do not show whether the service is
     * still running.
     */
    static boolean isExpanding(final ContextWrapper activity) {
        return (getStatus(activity) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper activity) {
        final PlaylistStatus status = getStatus(activity);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper activity) {
        final PlaylistStatus status = getStatus(activity);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * On success the new playlist becomes the current one before its id goes into the intent, so
     * newPlaylist must be non-null then; a failure carries the status name in place of an id.
     */
    private void broadcastResult(final boolean success, final String filename,
                                 final Playlist newPlaylist) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ((success) ? "broadcast.PLAYLIST_LOADED" :
                "broadcast.PLAYLIST_NOT_LOADED"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (!success) {
            intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.STATUS", status.name());
            intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", filename);
        }
        else {
            currentPlaylist = newPlaylist;
            intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * STATUS always comes from the field, so callers set the status first; FILENAME and
     * PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(final String filename, final String idOfNewPlaylist) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", filename);
        if (idOfNewPlaylist != null)
            intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.PLAYLIST_ID", idOfNewPlaylist);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Builds an explicit LOAD intent for this service with MAX_AGE_MILLISECS set to 0, which turns
     * the staleness check off, unlike the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Audio528525_PlaylistManager.class);

        loadIntent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", filename);
        loadIntent.
                putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }
}
