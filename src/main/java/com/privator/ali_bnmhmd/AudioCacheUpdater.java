package com.privator.ali_bnmhmd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished while another cache file was current: the track is marked
 * downloaded in its own cache file, in the registered map if there is one, and the file is written.
 * The result is a local broadcast carrying the starting intent's extras. It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(getString(R.string.status_saving_cache)).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra(EXTRA_KEY);
		final File file = getFileStreamPath(fileName);
		String action = BROADCAST_SAVED;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null)
				map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
			map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.save(file);
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			action = BROADCAST_ERROR;
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}

	// BROADCAST INTENT ACTIONS
	public static final String BROADCAST_SAVED = "com.privator.ali_bnmhmd.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.privator.ali_bnmhmd.AudioCacheUpdater.broadcast.ERROR";

	// EXTRA PARAMS
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.privator.ali_bnmhmd.extra.AUDIO_CACHE_FILENAME";
	/**
	 * {@link String} the track's URI.
	 */
	public static final String EXTRA_KEY = "com.privator.ali_bnmhmd.extra.KEY";
	/**
	 * {@link String} the downloaded file.
	 */
	public static final String EXTRA_PATH = "com.privator.ali_bnmhmd.extra.PATH";
}
