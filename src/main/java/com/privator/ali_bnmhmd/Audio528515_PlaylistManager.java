/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a playlist file and keeps it
 * only if its timestamp is recent enough, storing it as the static current playlist. An expand
 * takes that current playlist, appends tracks from four parallel string-array resources and
 * replaces it, so it needs an earlier load or setCurrentPlaylist. Every status change is persisted
 * to shared preferences for the static getStatus helpers, and a cancel request is handled in
 * onStartCommand so it can reach a request that is already running.
 */
package com.privator.ali_bnmhmd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio528515_PlaylistManager extends IntentService {
	
	/**
	 * Static initialisation calls getActionPrefix(), which works because it returns a constant and
	 * reads no fields.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.privator.ali_bnmhmd.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.privator.ali_bnmhmd.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.privator.ali_bnmhmd.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privator.ali_bnmhmd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.privator.ali_bnmhmd.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.privator.ali_bnmhmd.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privator.ali_bnmhmd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.privator.ali_bnmhmd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process see them;
	 * each carries CATEGORY_DEFAULT.
	 */
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * The status is stored under the STATUS key in this private preferences file so it outlives
	 * the service instance and can be read without binding.
	 */
	private static final String SHARED_PREFERENCES = "com.privator.audio_app.Audio528515.PlaylistManager";
	private static final String SHARED_PREFERENCES_STATUS = "STATUS";
	
	/**
	 * Static, so it survives between service instances; load and expand replace it, and save
	 * writes it out.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and not cleared in this instance, which stopSelf then ends.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the most recent file job and builder so that cancel and onDestroy can reach whichever
	 * one is running.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;
	

	public Audio528515_PlaylistManager() {
		super("Audio528515_PlaylistManager");
	}

	/**
	 * @param playlist the playlist to set as current
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/*
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent only runs after onCreate, so every broadcast path can rely on
		// broadcaster.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a save in progress is allowed to finish; a
		// load in progress is aborted.
		if (this.status != PlaylistStatus.SAVING)
			if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
				this.loader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		super.onDestroy();
	}

	/**
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind the running request.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null)
					this.loader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
				if (this.expander != null)
					this.expander.cancel();
				this.stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms;
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename != null && ! "".equals(filename)) {
					final Playlist playlist;
					playlist = loadPlaylist(filename, maxAgeMs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();  
			    			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			    			broadcastIntent.addCategory(CATEGORY_DEFAULT);
			    			// The current playlist is set before broadcasting, so receivers that
			    			// call getCurrentPlaylist see the new one.
			    			currentPlaylist = playlist;
			    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    			this.broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status carries the reason set in loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING), or stays LOADING when the loader reported failure
						// without throwing.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding Playlist based on:
				// 1) populated Playlist, and
				// 2) Playlist-extending resources.
				this.setStatus(PlaylistStatus.EXPANDING);
				// Use current playlist as input
				final Playlist inputPlaylist = Audio528515_PlaylistManager.getCurrentPlaylist();
				if (inputPlaylist != null) {
					final String inputPlaylistId = inputPlaylist.id;
					// Resources that extend Playlist (parallel ordering)
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Save-as filename (if blank, don't save)
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING for
					// it.
					final boolean saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist playlist;
					// Checked before any resource work; the early return skips the status and
					// broadcast logic below.
					if (this.cancelled) {
						playlist = null;
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, inputPlaylist.id);
						return;
					} else if (inputPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The builder keeps the input id and title, so the expanded playlist
							// has the same id. It is stored in a field so a cancel can reach it.
							this.expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
							if (this.expander != null) {
								// Each id must name an existing string-array resource, since
								// getStringArray throws Resources.NotFoundException for any other
								// id.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy sequence details from input
								this.expander.creator = inputPlaylist.creator;
								this.expander.info = inputPlaylist.info;
								this.expander.annotation = inputPlaylist.annotation;
								this.expander.image = inputPlaylist.image;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else
								playlist = null;
						} else
							playlist = null;
					} else
						playlist = null;
					// A null expander means an earlier branch produced no playlist, which falls
					// through to ERROR_EXPANDING.
					if (this.expander == null || (! this.expander.isCancelled())) {
						if (playlist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the input playlist, before currentPlaylist is
							// replaced below.
							AudioService.onPlaylistExpanded(inputPlaylist);
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();  
				    			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				    			broadcastIntent.addCategory(CATEGORY_DEFAULT);
				    			currentPlaylist = playlist;
				    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    			this.broadcaster.sendBroadcast(broadcastIntent);
							}
							// The save runs on this same worker thread after the broadcast, so
							// PLAYLIST_EXPANDED is always sent before PLAYLIST_SAVED.
							if (saveAfterExpanding) {
								this.savePlaylist(playlist, filename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, inputPlaylistId);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, inputPlaylistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; a null playlist or a null or empty filename
				// ends in ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio528515_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads the file through a new PlaylistFile kept in loader and returns a playlist only if the
	 * load completed and its age is within maxAgeMillis. Otherwise it returns null with the status
	 * set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged when the loader was cancelled or
	 * failed.
	 */
	@SuppressWarnings("deprecation")
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistFile();
		if (this.loader != null) {
			try {
				// The time is read before loading, so the time spent reading the file does not
				// count toward the age.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					playlist = null;
				} else {
					final long ageMillis = currentTimeMillis - loader.timestamp;  
					// A limit of 0 or less accepts any age. For example, with a limit of
					// 86,400,000 ms, a timestamp 90,000,000 ms old is STALE. A timestamp in the
					// future gives a negative age and is also STALE.
					if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
						playlist = loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						playlist = null;
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Writes the playlist through a new PlaylistFile kept in loader, so onDestroy and cancel can
	 * see it. Success sets SAVED and broadcasts the filename; an IOException or missing input sets
	 * ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistFile(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();  
	    			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
	    			broadcastIntent.addCategory(CATEGORY_DEFAULT);
	    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    			this.broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value,
	 * at the cost of blocking the worker thread briefly.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Store in SharedPreferences
		final SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(SHARED_PREFERENCES_STATUS, status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN if nothing was stored; otherwise returns the last value written by any
	 * service instance. valueOf throws IllegalArgumentException if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFERENCES_STATUS)) {
			status =  PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit intent for this service with a maximum age of 0, so loadPlaylist accepts
	 * a saved copy of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio528515_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The current status name is always included; the filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();  
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Common prefix for every action and broadcast name in this class.
	 */
	public static String getActionPrefix() {
		return "com.privator.ali_bnmhmd.Audio528515.PlaylistManager.";
	}

}
