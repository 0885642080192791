/*
 * Drives the playback service under Robolectric with a four-track remote playlist and a shadow
 * media player that gives every source a three-second duration. Commands go in through
 * onStartCommand via send, which idles the main looper so the receiver from LocalBroadcasts
 * records the resulting broadcasts. states() and lastExtra read those recordings, and states()
 * also clears them. Moving the paused looper's clock with idleFor plays time forward, and that
 * drives position updates, track ends and scheduled errors. Repeat mode and cache maps are
 * switched between steps to check next, prev and end-of-track handling and the choice between
 * streaming and files.
 */
package com.privator.ali_bnmhmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of the broadcast actions and extras the tests read.
	 */
	private static final String P = "com.privator.ali_bnmhmd.";

	/**
	 * Recorded broadcasts, oldest first; states() clears the list, and some tests clear it by hand
	 * before a step.
	 */
	private List<Intent> received;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Every track lasts three seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Registered before the service exists, so no broadcast is missed.
		received = LocalBroadcasts.record(P + "broadcast.", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR");
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio528512/tones", "Tones");
		builder.playerClassName = "com.privator.ali_bnmhmd.Audio528512";
		String[] uris = new String[4], titles = {"Tone A", "Tone B", "Tone C", "Tone D"}, types = new String[4];
		for (int i = 0; i < 4; i++) {
			// The reserved .invalid domain does not resolve; the shadow player takes its duration
			// from the info provider instead.
			uris[i] = "https://tones.invalid/" + i + ".wav";
			types[i] = "remote";
		}
		playlist = builder.addTracks(uris, titles, titles, types).build();
		// setPlaylist hands the built list to the freshly created service.
		service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(playlist);
	}

	/** The managers' static calls reach the running service, and its player plays on, until it is destroyed. */
	@After
	public void tearDown() {
		service.onDestroy();
	}

	/**
	 * Builds an explicit intent for the action; a negative index leaves TRACK_INDEX out, as in
	 * send(pause, -1). Idling afterwards delivers the broadcasts the command caused.
	 */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
		if (trackIndex >= 0) intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Collects STATE values in order, then clears received so the next call sees only newer
	 * states.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent i : received) {
			if (i.getAction().endsWith("STATE_CHANGED")) states.add(i.getStringExtra(P + "extra.STATE"));
		}
		received.clear();
		return states;
	}

	/**
	 * Returns the extra of the latest broadcast with that action, or null if there is none;
	 * received is left as it is.
	 */
	private String lastExtra(String action, String extra) {
		String value = null;
		for (Intent i : received) if (i.getAction().equals(P + "broadcast." + action)) value = i.getStringExtra(P + "extra." + extra);
		return value;
	}

	@Test
	public void playPauseAndResumeATrack() {
		// Index 1 is the second track, Tone B.
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		assertEquals("Tone B", lastExtra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		assertEquals("Tone B", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
		// Prepare and start each report a state, in this order.
		assertEquals(List.of("Preparing", "Playing"), states());

		// After one second of clock, the latest broadcast is expected to be a position of 1000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent position = received.get(received.size() - 1);
		assertEquals(P + "broadcast.POSITION_CHANGED", position.getAction());
		assertEquals(1000, position.getIntExtra(P + "extra.SEEK_POSITION", -1));
		received.clear();
		send(service.getPauseAction(), -1);
		assertEquals(List.of("Paused"), states());

		// Playing the same index after a pause reports only Playing, without a new Preparing.
		send(service.getPlayAction(), 1);
		assertEquals(List.of("Playing"), states());
		send(service.getStopAction(), -1);
		assertEquals(List.of("Stopped"), states());
		assertTrue(service.isStopped());
		// Stopping is expected to drop the foreground notification.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void nextAndPrevFollowTheRepeatMode() {
		send(service.getPlayAction(), 0);
		// With the default repeat mode, prev on the first track leaves the index at 0.
		send(service.getPrevAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS, prev from index 0 wraps to 3 and next from 3 wraps back to 0.
		send(service.getPrevAction(), -1);
		assertEquals(3, playlist.getCurrentIndex());
		assertEquals("Tone D", service.getTitle());
		send(service.getNextAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void endOfTrackAdvancesRepeatsOrStops() {
		send(service.getPlayAction(), 2);
		received.clear();
		// 3100 ms passes the end of the three-second track at index 2, so the service moves to
		// index 3 and reports Preparing then Playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals(3, playlist.getCurrentIndex());
		assertEquals(List.of("Preparing", "Playing"), states());

		// ONE_TRACK replays index 3 at its end instead of advancing.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals(3, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// With OFF, the end of the last track stops playback.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertTrue(service.isStopped());
	}

	@Test
	public void playForAnotherListLoadsItThroughTheManagerFirst() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Saves the playlist to a file the manager can load, then clears the service's playlist so
		// the play command has to ask for it.
		new Playlist.PlaylistFile(playlist).save(context, "Audio528512_playlist.json");
		service.setPlaylist(null);
		Intent loadIntent = Audio528512_PlaylistManager.createLoadIntent(context, "Audio528512_playlist.json");
		// The play intent carries the playlist id and a PendingIntent that loads the file; the
		// service is expected to fire it because it holds no list with that id.
		Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 2)
				.putExtra(P + "extra.PLAYLIST_ID", playlist.id)
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, loadIntent, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);

		// The load intent arrives as a started service and is handled by the manager directly;
		// idling then lets the loaded list reach the audio service, which plays index 2.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(Audio528512_PlaylistManager.class).create().get().onHandleIntent(sent);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(playlist.id, service.getPlaylist().id);
		assertEquals("Tone C", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}

	@Test
	public void bundledAndCachedTracksPlayFromTheirFiles() {
		Context context = RuntimeEnvironment.getApplication();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.playlistKey = "Audio528512/playlist";
		Playlist tones = builder.withTracks(context, R.array.Audio528512_track_files, R.array.Audio528512_track_titles,
				R.array.Audio528512_track_descriptions, R.array.Audio528512_track_types).build();
		service.setPlaylist(tones);
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		// Tracks built from the resource arrays are expected to play from files, not streams.
		assertFalse(service.isStreaming());

		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		// A remote track missing from every cache map streams.
		assertTrue(service.isStreaming());
		// A map that marks track 1 downloaded at a file path, registered under audio_cache.dat.
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setFilePath(playlist.getUri(1), "/cache/1.wav");
		cache.setDownloaded(playlist.getUri(1), true);
		AudioCacheService.registerCacheMap("audio_cache.dat", cache);
		try {
			// Next moves to track 1, which the registered map lists as downloaded, so it is
			// expected to play without streaming.
			send(service.getNextAction(), -1);
			assertTrue(service.isPlaying());
			assertFalse(service.isStreaming());
		} finally {
			// registerCacheMap is static, so the map is unregistered in finally to keep it out of
			// later tests even when an assertion fails.
			AudioCacheService.registerCacheMap("audio_cache.dat", null);
		}
	}

	@Test
	public void playbackErrorLeavesTheForeground() {
		// Every source now gets an error scheduled one second into its three seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
			info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		send(service.getPlayAction(), 1);
		// Playback has put the service in the foreground.
		assertFalse(shadowOf(service).isForegroundStopped());

		// 1100 ms passes the error scheduled at 1000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(service.isStopped());
		// The ERROR message is expected to be the failing track's URI.
		assertEquals("https://tones.invalid/1.wav", lastExtra("ERROR", "ERROR_MESSAGE"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
