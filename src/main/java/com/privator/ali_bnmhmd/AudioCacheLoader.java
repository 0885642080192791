package com.privator.ali_bnmhmd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files directory and registers its map with
 * {@link AudioCacheService#registerCacheMap(String, AudioCacheMap)} under the file name. The
 * result is a local broadcast carrying the starting intent's extras.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		final File file = getFileStreamPath(fileName);
		String action = BROADCAST_FILE_NOT_FOUND;
		if (file.exists()) {
			try {
				AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(file));
				action = BROADCAST_LOADED;
			} catch (IOException | JSONException e) {
				e.printStackTrace();
				action = BROADCAST_ERROR;
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}

	// BROADCAST INTENT ACTIONS
	public static final String BROADCAST_LOADED = "com.privator.ali_bnmhmd.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = "com.privator.ali_bnmhmd.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_ERROR = "com.privator.ali_bnmhmd.AudioCacheLoader.broadcast.ERROR";

	// EXTRA PARAMS
	/**
	 * {@link String} name of the cache file in the app's files directory.
	 */
	public static final String EXTRA_FILENAME = "com.privator.ali_bnmhmd.extra.FILENAME";
}
