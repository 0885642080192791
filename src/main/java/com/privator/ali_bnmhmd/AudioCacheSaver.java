package com.privator.ali_bnmhmd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that {@link AudioCacheService#getCacheMap(String)} holds under a file name to that
 * file in the app's files directory. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(getString(R.string.status_saving_cache)).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String action = BROADCAST_SAVED;
		try {
			AudioCacheService.getCacheMap(fileName).save(getFileStreamPath(fileName));
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			action = BROADCAST_ERROR;
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName));
	}

	// BROADCAST INTENT ACTIONS
	public static final String BROADCAST_SAVED = "com.privator.ali_bnmhmd.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.privator.ali_bnmhmd.AudioCacheSaver.broadcast.ERROR";

	// EXTRA PARAMS
	/**
	 * {@link String} name of the cache file in the app's files directory.
	 */
	public static final String EXTRA_FILENAME = "com.privator.ali_bnmhmd.extra.FILENAME";
}
