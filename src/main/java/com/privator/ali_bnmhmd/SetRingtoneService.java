package com.privator.ali_bnmhmd;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it into the
 * shared storage folder for that sound type, adds it to the media store flagged as that type and
 * makes it the default. Sends the local broadcast {@link #BROADCAST_RINGTONE_SET}, or
 * {@link #BROADCAST_ERROR} with {@link #EXTRA_ERROR_MESSAGE}. The callers have already checked the
 * permissions, the storage and that the track is not a live stream.
 */
public class SetRingtoneService extends IntentService {

	/** The {@link AudioItem} to set. */
	public static final String EXTRA_AUDIO_ITEM = "com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_ITEM";
	/** The playlist's asset folder, null or empty for none. */
	public static final String EXTRA_AUDIO_FOLDER = "com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	public static final String EXTRA_RINGTONE_TYPE = "com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_TYPE";
	public static final String EXTRA_ERROR_MESSAGE = "com.privator.ali_bnmhmd.SetRingtoneService.ERROR_MESSAGE";

	public static final String BROADCAST_RINGTONE_SET = "com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.privator.ali_bnmhmd.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		Intent result;
		try {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, addSound(item, folder, type));
			result = new Intent(BROADCAST_RINGTONE_SET);
		} catch (IOException e) {
			result = new Intent(BROADCAST_ERROR);
			result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Adds the track, under its own file name, to the media store in the shared folder for the
	 * sound type, flagged as that type, copies it into the entry's file and returns the entry's
	 * content uri. A bundled asset's uri is relative to the folder; a track downloaded into the
	 * current cache file is read from its file, any other from its URL.
	 */
	private Uri addSound(AudioItem item, String folder, int type) throws IOException {
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_NOTIFICATION
				? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		InputStream in;
		AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheService.CURRENT_FILE);
		if (item.hasAssetPath())
			in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		else if (cache != null && cache.isInCache(item.uri))
			in = new FileInputStream(cache.getFilePath(item.uri));
		else
			in = new URL(item.uri).openStream();

		ContentResolver resolver = getContentResolver();
		Uri uri = null;
		try {
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null)
				throw new IOException("Unable to add " + name + " to the media store");
			// The entry's file is written through its path, which the media store gives the app that made it.
			String path;
			try (Cursor cursor = resolver.query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
				cursor.moveToFirst();
				path = cursor.getString(0);
			}
			new File(path).getParentFile().mkdirs();
			try (InputStream source = in; OutputStream out = new FileOutputStream(path)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = source.read(buffer)) != -1)
					out.write(buffer, 0, count);
			}
		} catch (IOException | RuntimeException e) {
			if (uri != null)
				resolver.delete(uri, null, null);
			try {
				in.close();
			} catch (IOException ignored) {
			}
			throw e;
		}
		return uri;
	}
}
