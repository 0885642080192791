/*
 * Keeps an in-memory map of cached audio items for one current cache file and drives background
 * helper services that download items, save and load cache files, and record downloads into other
 * cache files. Calls and start intents reach startDownload, startSaver or startLoader, which start
 * a helper service. Four local receivers take the helpers' result broadcasts, update item state
 * and send this service's own broadcasts. Cache maps are kept per file name in a static registry
 * shared by all instances. currentFileName, savingFileName, loadingFileName, pendingDownloads,
 * activeDownloads and the two change timestamps tie the flows together. onCreate must register the
 * receivers before any helper reports back.
 */
package com.privator.ali_bnmhmd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheHelper {
    private static final String SHARED = "AudioCacheService";
    /** The cache file every screen makes current with setCurrentFile. */
    static final String CURRENT_FILE = "audio_cache.dat";
    /**
     * Registry from cache file name to its map, created lazily by registerCacheMap and shared by
     * every instance of the service. Because it is a ConcurrentHashMap, a null key or value can't
     * be stored, which is why registerCacheMap removes the entry instead of putting a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    LocalBroadcastManager broadcastManager;
    /**
     * Empty means there is no current file yet. In that case setCurrentFile merges the existing
     * entries into the next map. The name also fills in a missing FILENAME for SAVE_CACHE and
     * LOAD_CACHE, and it tags each download so results can be matched to a file.
     */
    private String currentFileName = "";
    /**
     * File to load once the running save ends. Every saver result starts its loader and clears it,
     * and startLoader or a LOADED for that name also clears it.
     */
    private String pendingFileName = "";
    /**
     * Name the saver is currently writing, or empty when idle. startSaver won't start a second
     * save of the same name, and saver broadcasts for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name the loader is currently reading, or empty when idle. startLoader returns early for this
     * name, and loader results are only acted on when they carry it, except merge requests and
     * LOADED for the current file.
     */
    private String loadingFileName;
    /**
     * hasUnsavedChanges compares these two. For example, a change at 1500 after a save at 1200
     * means unsaved, while a save at 1600 makes the cache clean again.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Given to every map this service adopts. A successful delete is rebroadcast as DELETED with
     * key and path, and a failed one as ERROR with a message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (key, path, result) -> {
        if (result) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Starting map so the field is never null before onCreate, which replaces it when it is null
     * or the EMPTY sentinel.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Each receiver is created and registered once in onCreate, then unregistered and set back to
     * null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusCallback externalListener;
    /**
     * Each item status change stamps lastChangeTime, which makes hasUnsavedChanges true. It also
     * broadcasts STATUS_CHANGE with the state name and key, then forwards to externalListener when
     * one is set.
     */
    private StatusCallback statusListener = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.privator.ali_bnmhmd.AudioCache.broadcast.STATUS_CHANGE")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.privator.ali_bnmhmd.extra.STATUS", status.name()).putExtra("com.privator.ali_bnmhmd.extra.FILE", key));
        if (externalListener != null) {
            externalListener.onStatusChanged(key, status);
        }
    };
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys whose downloads this instance started or saw reported as DOWNLOADING. The set is set
     * back to null after its last removal, so isPending must tolerate null. A repeated
     * startDownload for a pending key returns true without starting anything.
     */
    private Set<String> pendingDownloads;
    /**
     * Each startDownload call that starts the downloader increases this count and enters the
     * foreground. Results for pending or active-file keys decrease it. When it falls to zero or
     * below, it is clamped to zero, the cache is saved and the foreground state is dropped.
     */
    private int activeDownloads;

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Every status change on the map now passes through statusListener, which is what drives
        // lastChangeTime and the STATUS_CHANGE broadcasts.
        cacheMap.statusCallback = statusListener;
        if (downloaderReceiver == null) {
            // FileDownloader results, including PROGRESS, which updates the download notification.
            final IntentFilter filter = new IntentFilter("com.privator.ali_bnmhmd.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.privator.ali_bnmhmd.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.privator.ali_bnmhmd.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.privator.ali_bnmhmd.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.privator.ali_bnmhmd.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.privator.ali_bnmhmd.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.privator.ali_bnmhmd.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.privator.ali_bnmhmd.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                this.broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.privator.ali_bnmhmd.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.privator.ali_bnmhmd.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.privator.ali_bnmhmd.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.privator.ali_bnmhmd.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                this.broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.privator.ali_bnmhmd.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.privator.ali_bnmhmd.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.privator.ali_bnmhmd.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                this.broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, so bound clients call the
        // public methods directly instead of sending start intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start intents select an operation by action. START only brings the service up, and
        // SET_ITEM is accepted but does nothing.
        final String action = intent.getAction();
        if (action.equals("com.privator.ali_bnmhmd.AudioCache.action.START")) {
            // service is started
        } else if (action.equals("com.privator.ali_bnmhmd.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.privator.ali_bnmhmd.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty, the
            // empty name reaches startSaver, which then starts nothing.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless an item status changed after
            // the last confirmed save.
            final boolean ifChanged = intent.getBooleanExtra("com.privator.ali_bnmhmd.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasUnsavedChanges()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.privator.ali_bnmhmd.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.privator.ali_bnmhmd.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            startLoader(fileName);
        } else if (action.equals("com.privator.ali_bnmhmd.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.privator.ali_bnmhmd.AudioCache.action.DOWNLOAD")) {
            // FROM_URI is the cache key. OVERWRITE skips the already-on-disk check in
            // startDownload, and the autoplay PendingIntent is passed through to the downloader.
            final String key = intent.getStringExtra("com.privator.ali_bnmhmd.extra.FROM_URI");
            final boolean overwriteFile = intent.getBooleanExtra("com.privator.ali_bnmhmd.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY_INTENT");
            startDownload(key, overwriteFile, autoplay, autoplayIntent);
        } else if (action.equals("com.privator.ali_bnmhmd.AudioCache.action.DELETE")) {
            final String key = intent.getStringExtra("com.privator.ali_bnmhmd.extra.FROM_URI");
            deleteCachedFile(key);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // start intent or bind arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run while cacheMap is still set, because startSaver does nothing for a null
        // map. It saves the current file only when there are unsaved changes.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry after this instance is gone, so its
            // callbacks are detached to stop it calling back into this service.
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Starts a save of the current file only when lastChangeTime is later than lastSaveTime. An
     * empty current name makes startSaver do nothing.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    private void saveFile(final String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Needs a non-empty name, a non-null map, and no save of the same name already running. The
     * map is registered under the name before the saver starts, since the intent carries only the
     * name. savingFileName is set before the start so the SAVED broadcast for this name is
     * accepted.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if(fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            final Intent i = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, map);
            i.putExtra("com.privator.ali_bnmhmd.extra.FILENAME", fileName);
            savingFileName = fileName;
            // ContextCompat uses startForegroundService on API 26 and later and startService below
            // that.
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that name is already loading.
     * loadingFileName is set so the loader receiver accepts the result, and a matching
     * pendingFileName is cleared because its load is now under way.
     */
    final void startLoader(final String fileName) {
        if(fileName != null && fileName.length() > 0) {
            if(fileName.equals(loadingFileName)) {
                return;
            }
            final Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            i.putExtra("com.privator.ali_bnmhmd.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(i);
            if(fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * An empty key is ignored, and a null map removes the entry for that key. The registry is
     * created on first use.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        if (key == null || key.length() == 0) {
            return;
        }
        if (AudioCacheService.cacheMaps == null) {
            AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
        }
        if (AudioCacheService.cacheMaps != null) {
            if (cacheMap != null) {
                AudioCacheService.cacheMaps.put(key, cacheMap);
            } else {
                AudioCacheService.cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for an empty key, before any map is registered, or when nothing is registered
     * under the key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if(key != null && key.length() > 0 && AudioCacheService.cacheMaps != null) {
            return AudioCacheService.cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set.
     * AudioCacheLoaderReceiver then merges the current entries into it, adopts it under the
     * current name and deletes the old file. Nothing is started for the current file itself, or
     * for a file already flagged not found.
     */
    public final void mergeAndDelete(final String key) {
        if(key.length() <= 0) {
            return;
        }
        boolean isNotFound = false;
        if(key.length() > 0) {
            final SharedPreferences sp = getSharedPreferences(SHARED, Context.MODE_PRIVATE);
            if(sp != null) {
                // Same key that markNotFound writes, so a file that was merged or missing once is
                // not requested again.
                isNotFound = sp.getBoolean("notfound" + "_" + key, false);
            }
        }
        if(isNotFound) {
            return;
        }
        if (!key.equals(currentFileName)) {
            final Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.privator.ali_bnmhmd.extra.FILENAME", key);
            i.putExtra("com.privator.ali_bnmhmd.extra.MERGE_AND_DELETE", true);
            startService(i);
        }
    }

    /**
     * If no map is registered for fileName, an empty map (or, when merging, the current map) is
     * registered now and its contents are loaded in the background. A later LOADED for the current
     * file calls this again with merge set to true. No merge happens when the registered map is
     * already the current one.
     */
    private void switchCache(String fileName, boolean merge) {
        // When a map is already registered for fileName it is adopted directly. Otherwise a map is
        // registered and its contents are loaded.
        AudioCacheMap newMap = AudioCacheService.getCacheMap(fileName);
        if (newMap == null) {
            // When merging with nothing registered, the current map itself is registered under the
            // new name, so its entries carry over. Otherwise the new name starts from a fresh,
            // empty map.
            if (!merge || cacheMap == null) {
                cacheMap = new AudioCacheMap(deleteListener);
            }
            cacheMap.statusCallback = statusListener;
            AudioCacheService.registerCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            // Callbacks are re-attached because a map taken from the registry may have belonged to
            // an instance whose onDestroy cleared them.
            newMap.deleteListener = deleteListener;
            newMap.statusCallback = statusListener;
            if (merge) {
                if (cacheMap != null && newMap != cacheMap) {
                    // Merge the current map with the new map
                    newMap.merge(cacheMap);
                }
            }
            cacheMap = newMap;
        }
        // Set last, after the map is switched. A LOADED broadcast is only applied when its name
        // equals this value.
        currentFileName = fileName;
    }

    /**
     * Switches the current cache file. An empty name or the same name returns at once. If a
     * current file exists, its map is registered and saved before switching. For example, with
     * current "a.dat", setCurrentFile("b.dat") saves "a.dat" and then calls switchCache("b.dat",
     * false).
     */
    public final void setCurrentFile(final String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        boolean merge = false;
        if (cacheMap != null) {
            if (fileName.equals(currentFileName)) {
                return;
            }
            // Without a current file the existing entries are merged into the new map
            if (currentFileName == null || currentFileName.length() <= 0) {
                merge = true;
            } else {
                AudioCacheService.registerCacheMap(currentFileName, cacheMap);
                saveFile(currentFileName);
            }
        }
        switchCache(fileName, merge);
    }

    /**
     * True only when an item status changed after the last SAVED broadcast this service accepted.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * ArraySet ignores duplicates, so the DOWNLOADING broadcast may add a key again after
     * startDownload added it.
     */
    private void addPending(final String key) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe for both the set and the key, so it can be called before any download has started.
     */
    final boolean isPending(final String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Shorthand for a download that keeps an existing file on disk and has no autoplay.
     */
    public final boolean download(final String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Built once and reused for every download. startDownload resets its text, and PROGRESS
     * broadcasts update its text and progress bar.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, already on disk, or a download was started.
     * Returns false when there is no map, the key is empty, or storage is not writable. The
     * pending check comes first and works with a null key.
     */
    public final boolean startDownload(final String key, final boolean overwriteFile, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true;
        }
        if (cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }
        if (!overwriteFile) {
            // Without overwrite, an entry whose file still exists needs no download. The item is
            // set READY and ALREADY_IN_CACHE is broadcast with its path.
            if (cacheMap.isInCache(key)) {
                final String filePath = cacheMap.getFilePath(key);
                final File file = new File(filePath);
                if (file.exists()) {
                    // Set state to READY and notify listeners
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    // Broadcast that the item is already cached
                    final Intent intent = new Intent();
                    intent.setAction("com.privator.ali_bnmhmd.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", key);
                    intent.putExtra("com.privator.ali_bnmhmd.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
        }
        if (CacheSettings.isStorageWritable()) {
            // Start downloading the file
            this.cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
            // The path from makeFilePath is stored in the item before the downloader is told.
            // TO_PATH is then read back from the map, so the item and the request share the same
            // path.
            final File d = new File(cacheMap.getDirectory());
            // Ensure the map directory exists
            d.mkdirs();
            // Determine path to save the file to
            final String localPath = this.cacheMap.makeFilePath(key);

            this.cacheMap.setFilePath(key, localPath);

            final Intent i = new Intent(this, FileDownloader.class);
            i.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", key);
            i.putExtra("com.privator.ali_bnmhmd.extra.TO_PATH", this.cacheMap.getFilePath(key));
            i.putExtra("com.privator.ali_bnmhmd.extra.ACCEPT_HEADER", "audio/*");
            i.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY", autoplay);
            // Tags the request with the cache file current at this moment. The downloader receiver
            // compares this tag with currentFileName to decide whether a result belongs to the
            // active map.
            i.putExtra("com.privator.ali_bnmhmd.extra.AUDIO_CACHE_FILENAME", currentFileName);
            i.putExtra("com.privator.ali_bnmhmd.extra.TIMESTAMP", System.currentTimeMillis());
            if(autoplayIntent != null) {
                i.putExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            i.putExtra("com.privator.ali_bnmhmd.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            i.putStringArrayListExtra("com.privator.ali_bnmhmd.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            // Every started download increments the count and calls startForeground with the same
            // notification id, so one notification stays shown until the count returns to zero.
            Notification notification = getNotificationBuilder().setContentText("").build();
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            this.startService(i);
            addPending(key);
            return true;
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, by sending CANCEL to the downloader with the
     * key and the current file. The item state changes only when the downloader's CANCELLED
     * broadcast arrives.
     */
    public final void cancelDownload(final String key) {
        if (cacheMap == null || key == null || key.length() <= 0) {
            return;
        }
        final CacheItem.CacheState status = cacheMap.getStatus(key);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            final Intent i = new Intent("com.privator.ali_bnmhmd.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            i.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", key);
            i.putExtra("com.privator.ali_bnmhmd.extra.TIMESTAMP", System.currentTimeMillis());
            i.putExtra("com.privator.ali_bnmhmd.extra.AUDIO_CACHE_FILENAME", currentFileName);
            this.startService(i);
        }
    }

    /**
     * Returns true whenever the key is in the cache, even though the file deletion runs
     * asynchronously and may fail later. Otherwise it returns false, as it also does for a missing
     * map, an empty key or unwritable storage. If the recorded path is empty, nothing is changed
     * but true is still returned.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0
                || !CacheSettings.isStorageWritable()) {
            return false;
        }

        if (cacheMap.isInCache(fromUri)) {
            final String filePath = cacheMap.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    // On success the item is marked not downloaded, set READY and DELETED is
                    // broadcast. On failure only an ERROR naming the path is sent.
                    FileDeleteTask deleteTask = new FileDeleteTask(result -> {
                        if (result) {
                            // Mark the item as not downloaded
                            cacheMap.setDownloaded(fromUri, false);
                            // Set state and notify listeners
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, filePath);
                        } else {
                            // Broadcast error
                            broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, filePath));
                        }
                    });
                    deleteTask.execute(filePath);
                } else {
                    // Mark the item as not downloaded
                    cacheMap.setDownloaded(fromUri, false);
                    // Set internal state and notify listeners
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }

            return true;
        }
        return false;
    }

    public final CacheItem getItem(final String key) {
        // With no map, returns CacheItem.empty() instead of null. getFilePath likewise returns an
        // empty string.
        return (cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty());
    }

    public final boolean hasItem(final String key) {
        return cacheMap != null && cacheMap.hasItem(key);
    }

    public final boolean isInCache(final String key) {
        return cacheMap != null && cacheMap.isInCache(key);
    }

    public final void setDownloaded(final String key, final boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final String getFilePath(final String key) {
        return (cacheMap != null ? cacheMap.getFilePath(key) : "");
    }

    /**
     * Every broadcast helper sends a local broadcast with CATEGORY_DEFAULT, so receivers must
     * include that category in their filters.
     */
    final void broadcastDownloaded(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.privator.ali_bnmhmd.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", key);
        intent.putExtra("com.privator.ali_bnmhmd.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String name) {
        final Intent intent = new Intent();
        intent.setAction("com.privator.ali_bnmhmd.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privator.ali_bnmhmd.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String name) {
        final Intent intent = new Intent();
        intent.setAction("com.privator.ali_bnmhmd.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privator.ali_bnmhmd.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.privator.ali_bnmhmd.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", key);
        intent.putExtra("com.privator.ali_bnmhmd.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error without an ERROR_MESSAGE extra, used when a helper reports failure without a
     * message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.privator.ali_bnmhmd.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privator.ali_bnmhmd.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(final String file, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.privator.ali_bnmhmd.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privator.ali_bnmhmd.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.privator.ali_bnmhmd.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores notfound_<fileName> = true with apply(), which writes asynchronously. mergeAndDelete
     * reads the flag to skip that file.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if(fileName != null && fileName.length() > 0) {
            final SharedPreferences sp = context.getSharedPreferences(SHARED, Context.MODE_PRIVATE);
            if(sp != null) {
                final SharedPreferences.Editor spe = sp.edit();
                if(spe != null) {
                    spe.putBoolean("notfound_" + fileName, true);
                    spe.apply();
                }
            }
        }
    }

    /**
     * Applies loader results. Merge-and-delete results adopt another file's map under the current
     * name, while plain results only count for the current file or the name being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if ("com.privator.ali_bnmhmd.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                final String fileName = intent.getStringExtra("com.privator.ali_bnmhmd.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if(intent.getBooleanExtra("com.privator.ali_bnmhmd.extra.MERGE_AND_DELETE", false)) {
                        if (fileName != null && fileName.length() > 0) {
                            // Only a file other than the current one is merged. The current map's
                            // entries are merged into the loaded map, which then becomes the
                            // current map.
                            if (!fileName.equals(currentFileName)) {
                                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusCallback = statusListener;
                                    if (map != cacheMap && cacheMap != null) {
                                        // Merge the current map with the new map
                                        map.merge(cacheMap);
                                    }
                                    cacheMap = map;
                                    // Registered under the current name, so the merged entries are
                                    // written to the current file when it is next saved.
                                    AudioCacheService.registerCacheMap(currentFileName, cacheMap);
                                    final File cacheFile = getFileStreamPath(fileName);
                                    final String path = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists()) {
                                        // The result of the deletion is not used
                                        FileDeleteTask deleteTask = new FileDeleteTask(deleted -> { });
                                        deleteTask.execute(path);
                                    }
                                    // Flagged so mergeAndDelete never asks for this file again,
                                    // and its registry entry is dropped so the name no longer
                                    // resolves to the merged map.
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (fileName.length() > 0) {
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(fileName);
                                        }
                                    }
                                    // Marks the cache as changed, so the next saveIfChanged writes
                                    // the merged entries.
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(fileName);
                                }
                            }
                        }
                    } else {
                        // A LOADED for a file that is no longer current is ignored. For the
                        // current file, switchCache adopts the registered map with merge set,
                        // re-attaching this service's callbacks.
                        if (fileName.equals(currentFileName)) {
                            switchCache(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Clearing the loading name lets the same file be loaded again later.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.privator.ali_bnmhmd.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                final String fileName = intent.getStringExtra("com.privator.ali_bnmhmd.extra.FILENAME");
                // A missing merge source is only flagged. A missing plain load is reported as
                // ERROR when it matches the name being loaded.
                if(intent.getBooleanExtra("com.privator.ali_bnmhmd.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.privator.ali_bnmhmd.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                final String fileName = intent.getStringExtra("com.privator.ali_bnmhmd.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.privator.ali_bnmhmd.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                final String fileName = intent.getStringExtra("com.privator.ali_bnmhmd.extra.FILENAME");
                // Errors from merge requests are dropped and not flagged, so a later
                // mergeAndDelete for the same file asks the loader again.
                if(!intent.getBooleanExtra("com.privator.ali_bnmhmd.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Accepts results only for savingFileName. Every outcome clears it and starts any pending
     * load, so a load queued behind a save always runs.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if ("com.privator.ali_bnmhmd.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                final String fileName = intent.getStringExtra("com.privator.ali_bnmhmd.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Confirms the save for hasUnsavedChanges; a change stamped after this moment
                    // makes the cache unsaved again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastManager.sendBroadcast(new Intent().setAction("com.privator.ali_bnmhmd.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.privator.ali_bnmhmd.extra.FILENAME", fileName));
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.privator.ali_bnmhmd.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                final String fileName = intent.getStringExtra("com.privator.ali_bnmhmd.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.privator.ali_bnmhmd.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                final String fileName = intent.getStringExtra("com.privator.ali_bnmhmd.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads made for another cache file.
     * A download tagged for another file whose key is not in the current map stays pending in the
     * downloader receiver, so its count is released here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if ("com.privator.ali_bnmhmd.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                final String key = intent.getStringExtra("com.privator.ali_bnmhmd.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.privator.ali_bnmhmd.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY", false);
                    // Autoplay runs before the pending check, so it fires even for keys this
                    // instance was not tracking. A cancelled PendingIntent is ignored.
                    if (autoplay) {
                        final PendingIntent pending = intent.getParcelableExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException ignoredException) {
                            }
                        }
                    }
                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        // Decrements and, at zero or below, clamps to zero, saves if changed and
                        // leaves the foreground. CANCELLED and ERROR below do the same, but only
                        // for pending keys.
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.privator.ali_bnmhmd.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                final String key = intent.getStringExtra("com.privator.ali_bnmhmd.extra.KEY");
                if(key != null && key.length() > 0 && isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.privator.ali_bnmhmd.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                final String key = intent.getStringExtra("com.privator.ali_bnmhmd.extra.KEY");
                if(key != null && key.length() > 0 && isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader results. A result is used when its request was tagged with the
     * current file or its key is in the current map. Finished, cancelled and failed downloads also
     * release the foreground count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            final String fileName = intent.getStringExtra("com.privator.ali_bnmhmd.extra.AUDIO_CACHE_FILENAME");
            // Compares the file name tagged on the request with the file current now, which may
            // differ if setCurrentFile ran during the download.
            boolean isActiveFile = (fileName != null && fileName.equals(currentFileName));
            if ("com.privator.ali_bnmhmd.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                final String key = intent.getStringExtra("com.privator.ali_bnmhmd.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if(isActiveFile || cacheMap.hasItem(key)) {
                        final String path = intent.getStringExtra("com.privator.ali_bnmhmd.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        // Records the key as pending even when the download was started elsewhere,
                        // so its final result releases the count.
                        addPending(key);
                        AudioCacheService.this.broadcastManager.sendBroadcast(new Intent().setAction("com.privator.ali_bnmhmd.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.privator.ali_bnmhmd.extra.FROM_URI", key)
                                .putExtra("com.privator.ali_bnmhmd.extra.TO_PATH", path));
                    }
                }
            }
            if ("com.privator.ali_bnmhmd.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                final String key = intent.getStringExtra("com.privator.ali_bnmhmd.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if(isActiveFile || cacheMap.hasItem(key)) {
                        final String path = intent.getStringExtra("com.privator.ali_bnmhmd.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY", false);
                        if(autoplay) {
                            final PendingIntent pending = intent.getParcelableExtra("com.privator.ali_bnmhmd.extra.AUTOPLAY_INTENT");
                            if(pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException ignoredException) {
                                }
                            }
                        }
                        // Must be computed before the key is removed from the pending set, because
                        // isPending would return false afterwards and the count would not be
                        // released.
                        boolean propagate = isActiveFile || isPending(key);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        if(propagate) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download tagged for another cache file is forwarded to AudioCacheUpdater
                    // with all original extras plus file name, key and path, so that file also
                    // records it. Its result returns through AudioCacheUpdaterReceiver.
                    if(!isActiveFile) {
                        String cacheToPath = intent.getStringExtra("com.privator.ali_bnmhmd.extra.TO_PATH");
                        if(fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty() && cacheToPath != null && !cacheToPath.isEmpty()) {
                            final Intent i = new Intent("com.privator.ali_bnmhmd.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.privator.ali_bnmhmd.extra.AUDIO_CACHE_FILENAME", fileName);
                            i.putExtra("com.privator.ali_bnmhmd.extra.KEY", key);
                            i.putExtra("com.privator.ali_bnmhmd.extra.PATH", cacheToPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.privator.ali_bnmhmd.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                final String key = intent.getStringExtra("com.privator.ali_bnmhmd.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if(isActiveFile || cacheMap.hasItem(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                        // Cancellation sets the state for any matching item, but only releases the
                        // count for the active file or a pending key. ERROR below follows the same
                        // rule.
                        if(isActiveFile || isPending(key)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.privator.ali_bnmhmd.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                final String key = intent.getStringExtra("com.privator.ali_bnmhmd.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if(isActiveFile || cacheMap.hasItem(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra("com.privator.ali_bnmhmd.extra.ERROR_MESSAGE");
                        // Errors are rebroadcast with the downloader's message when it sends one,
                        // otherwise as the generic error.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            AudioCacheService.this.broadcastErrorFor(key, errorMessage);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        if (isActiveFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.privator.ali_bnmhmd.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                final String key = intent.getStringExtra("com.privator.ali_bnmhmd.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if(isActiveFile || cacheMap.hasItem(key)) {
                        final long progress = intent.getLongExtra("com.privator.ali_bnmhmd.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.privator.ali_bnmhmd.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.privator.ali_bnmhmd.extra.TO_PATH");
                        // The notification shows the last path segment, split on '/' or else '\\'.
                        // For example, "/data/files/song.mp3" shows "song.mp3", and a path with no
                        // separator is shown whole.
                        String fileTitle = "";
                        if(toPath != null) {
                            int idx = toPath.lastIndexOf('/');
                            if(idx < 0) {
                                idx = toPath.lastIndexOf('\\');
                            }
                            if(idx >= 0) {
                                fileTitle = toPath.substring(idx + 1);
                            } else {
                                fileTitle = toPath;
                            }
                        }
                        // Byte counts are cast to int, so totals above 2147483647 bytes do not
                        // fit. A total of 0 with progress 0 removes the progress bar. The id
                        // matches startForeground, so this updates the foreground notification.
                        Notification notification = getNotificationBuilder().setContentText(fileTitle).setProgress((int)total, (int)progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
        }
    }
}
