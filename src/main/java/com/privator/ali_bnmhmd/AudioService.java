/*
 * Plays the tracks of a Playlist through one MediaPlayer, driven by start intents (play, pause,
 * stop, prev, next) and by bound calls, and reports state, title, track changes, position and
 * errors as local broadcasts. When a play intent names a playlist it does not hold, the service
 * records the wanted id and index, fires the load PendingIntent, and waits; the playlist managers
 * then call the static onPlaylistLoaded or onPlaylistExpanded, which reach the service through the
 * running weak reference. Each track is read from a bundled asset, from a downloaded file in the
 * current cache map, or streamed from its URL. Stopping remembers the track and position so that
 * resumeOnStart can continue it later.
 */
package com.privator.ali_bnmhmd;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist with MediaPlayer. Screens bind to it, hand it their playlist and send it the
 * play, pause, stop, prev and next actions; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Receivers get these constant names as the extra.STATE string, so renaming one changes the
	 * broadcasts.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/**
	 * Prefix of every action, broadcast and extra name here; receivers must match the full
	 * strings.
	 */
	private static final String P = "com.privator.ali_bnmhmd.";
	private static final String ACTION_PLAY = P + "audio.action.PLAY";
	private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
	private static final String ACTION_STOP = P + "audio.action.STOP";
	private static final String ACTION_PREV = P + "audio.action.PREV";
	private static final String ACTION_NEXT = P + "audio.action.NEXT";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 528500;
	/**
	 * positionUpdater reposts itself at this interval for as long as the state stays Playing.
	 */
	private static final int POSITION_INTERVAL_MILLIS = 1000;

	/** The running service, for the managers' static calls. */
	private static WeakReference<AudioService> running = new WeakReference<>(null);

	/** Position in ms to seek to when the next track starts; 0 means no seek. */
	public int startPosition;

	private boolean resumeOnStart;
	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private boolean streaming;
	/**
	 * Set by stop() when a track was playing or paused; play() uses them once, and only when
	 * resumeOnStart is on and the same track starts with no seek pending.
	 */
	private AudioItem stoppedItem;
	private int stoppedPosition;
	/**
	 * Non-null while a requested playlist load is pending; waitingIndex is the track to play once
	 * it arrives, and waitingLoadIntent is sent again after an expansion.
	 */
	private String waitingPlaylistId;
	private int waitingIndex;
	private PendingIntent waitingLoadIntent;
	private String title = "";
	private Handler handler;
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// Ends the chain once playback leaves Playing; setState also removes any pending run
			// so that only one chain is active.
			if (state != PlaybackState.Playing) return;
			Intent intent = broadcast("broadcast.POSITION_CHANGED");
			intent.putExtra(P + "extra.SEEK_POSITION", getPosition());
			send(intent);
			handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
		}
	};

	// Static calls from the playlist managers' worker threads.
	/** The running service when it waits for this playlist's id, else null. */
	private static AudioService waitingFor(Playlist playlist) {
		AudioService service = running.get();
		// A null waitingPlaylistId never equals a real id, so a service that is not waiting is
		// never returned.
		return service != null && playlist != null && playlist.id != null
				&& playlist.id.equals(service.waitingPlaylistId) ? service : null;
	}

	/** A playlist was loaded: a service waiting for that id plays its pending track from it. */
	public static void onPlaylistLoaded(final Playlist playlist) {
		// Posted to the main thread, where onStartCommand also changes these fields, because the
		// managers call from worker threads.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = waitingFor(playlist);
				if (service != null) {
					// Cleared before playing, so a second load of the same id does not start the
					// track again.
					service.waitingPlaylistId = null;
					service.setPlaylist(playlist);
					service.play(service.waitingIndex);
				}
			}
		});
	}

	/**
	 * A playlist was expanded (given as it was before expansion): a service waiting for that id asks
	 * for the load again, which the manager runs after saving the expanded list.
	 */
	public static void onPlaylistExpanded(final Playlist playlist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = waitingFor(playlist);
				if (service != null) {
					service.sendLoadIntent();
				}
			}
		});
	}


	// Service.
	@Override
	public void onCreate() {
		super.onCreate();
		// Runs positionUpdater on the main thread.
		handler = new Handler(Looper.getMainLooper());
		// Cleared in onDestroy only if it still points to this instance.
		running = new WeakReference<>(this);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
				CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as having no action, so nothing happens.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// With no TRACK_INDEX extra, the current track is played, or track 0 when there is no
			// playlist.
			int index = intent.getIntExtra(P + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			String playlistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
			// Example: holding list "a" and asked for "b" with a load intent, the service waits
			// and loads; if either extra is missing, the index is played on the current list.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Another list is wanted: load it, then play the track in onPlaylistLoaded.
				waitingPlaylistId = playlistId;
				waitingIndex = index;
				waitingLoadIntent = loadIntent;
				String requestedTitle = intent.getStringExtra(P + "extra.TITLE");
				if (requestedTitle != null) setTitle(requestedTitle);
				sendLoadIntent();
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action)) {
			// From the first track without ALL_TRACKS the first track starts again.
			if (playlist != null) {
				playlist.moveToPrevious();
				// restart is true, so a paused track at this index starts over instead of
				// resuming.
				play(playlist.getCurrentIndex(), true);
			}
		} else if (ACTION_NEXT.equals(action)) {
			// When moveToNext refuses, nothing changes and the current track keeps its state.
			if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) play(playlist.getCurrentIndex(), true);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// stop() records the position for a later resume before the player is released.
		stop();
		if (running.get() == this) running = new WeakReference<>(null);
		super.onDestroy();
	}


	// Actions the screens send.
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}


	// Playlist and modes.
	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** When true, a track started again resumes where it was stopped. */
	public void setResumeOnStart(boolean resumeOnStart) {
		this.resumeOnStart = resumeOnStart;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Also kept here, so getRepeatMode has an answer before any playlist is set.
		repeatMode = mode;
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}


	// State queries.
	public PlaybackState getState() {
		return state;
	}

	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	/** True when the current track comes over the network rather than from a bundled or cached file. */
	public boolean isStreaming() {
		return streaming && !isStopped();
	}

	public boolean hasTrack() {
		return currentItem != null && !isStopped();
	}

	/** The now-playing title. */
	public String getTitle() {
		return title;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** Position in ms, or -1 when unknown. */
	public int getPosition() {
		// Preparing and Stopped give -1: the player is then either not prepared or released.
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	/** Duration in ms, or -1 when unknown. */
	public int getDuration() {
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isPlaying() || isPaused()) {
			player.seekTo(position);
		} else {
			// Example: seekTo(30000) while stopped is applied by the next onPrepared, which then
			// resets it to 0.
			startPosition = position;
		}
	}


	// Playback.
	private void play(int index) {
		play(index, false);
	}

	/** Resumes the paused track at index, or starts the track at index from the beginning. */
	private void play(int index, boolean restart) {
		if (playlist == null) return;
		// An out-of-range index falls back to the first track.
		if (!playlist.isValidIndex(index)) index = 0;
		// Resumes only when the paused track is the same one at the current index; otherwise the
		// track is rebuilt from the start.
		if (!restart && isPaused() && index == playlist.getCurrentIndex() && AudioItem.isSame(currentItem, playlist.getItem(index))) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// Returns before releasing, so whatever is playing keeps playing when the track cannot be
		// played.
		if (!playlist.canPlay(index)) return;
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		releasePlayer();
		// Computed before currentItem is replaced, so TRACK_CHANGED is sent only when the track
		// really differs.
		boolean changed = !AudioItem.isSame(item, currentItem);
		currentItem = item;
		// An explicit seek (non-zero startPosition) wins over the saved position, and clearing
		// stoppedItem makes the resume happen once.
		if (resumeOnStart && item.sameTrack(stoppedItem) && startPosition == 0) {
			startPosition = stoppedPosition;
			stoppedItem = null;
		}
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheService.CURRENT_FILE);
		// With no current cache map, EMPTY reports nothing cached, so every remote track is
		// streamed.
		if (cache == null) cache = AudioCacheMap.EMPTY;
		streaming = false;
		try {
			if (item.hasAssetPath()) {
				AssetFileDescriptor afd = getAssets().openFd(playlist.assetPath(item.uri));
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The player holds its own reference to the descriptor after setDataSource, so it
				// is closed right away.
				afd.close();
			} else {
				// A downloaded track plays from its cached file; otherwise the URL itself is
				// streamed.
				streaming = !cache.isInCache(item.uri);
				player.setDataSource(streaming ? item.uri : cache.getFilePath(item.uri));
			}
			setTitle(item.title != null && item.title.length() > 0 ? item.title : item.uri);
			setState(PlaybackState.Preparing);
			if (changed) send(broadcast("broadcast.TRACK_CHANGED"));
			// Playback starts in onPrepared once preparation finishes.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// The exception message is reported, or the track's uri when there is none.
			error(e.getMessage() != null ? e.getMessage() : item.uri);
		}
	}

	private void pause() {
		if (isPlaying()) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		// The position is read only while a player exists in Playing or Paused.
		if (currentItem != null && (isPlaying() || isPaused())) {
			stoppedItem = currentItem;
			stoppedPosition = player.getCurrentPosition();
		}
		releasePlayer();
		// A service that is already stopped sends no second STATE_CHANGED or title broadcast.
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
			setTitle("");
		}
		stopForeground(true);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void error(String message) {
		releasePlayer();
		// Unlike stop(), nothing is recorded here, so a failed track is not resumed.
		setState(PlaybackState.Stopped);
		stopForeground(true);
		Intent intent = broadcast("broadcast.ERROR");
		intent.putExtra(P + "extra.ERROR_MESSAGE", message);
		send(intent);
	}

	private void sendLoadIntent() {
		try {
			waitingLoadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled load intent ends the wait, so a later onPlaylistLoaded is ignored.
			waitingPlaylistId = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Callbacks from a player that was already replaced are ignored.
		if (mp != player) return;
		if (startPosition > 0) mp.seekTo(startPosition);
		// The pending seek is used once and then cleared.
		startPosition = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) return;
		if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
			play(playlist.getCurrentIndex(), true);
		} else {
			stop();
			// Forgets the finished track, so starting it again begins from the start rather than
			// the end.
			stoppedItem = null;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		error(currentItem != null ? currentItem.uri : "");
		// Returning true keeps MediaPlayer from also calling onCompletion, which would advance to
		// the next track.
		return true;
	}


	// Broadcasts.
	private Intent broadcast(String name) {
		Intent intent = new Intent(P + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// The playlist carries the same state as the service, so anything reading it sees what is
		// playing.
		if (playlist != null) playlist.playbackState = newState;
		Intent intent = broadcast("broadcast.STATE_CHANGED");
		intent.putExtra(P + "extra.STATE", newState.name());
		intent.putExtra(P + "extra.PLAYER_TYPE", 0);
		send(intent);
		// Any pending update is removed before a new chain starts, so two chains never run at
		// once.
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			handler.post(positionUpdater);
			notifyPlaying();
		}
	}

	private void setTitle(String newTitle) {
		title = newTitle != null ? newTitle : "";
		Intent intent = broadcast("broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(P + "extra.NOW_PLAYING_TEXT", title);
		send(intent);
	}

	/**
	 * Keeps the service in the foreground while it plays, with a notification of what is playing
	 * that opens the playing screen at the current track when the playlist names it.
	 */
	private void notifyPlaying() {
		NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(title);
		// The tap opens the player screen at the current track only when the playlist names that
		// screen's class.
		if (playlist != null && playlist.playerClassName != null) {
			Intent open = new Intent().setClassName(this, playlist.playerClassName);
			open.putExtra("AutoPlayTrack", playlist.getCurrentIndex());
			open.putExtra("fromNotification", true);
			open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notification.setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		// Called each time playback enters Playing, so the notification's title follows the track.
		startForeground(NOTIFICATION_ID, notification.build());
	}
}
