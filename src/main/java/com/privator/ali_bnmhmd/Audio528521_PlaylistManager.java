/*
 * Loads, expands and saves the app's current playlist on the IntentService worker thread, which
 * handles queued intents one at a time and branches on the intent action. The playlist is held in
 * a static field shared across the process: a successful load or expand replaces it, and a save
 * writes it out. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can read it through getStatus and the is… helpers without
 * binding. Results go out as local broadcasts, either loaded, not loaded, expanded, saved, or an
 * error carrying the status name. A CANCEL action is caught in onStartCommand on the main thread,
 * so it can abort a running loader or builder instead of waiting in the queue.
 */
package com.privator.ali_bnmhmd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.privator.ali_bnmhmd.Playlist.PlaylistBuilder;
import com.privator.ali_bnmhmd.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio528521_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * mirrors the value setStatus last saved to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives this service instance; it is replaced only when a load or expand
     * succeeds, and SAVE reads it.
     */
    private static Playlist currentPlaylist;

    /**
     * The PlaylistFile of the latest load or save, reachable from the main thread so its
     * cancelMode can be set to ABORT.
     */
    private volatile PlaylistFile loader;

    /**
     * The builder of the latest expand, kept in a field so the main thread can cancel it
     * mid-build.
     */
    private volatile PlaylistBuilder expander;

    /**
     * Set on the main thread by a CANCEL intent and checked by the worker between steps.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio528521_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio528521_PlaylistManager.currentPlaylist;
    }

    public Audio528521_PlaylistManager() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("Audio528521_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //  Unless a save is under way, cancel whatever the loader is still doing.
        if (status != PlaylistStatus.SAVING) {
            // The loader is null if no load or save has started yet.
            if (loader != null) {
                final boolean loading = loader.isLoading();
                final boolean saving = loader.isSaving();
                if (loading
                        || saving) {
                    loader.cancelMode = PlaylistFile.CancelMode.ABORT;
                }
            }
        }
        // The builder is cancelled even while a save is under way, but only if it is still pending
        // or running.
        if (expander != null) {
            final boolean expanderPending = expander.isPending();
            final boolean expanderRunning = expander.isRunning();
            if ((expanderPending)
                    || (expanderRunning)) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final int returnValue;

        // onStartCommand runs before the intent is queued, so a CANCEL reaches the current loader
        // and builder at once rather than after the work it is meant to stop.
        if ((intent != null)
                && ("com.example.audioplayer.Audio528521.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = PlaylistFile.CancelMode.ABORT;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // Every intent, CANCEL included, is handed to super, which queues it for onHandleIntent.
        returnValue = super.onStartCommand(intent, flags, startId);

        return returnValue;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.example.audioplayer.Audio528521.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86400000 ms, one day (24 × 60 × 60 × 1000);
                // createLoadIntent passes 0, which loadPlaylist treats as no limit.
                final long maxAgeMilliseconds = intent.getLongExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename fails straight away with ERROR_LOADING and no load
                // attempt.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation takes precedence: even a playlist that did load is not stored,
                    // and CANCELLED_LOADING is broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.audioplayer.Audio528521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else if (loadedPlaylist != null) {
                        //  Notify that the playlist has been loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.audioplayer.Audio528521.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio528521_PlaylistManager.currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.example.audioplayer.Audio528521.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever playlist is current; with none, the outer else
                // reports ERROR_EXPANDING with no id.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    final String playlistId = originalPlaylist.id;
                    // All four resource ids must be supplied, since a missing extra leaves 0 and
                    // getStringArray(0) throws Resources.NotFoundException.
                    final int filesResourceId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test because !"".equals(null) is true;
                    // savePlaylist later rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename))
                                    && intent.getBooleanExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist builtPlaylist = null;

                    // A CANCEL that arrived before this point stops the work before any builder
                    // exists.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the original's id and title, and the fields
                            // below copy its remaining metadata.
                            expander = new PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                expander.creator = originalPlaylist.creator;
                                expander.info = originalPlaylist.info;
                                expander.annotation = originalPlaylist.annotation;
                                expander.image = originalPlaylist.image;

                                // The builder sits in the field during this call, so a CANCEL or
                                // onDestroy on the main thread can stop it.
                                builtPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled builder overrides any playlist it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (builtPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            //  Let the audio service know about the expanded playlist.
                            AudioService.onPlaylistExpanded(originalPlaylist);

                            if (builtPlaylist != null) {
                                //  Notify that the playlist has been expanded.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.example.audioplayer.Audio528521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio528521_PlaylistManager.currentPlaylist = builtPlaylist;
                                broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", builtPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs on this same worker thread, so the status goes
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(builtPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.example.audioplayer.Audio528521.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING also stops onDestroy from aborting the loader; with no current playlist,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist builtPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");

                savePlaylist(builtPlaylist, filename);
            } else if ("com.example.audioplayer.Audio528521.PlaylistManager.action.CANCEL".equals(action)) {
                //  This is handled with onStartCommand.
            }
        }
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
     * or has failed. The status is set in each case.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;

        //  Determine if the playlist is too old.
        loader = new PlaylistFile();
        if (loader != null) {
            // The loader is stored in the field before load blocks, so the main thread can abort
            // it.
            try {
                // The time is taken before load, so the time spent loading the file does not
                // count toward its age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null without touching the status, which stays
                // LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMilliseconds = now - loader.timestamp;
                    // Zero or a negative limit disables the age check. A timestamp in the future
                    // gives a negative age and counts as stale. With the one-day limit, a file
                    // written 25 hours ago has age 90000000 > 86400000, so it is STALE.
                    if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
                        //  Too old.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told only about a fresh playlist.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(final Playlist builtPlaylist, final String filename) {
        // saved turns true only if save returns without throwing; every other path, including a
        // null playlist or a null or empty filename, ends in ERROR_SAVING.
        boolean saved = false;

        if (builtPlaylist != null
                && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save's PlaylistFile replaces the loader field, so a CANCEL can abort it;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new PlaylistFile(builtPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.audioplayer.Audio528521.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } catch (final IOException e) {
                    // The error is only printed here; ERROR_SAVING is reported below.
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so getStatus
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences("com.example.audioplayer.Audio528521.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it works without a running instance. It returns UNKNOWN if
     * nothing was ever written. valueOf throws IllegalArgumentException for a stored name that is
     * not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper parent) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = parent.getSharedPreferences("com.example.audioplayer.Audio528521.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                final String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                returnValue = PlaylistStatus.valueOf(statusName);
            }
        }

        return returnValue;
    }

    static boolean isExpanding(ContextWrapper parent) {
        final PlaylistStatus status = getStatus(parent);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper parent) {
        final PlaylistStatus status = getStatus(parent);

        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The persisted status stays as last written, so this can still report SAVING or EXPANDING
     * after the service has stopped mid-step.
     */
    static boolean isSavingOrExpanding(ContextWrapper parent) {
        final PlaylistStatus status = getStatus(parent);

        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The max age of 0 lets this load accept a file of any age, unlike the one-day default.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent returnValue = new Intent("com.example.audioplayer.Audio528521.PlaylistManager.action.LOAD", null, context, Audio528521_PlaylistManager.class);
        returnValue.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
        returnValue.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return returnValue;
    }

    /**
     * The status name is always attached; the filename and playlist id are added only when not
     * null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.audioplayer.Audio528521.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every action and broadcast name above starts with this prefix; the extra keys do not, since
     * they lack the Audio528521 segment.
     */
    static public String getActionPrefix() {
        return "com.example.audioplayer.Audio528521.PlaylistManager.";
    }
}
