/*
 * Calls the Audio528512 playlist manager's onHandleIntent directly and checks what it broadcasts
 * and the status it records. Local broadcasts under the manager's broadcast prefix are recorded.
 * actions() runs the main looper so they arrive, strips the prefix and moves them into last for
 * checks on their extras. setUp makes a key-only playlist current, which expand, save, load and
 * cancel then work on or replace.
 */
package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio528512_PlaylistManagerTest {
	/**
	 * Prefix of the manager's action and broadcast names; "action." or "broadcast." and a name
	 * follow it.
	 */
	private static final String M = "com.privator.ali_bnmhmd.Audio528512.PlaylistManager.";
	/**
	 * Prefix of every extra name the manager reads or sends.
	 */
	private static final String X = "com.privator.ali_bnmhmd.PlaylistManager.extra.";
	/**
	 * File name passed with each intent; the stale check edits this file in the app's files
	 * folder.
	 */
	private static final String FILE = "Audio528512_playlist.json";

	private List<Intent> received;
	private List<Intent> last;
	private Audio528512_PlaylistManager manager;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		received = LocalBroadcasts.record(M + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR");
		manager = Robolectric.buildService(Audio528512_PlaylistManager.class).create().get();
		Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(context);
		template.playlistKey = "Audio528512/playlist_969015_841869_528512";
		// Built without withTracks, so it holds only the key until expand fills in the bundled
		// tracks.
		Audio528512_PlaylistManager.setCurrentPlaylist(template.build());
	}

	private Intent intent(String action) {
		return new Intent(M + "action." + action, null, RuntimeEnvironment.getApplication(), Audio528512_PlaylistManager.class)
				.putExtra(X + "FILENAME", FILE);
	}

	private Intent expandIntent() {
		return intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio528512_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio528512_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio528512_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio528512_track_types)
				.putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	private List<String> actions() {
		// Local broadcasts are delivered on the main looper, so it is run before the recorded
		// intents are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		for (Intent i : received) names.add(i.getAction().substring(M.length() + "broadcast.".length()));
		// Kept so a check can read the extras of the broadcasts just listed.
		last = new ArrayList<>(received);
		received.clear();
		return names;
	}

	private PlaylistStatus status() {
		// The manager keeps its status in shared preferences, so it is read back through the
		// application context.
		return Audio528512_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
	}

	@Test
	public void expandBuildsTheBundledPlaylistFileIntoTracksAndSavesIt() {
		manager.onHandleIntent(expandIntent());

		// With SAVE_AFTER_EXPANDING the manager sends EXPANDED, then SAVED, and SAVED is the
		// status left.
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist expanded = Audio528512_PlaylistManager.getCurrentPlaylist();
		assertEquals(4, expanded.size());
		assertEquals("Tone D", expanded.getItem(3).title);
		assertTrue(expanded.getItem(3).hasAssetPath());
		// The folder equals the part of the playlist key before the slash.
		assertEquals("Audio528512", expanded.folder);
	}

	@Test
	public void saveThenLoadGivesTheSameFreshPlaylist() {
		Context context = RuntimeEnvironment.getApplication();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.playlistKey = "Audio528512/playlist_969015_841869_528512";
		Playlist playlist = builder.withTracks(context, R.array.Audio528512_track_files, R.array.Audio528512_track_titles,
				R.array.Audio528512_track_descriptions, R.array.Audio528512_track_types).build();
		Audio528512_PlaylistManager.setCurrentPlaylist(playlist);

		manager.onHandleIntent(intent("SAVE"));
		assertEquals(List.of("PLAYLIST_SAVED"), actions());
		assertEquals(PlaylistStatus.SAVED, status());

		// Clearing the current playlist leaves the load as the only source of the result.
		Audio528512_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(intent("LOAD"));
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals(List.of("PLAYLIST_LOADED"), actions());
		// The LOADED broadcast carries the playlist's id in the PLAYLIST_ID extra.
		assertEquals(playlist.id, last.get(0).getStringExtra(X + "PLAYLIST_ID"));
		assertTrue(playlist.equalsPlaylist(Audio528512_PlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void missingAndStaleFilesAreNotLoaded() throws Exception {
		// Nothing has been saved yet here, so loading ends NOT_FOUND and the broadcast names that
		// status in its STATUS extra.
		manager.onHandleIntent(intent("LOAD"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		assertEquals(List.of("PLAYLIST_NOT_LOADED"), actions());
		assertEquals("NOT_FOUND", last.get(0).getStringExtra(X + "STATUS"));

		manager.onHandleIntent(intent("SAVE"));
		actions();
		// Two days old.
		Context context = RuntimeEnvironment.getApplication();
		File file = context.getFileStreamPath(FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Moves the saved timestamp back two days, 2 × 86,400,000 = 172,800,000 ms.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		// With a one-day maximum age of 86,400,000 ms, a file 172,800,000 ms old is STALE and not
		// loaded.
		manager.onHandleIntent(intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
		assertEquals(PlaylistStatus.STALE, status());
		assertEquals(List.of("PLAYLIST_NOT_LOADED"), actions());
	}

	@Test
	public void cancelledExpansionEndsCancelledWithOneError() {
		// CANCEL goes through onStartCommand rather than onHandleIntent, so it takes effect before
		// the expand is handled. The expand then ends CANCELLED_EXPANDING with a single ERROR
		// broadcast and no SAVED.
		manager.onStartCommand(intent("CANCEL"), 0, 1);
		manager.onHandleIntent(expandIntent());

		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertEquals(List.of("ERROR"), actions());
	}
}
