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
 * IntentService queues intents and handles them one at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread.
 */
public class Audio528524_PlaylistManager extends IntentService {
	/*
	 * Constants: intent actions------------------------------------------------------------------------------------------------------------------------------
	 */
	// Intent action strings
	private static final String ACTION_PREFIX = "com.privator.ali_bnmhmd.Audio528524.PlaylistManager.";
	/**
	 * CANCEL is acted on in onStartCommand; LOAD, SAVE and EXPAND are handled in onHandleIntent.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Intent broadcast action strings
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Result broadcasts carry CATEGORY_DEFAULT; errors use the action built in broadcastError,
	 * which is BROADCAST_PREFIX + "ERROR".
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	// Intent extra parameters strings
	private static final String EXTRA_PREFIX = "com.privator.ali_bnmhmd.PlaylistManager.";
	// Playlist file load: maximum age (in milliseconds) of the saved playlist file to load [default: 1 day]
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	// Playlist file load/save: name of the playlist file to load/save
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	// Output: the ID of the loaded, expanded or failed playlist
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	// Playlist expansion params Input: resource IDs of the string arrays of file names, titles, descriptions and track types of the AudioItems
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	// Playlist expansion params Input: If true (and a non-empty filename is specified), save the playlist to file
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	// Playlist status preferences strings
	private static final String KEY_STATUS = "STATUS";
	// Preferences
	private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	/**
	 * Carries the PlaylistStatus name in error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/*
	 * Data -------------------------------------------------------------------------------------------------------------------------------------------------------
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these while the main thread reads them for
	 * cancelling; loader also holds the save task.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Error and not-loaded broadcasts send this value, so setStatus must run before
	 * broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives each service instance, which stops once its queue is empty.
	 */
	private static Playlist playlist;   // The currently loaded/expanded playlist, if any

	/*
	 * Constructor ------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	 */
	public Audio528524_PlaylistManager() {
		super(Audio528524_PlaylistManager.class.getSimpleName());
	}
	
	// Package methods
	static void setCurrentPlaylist(Playlist pl) {
		playlist = pl;
	}
	
	static Playlist getCurrentPlaylist() {
		return playlist;
	}



	/*
	 * Methods: service life cycle
	 */

	@Override
	public void onCreate() {
		super.onCreate();
		// Keep a reference to the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running load or expansion is cancelled here, but a save in progress (status SAVING) is
	 * left to finish.
	 */
	@Override
	public void onDestroy() {
		// Cancel the loading or expanding if running
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here because in onHandleIntent it would wait in the queue behind the task it
			// is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				// Flag checked by onHandleIntent
				cancelled = true;
				// Cancel the loader and the expander if any
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
				}
				if (expander != null) {
					expander.cancel();
				}
				// cancelled is never reset, so any LOAD or EXPAND this instance still handles ends
				// as cancelled.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default 24*60*60*1000 = 86,400,000 ms; createLoadIntent passes 0 to accept any
				// age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);  // Default: 1 Day
				// A missing or empty name fails at once with ERROR_LOADING and no loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist pl = loadPlaylist(filename, maxAge);
					// Any cancel flag set meanwhile discards even a loaded playlist; an expander
					// left from an earlier EXPAND in this instance also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Broadcast the Playlist loaded if there is one
						if (pl != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on success, before its ID is
							// read.
							playlist = pl;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);                            
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							// Broadcast that no playlist could be loaded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING if the load was interrupted.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already set by LOAD or setCurrentPlaylist.
				if (playlist == null) {
					// No playlist to expand, broadcast an error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Keep the playlist ID for the error broadcasts
					final String playlistID = playlist.id;

					// Playlist expansion params: resource IDs of the string arrays of file names, titles, description and track types of the
					// AudioItems
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// A missing extra gives resource ID 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Expansion: Save file name or empty for no saving
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME); // Name of the Playlist save file
					// After expanding, save the playlist if the SAVE flag is set and the filename isn't blank
					boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// With the flag set, a null filename still makes saveAfterExpanding true;
					// savePlaylist then reports ERROR_SAVING.
					Playlist newPlaylist;

					// The playlist being expanded
					Playlist expandingPlaylist = playlist;
					// A CANCEL received before this point skips building entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist != null? expandingPlaylist.id : null);
						return;
					} else if (expandingPlaylist != null) {
						// Create a playlist builder from the loaded Playlist and populate it from the resources (string arrays: file names,
						// titles, descriptions and track types)
						final Resources res = getResources();
						if (res != null) {
							// The builder is kept in a field so that it can be cancelled by onDestroy or a CANCEL command
							expander = new Playlist.PlaylistBuilder(expandingPlaylist.id, expandingPlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResID);
								final String[] titles = res.getStringArray(titlesResID);
								final String[] descriptions = res.getStringArray(descriptionsResID);
								final String[] trackTypes = res.getStringArray(trackTypesResID);
								// Copy the fields of the loaded Playlist into the builder
								expander.creator = expandingPlaylist.creator;
								expander.info = expandingPlaylist.info;
								expander.annotation = expandingPlaylist.annotation;
								expander.image = expandingPlaylist.image;

								// Expand the playlist by populating it from the resources
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
								.build();
							} else {
								newPlaylist = null;
							}
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;
					}
					// The builder's own flag, set by onDestroy or a CANCEL while addItems or build
					// ran.
					if (expander != null && expander.isCancelled()) {
						// If the task was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandingPlaylist);
						// Broadcast the result of the expansion
						if (newPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the broadcast intent is passed on, so receivers calling
							// getCurrentPlaylist get the expanded list.
							playlist = newPlaylist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the final status becomes
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save file name or empty for no saving
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME); // Name of the Playlist save file
				// Saves whatever static playlist is current; a null playlist gives ERROR_SAVING.
				savePlaylist(Audio528524_PlaylistManager.playlist, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// The onStartCommand has already set the 'cancelled' flag
			}
		}
	}
	
	private void savePlaylist(final Playlist pl, final String filename) {
		// Null playlist or null/empty filename fails without creating a loader.
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any previous loader; onDestroy leaves it running because status is SAVING.
			loader = new Playlist.PlaylistFile(pl);
			if (loader == null) {
				return;
			}
			try {
				// SAVED is set only after save returns; only IOException is caught.
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast that the playlist was saved
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);						
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Loads a playlist from a saved playlist file.
	 * @param filename the name of the playlist file
	 * @param maxAge the maximum age (in milliseconds) of the file, or 0 for any age
	 * @return the loaded playlist, or <code>null</code> if the file is stale, missing, unreadable or the loading was interrupted
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist pl = null;

		// Create the loader
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Time is taken before loading, so a slow load does not add to the file's age.
				final long now = System.currentTimeMillis();
				// Load the playlist from the file (if exists)
				loader.load(this, filename);
				// Check if loading was cancelled or interrupted
				boolean interrupted = loader.isCancelled() || loader.hasFailed();
				// If interrupted, status stays LOADING and null is returned.
				if (!interrupted) {
					// E.g. a file stamped 90,000,000 ms before now has age 90,000,000.
					final long age = now - loader.timestamp;
					// maxAge 0 accepts any age; with maxAge > 0 a future timestamp (negative age)
					// also counts as stale. E.g. maxAge 86,400,000 and age 90,000,000 gives STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch (FileNotFoundException fnfEx) {
				// Caught before IOException since it is a subclass; a missing file is NOT_FOUND
				// and prints no stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}	

	/**
	 * Sets and saves in preferences the playlist manager status
	 * @param status the new status
	 */
	private void setStatus(final PlaylistStatus status) {
		// commit() writes synchronously, so getStatus called after this returns reads the new
		// value.
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Retrieves the playlist manager status from the preferences.
	 * @param contextWrapper the context of the preferences
	 * @return the status if saved, {@link PlaylistStatus#UNKNOWN} otherwise
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			// The PlaylistManager status (if saved)
			if (sharedPreferences.contains(KEY_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name matches no constant.
				status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Returns true if the saved status is expanding.
	 *
	 * @param contextWrapper the context of the preferences
	 * @return true if it's expanding
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the saved status is loading or expanding.
	 * <p>
	 * @param contextWrapper the context of the preferences
	 * @return true if it's for loading or expanding
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	/**
	 * Returns true if the saved status is saving or expanding.
	 * <p>
	 * @param contextWrapper the context of the preferences
	 * @return true if it's for saving or expanding
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an Intent to load the saved playlist file
	 * @param context the parent context of the intent
	 * @param filename the name of the playlist file
	 * @return the Intent loading the playlist file of any age
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// Explicit intent to this service with the LOAD action and no data URI.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio528524_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero: load the saved playlist whatever its age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Broadcasts an error with the current status and the optional filename or playlist ID
	 * 
	 * @param filename    for a loading or saving error
	 * @param playlistID  the ID of the playlist, if any
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent intent = new Intent();

		// The broadcast always carries the current status name; filename and playlist ID are added
		// only when non-null.
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status code for the error
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		// Send the broadcast
		broadcastManager.sendBroadcast(intent);
	}
}
