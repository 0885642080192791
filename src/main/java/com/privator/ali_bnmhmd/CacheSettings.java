package com.privator.ali_bnmhmd;

import android.os.Environment;

/**
 * What the download cache may do now. The cached files live on the external storage (see
 * {@link AudioCacheMap#getDirectory()}).
 */
public class CacheSettings {

	/**
	 * @return true when the external storage is mounted for writing.
	 */
	public static boolean isStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * @return true when downloaded files may be played from the cache, i.e. the storage is there.
	 */
	public static boolean canUseCachedFiles() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * @return true when queued downloads may start.
	 */
	public static boolean canStartDownloads() {
		return isStorageWritable();
	}
}
