package com.privator.ali_bnmhmd;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by track URI. It is kept as JSON in the app's files
 * directory by {@link AudioCacheSaver} and read back by {@link AudioCacheLoader}.
 */
public class AudioCacheMap {

	/**
	 * Told whether the file of a key could be deleted.
	 */
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean result);
	}

	/**
	 * Stands for "no map yet".
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	StatusCallback statusCallback;
	DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Copies the entries of other into this map; an entry of other replaces one with the same key.
	 */
	public void merge(AudioCacheMap other) {
		items.putAll(other.items);
	}

	public boolean hasItem(String key) {
		return key != null && items.containsKey(key);
	}

	/**
	 * @return true when the key's file is downloaded.
	 */
	public boolean isInCache(String key) {
		return hasItem(key) && items.get(key).downloaded;
	}

	/**
	 * @return the key's entry, or {@link CacheItem#empty()} when it has none.
	 */
	public CacheItem getItem(String key) {
		return hasItem(key) ? items.get(key) : CacheItem.empty();
	}

	public String getFilePath(String key) {
		return getItem(key).path;
	}

	public void setFilePath(String key, String path) {
		item(key).path = path;
	}

	public CacheItem.CacheState getStatus(String key) {
		return getItem(key).status;
	}

	/**
	 * Tells the status callback when the status changes.
	 */
	public void setStatus(String key, CacheItem.CacheState status) {
		final CacheItem item = item(key);
		if (item.status != status) {
			item.status = status;
			if (statusCallback != null)
				statusCallback.onStatusChanged(key, status);
		}
	}

	public void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	public void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	/**
	 * The directory the downloaded files go to: the app's own folder on the external storage.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.privator.ali_bnmhmd/files/audio").getAbsolutePath();
	}

	/**
	 * Example: "http://host/a/song.mp3" gives "[directory]/5f3a09c1_song.mp3"; the hash of the
	 * whole URI keeps files of the same name apart.
	 */
	public String makeFilePath(String key) {
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getAbsolutePath();
	}

	private synchronized CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Writes the entries as one JSON object keyed by URI.
	 */
	public void save(File file) throws IOException, JSONException {
		final JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject().put("downloaded", item.downloaded).put("status", item.status.name())
				.put("path", item.path).put("progress", item.progress));
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Reads a file written by {@link #save(File)}.
	 */
	public static AudioCacheMap load(File file) throws IOException, JSONException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file)) {
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				bytes.write(buffer, 0, n);
		}
		final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		final AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			final String key = keys.next();
			final JSONObject entry = json.getJSONObject(key);
			final CacheItem item = map.item(key);
			item.downloaded = entry.getBoolean("downloaded");
			item.status = CacheItem.CacheState.valueOf(entry.getString("status"));
			item.path = entry.getString("path");
			item.progress = entry.getInt("progress");
		}
		return map;
	}
}
