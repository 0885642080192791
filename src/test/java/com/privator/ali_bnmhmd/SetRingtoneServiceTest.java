/*
 * Tests SetRingtoneService by building it with an intent that carries an AudioItem, the asset
 * folder and a RingtoneManager type, calling onHandleIntent on the test thread, and then idling
 * the main looper so its broadcasts are recorded. Each test follows one path: an asset copied into
 * the media store as the default sound of each type, a missing asset, a remote track taken from
 * the registered cache map, and a download cut off partway. The outcome is read back through
 * RingtoneManager's default URI and through queries on the media store.
 */
package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Filled in order of arrival and made afresh before each test, so indexes count only this
	 * test's broadcasts.
	 */
	private List<Intent> broadcasts;
	private Context context;

	@Before
	public void registerReceiver() {
		context = RuntimeEnvironment.getApplication();
		// The actions the screens register for.
		broadcasts = LocalBroadcasts.record("com.privator.ali_bnmhmd.SetRingtoneService.", "RINGTONE_SET", "ERROR");
	}

	/** Runs the service the way the screens start it, for a track of Audio528512's asset folder. */
	private void setSound(String uri, int type) {
		// An asset item has no description here; the name "Tone" is fixed.
		setSound(new AudioItem(uri, "Tone", null, AudioItem.Source.ASSET), type);
	}

	private void setSound(AudioItem item, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.AUDIO_FOLDER", "Audio528512");
		intent.putExtra("com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_TYPE", type);
		// Calling onHandleIntent directly runs the work to its end on this thread; the idle then
		// lets the broadcasts posted to the main looper reach the list.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void assetTrackBecomesDefaultSoundOfEachType() throws Exception {
		// The three arrays are parallel: index i of each belongs to the same sound type.
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] directories = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
				Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM };
		// The asset's length is the size the copied file must have, so a partial copy fails.
		long assetLength = context.getAssets().openFd("Audio528512/tone_a.wav").getLength();
		for (int i = 0; i < types.length; i++) {
			setSound("tone_a.wav", types[i]);

			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
			// Columns come back in this order: DATA at 0, RELATIVE_PATH at 1, and the three flags
			// at 2 to 4.
			try (Cursor entry = context.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.DATA,
					MediaStore.MediaColumns.RELATIVE_PATH, flags[0], flags[1], flags[2] }, null, null, null)) {
				assertTrue(entry.moveToFirst());
				assertEquals(assetLength, new File(entry.getString(0)).length());
				assertTrue(entry.getString(1).startsWith(directories[i]));
				// Only the flag of the type just set is 1; for i = 1, notification, the row holds
				// IS_RINGTONE 0, IS_NOTIFICATION 1, IS_ALARM 0.
				for (int j = 0; j < flags.length; j++)
					assertEquals(flags[j], i == j ? 1 : 0, entry.getInt(2 + j));
			}
			// Each run adds exactly one broadcast, so after the run at index i there are i + 1.
			assertEquals(i + 1, broadcasts.size());
			assertEquals("com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_SET", broadcasts.get(i).getAction());
		}
	}

	@Test
	public void missingAssetSendsErrorAndLeavesDefault() {
		setSound("no_such_tone.wav", RingtoneManager.TYPE_ALARM);

		assertEquals(1, broadcasts.size());
		assertEquals("com.privator.ali_bnmhmd.SetRingtoneService.ERROR", broadcasts.get(0).getAction());
		assertTrue(broadcasts.get(0).getStringExtra("com.privator.ali_bnmhmd.SetRingtoneService.ERROR_MESSAGE")
				.contains("no_such_tone.wav"));
		// No alarm default was set before this test, so it stays null when the copy fails.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void downloadedTrackIsCopiedFromItsCachedFile() throws Exception {
		// Nothing listens on port 1: the track can only come from the cache.
		String uri = "http://127.0.0.1:1/tone.wav";
		File cached = new File(context.getFilesDir(), "tone.wav");
		// Writes 1234 zero bytes; that length is what the media entry's file must have at the end.
		java.nio.file.Files.write(cached.toPath(), new byte[1234]);
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setFilePath(uri, cached.getAbsolutePath());
		cache.setDownloaded(uri, true);
		// Registered as the current cache map, so the service can find the track there; the
		// finally clears it so later tests do not see it.
		AudioCacheService.registerCacheMap(AudioCacheService.CURRENT_FILE, cache);
		try {
			setSound(new AudioItem(uri, "Tone", null, AudioItem.Source.REMOTE), RingtoneManager.TYPE_RINGTONE);
		} finally {
			AudioCacheService.registerCacheMap(AudioCacheService.CURRENT_FILE, null);
		}

		assertEquals("com.privator.ali_bnmhmd.SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		try (Cursor entry = context.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.DATA },
				null, null, null)) {
			assertTrue(entry.moveToFirst());
			// A file of 1234 bytes shows the copy came from the cached file, since the URL itself
			// cannot be reached.
			assertEquals(1234, new File(entry.getString(0)).length());
		}
	}

	@Test
	public void brokenDownloadSendsErrorAndLeavesNoEntry() throws Exception {
		// The server sends part of the track and then drops the connection.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/cut.wav", exchange -> {
			// A length of 0 makes HttpServer send the body chunked, so the client cannot know the
			// full size in advance.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[1000]);
			out.flush();
			// Throwing after the flush drops the connection once 1000 bytes have gone out.
			throw new IOException("connection dropped");
		});
		server.start();
		try {
			setSound(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/cut.wav", "Tone", null,
					AudioItem.Source.REMOTE), RingtoneManager.TYPE_RINGTONE);
		} finally {
			// Stopped in finally, so a failure in the service does not leave the port open.
			server.stop(0);
		}

		assertEquals(1, broadcasts.size());
		assertEquals("com.privator.ali_bnmhmd.SetRingtoneService.ERROR", broadcasts.get(0).getAction());
		// No media entry whose display name starts with "cut" may remain, so the partial download
		// was not kept in the store.
		try (Cursor entries = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.MediaColumns._ID }, MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?",
				new String[] { "cut%" }, null)) {
			assertEquals(0, entries.getCount());
		}
	}
}
