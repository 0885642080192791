/*
 * Tests three playlist managers that have no screen, by starting each with EXPAND, SAVE and LOAD
 * intents in turn and checking the broadcasts they send back. One helper does all the work. Each
 * test passes it the manager class, the manager's action prefix, the prefix of its extra names,
 * and the static setter and getter of its current playlist. The helper waits after each start
 * until the expected number of broadcasts has arrived, so the three intents run in that order and
 * each sees the result of the one before.
 */
package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Audio528513, 528526 and 528527 have no screen: each manager is driven through its own intents. */
@RunWith(RobolectricTestRunner.class)
public class ScreenlessPlaylistManagersTest {

	/** EXPAND the Audio528512 track arrays into the manager's current playlist, SAVE it, LOAD it back. */
	private void expandSaveAndLoad(Class<? extends IntentService> managerClass, String prefix, String extra,
			Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent) {
		Context context = RuntimeEnvironment.getApplication();
		// The list fills as the manager's broadcasts arrive; the assertion below reads each one's
		// action and playlist id.
		final List<Intent> received = LocalBroadcasts.record(prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR");
		Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(context);
		// This key is the id expected in the EXPANDED and LOADED broadcasts, and setting the
		// playlist as current gives EXPAND a playlist to fill.
		template.playlistKey = "Audio528512/playlist_969015_841869_528512";
		setCurrent.accept(template.build());
		// The service is only created; each intent is handed to onStartCommand directly, with
		// start ids 1, 2 and 3.
		IntentService manager = Robolectric.buildService(managerClass).create().get();
		// Named after the manager class, so each manager saves to and loads from its own file.
		String file = managerClass.getSimpleName() + ".json";

		manager.onStartCommand(new Intent(prefix + "action.EXPAND", null, context, managerClass)
				.putExtra(extra + "FILES_RES_ID", R.array.Audio528512_track_files)
				.putExtra(extra + "TITLES_RES_ID", R.array.Audio528512_track_titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio528512_track_descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio528512_track_types), 0, 1);
		// Runs what creating the service and the first start posted to the main looper before
		// polling begins.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(received, 1);
		manager.onStartCommand(new Intent(prefix + "action.SAVE", null, context, managerClass)
				.putExtra(extra + "FILENAME", file), 0, 2);
		waitFor(received, 2);
		// Clearing the current playlist means the getter at the end can only return what LOAD read
		// back from the file.
		setCurrent.accept(null);
		manager.onStartCommand(new Intent(prefix + "action.LOAD", null, context, managerClass)
				.putExtra(extra + "FILENAME", file), 0, 3);
		waitFor(received, 3);

		String id = template.playlistKey;
		// The SAVE broadcast carries no playlist id, so getStringExtra gives null and it is joined
		// as "null".
		assertEquals(List.of("broadcast.PLAYLIST_EXPANDED " + id, "broadcast.PLAYLIST_SAVED null",
				"broadcast.PLAYLIST_LOADED " + id), received.stream()
				.map(intent -> intent.getAction().substring(prefix.length()) + " " + intent.getStringExtra(extra + "PLAYLIST_ID")).toList());
		Playlist loaded = getCurrent.get();
		// EXPAND filled four tracks from the arrays; index 2, the third track, is tone_c.wav.
		assertEquals(4, loaded.size());
		assertEquals("tone_c.wav", loaded.getUri(2));
	}

	/** The managers run their work on the IntentService's own thread; broadcasts reach the main looper. */
	private static void waitFor(List<Intent> received, int count) {
		// Gives up after 500 rounds of 10 ms, about five seconds, without throwing, so a missing
		// broadcast shows up as a failed assertion.
		for (int i = 0; i < 500 && received.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, and the assertions then run on what has
				// arrived.
				return;
			}
		}
	}

	@Test
	public void audio528513Manager() {
		expandSaveAndLoad(Audio528513_PlaylistManager.class, Audio528513_PlaylistManager.getActionPrefix(),
				"com.example.audioplayer.PlaylistManager.extra.", Audio528513_PlaylistManager::setCurrentPlaylist,
				Audio528513_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void audio528526Manager() {
		expandSaveAndLoad(Audio528526_PlaylistManager.class, Audio528526_PlaylistManager.getActionPrefix(),
				"com.example.audioplayer.PlaylistManager.extra.", Audio528526_PlaylistManager::setCurrentPlaylist,
				Audio528526_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void audio528527Manager() {
		// This manager uses another extra prefix and names its accessors for the loaded playlist,
		// not the current one.
		expandSaveAndLoad(Audio528527_PlaylistManager.class, Audio528527_PlaylistManager.getActionPrefix(),
				"com.privator.ali_bnmhmd.PlaylistManager.extra.", Audio528527_PlaylistManager::setLoadedPlaylist,
				Audio528527_PlaylistManager::getLoadedPlaylist);
	}
}
