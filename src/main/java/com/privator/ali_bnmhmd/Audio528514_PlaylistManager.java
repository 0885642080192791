/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. Each step sets a status that is also written to
 * shared preferences, so other components can query it through the static getters without binding
 * to the service. A successful load or expand stores its result in the static lastPlaylist, which
 * later expand and save requests read as their input, so those two depend on an earlier load.
 * Cancel requests are caught in onStartCommand on the main thread, which sets a flag and aborts
 * the current loader or expander while a worker request may still be running.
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
public class Audio528514_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name below is built from this prefix, so changing it renames all
	 * of them together.
	 */
	public static String getActionPrefix() {
		return "com.privator.ali_bnmhmd.Audio528514.PlaylistManager.";
	}
	/**
	 * Incoming request actions; ACTION_CANCEL is acted on in onStartCommand rather than on the
	 * worker thread.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Outgoing broadcast actions, sent through LocalBroadcastManager so only receivers in this
	 * process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Extras use a different prefix from the actions; the three package-visible keys are shared
	 * with other classes in the package.
	 */
	private static final String extrasBase = "com.privator.ali_bnmhmd.PlaylistManager.";
	
	static final String EXTRA_FILENAME = extrasBase + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = extrasBase + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = extrasBase + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = extrasBase + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = extrasBase + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extrasBase + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extrasBase + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = extrasBase + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extrasBase + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * One day in milliseconds (24 * 60 * 60 * 1000), the staleness limit used when a load intent
	 * carries no max-age extra.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
	
	/**
	 * Fields that are written on the main thread (onStartCommand, onDestroy) and read on the
	 * worker thread are volatile, so each thread sees the other's latest write.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives a single service instance and passes a playlist from one request to
	 * the next within the process.
	 */
	private static Playlist lastPlaylist;
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	public Audio528514_PlaylistManager() {
		super("Audio528514_PlaylistManager");
	}
	
	public void onCreate() {
		super.onCreate();
		
		// Get a reference to the LocalBroadcastManager
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Aborts a running load, but leaves a save in progress to finish; a pending or running
	 * expansion is always cancelled.
	 */
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while the
	 * worker thread is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If we are cancelling, we just set the cancelled flag and cancel the PlaylistFile loader or PlaylistBuilder class (expander)
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) loader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
				if (expander != null) expander.cancel();
				
				stopSelf();
			}
		}
		
		// The cancel intent is still queued here, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Called on the worker thread with one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If max age intent extra missing then use the default max age
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Reads the volatile flag once; cancellation from the flag, the loader or the
					// expander reports CANCELLED_LOADING instead of a result.
					boolean _cancelled = cancelled;
					if (!_cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Broadcast playlist loaded
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								lastPlaylist = playlist;// Store playlist
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// Not fresh. Stale or missing or at least unable to find playlist.
							
							// Broadcast that playlist not loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The status will tell you why the playlist couldn't be loaded
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				Resources r = null;
				Playlist oldPlaylist = lastPlaylist;
				if (oldPlaylist != null) {
					final String playlistId = oldPlaylist.id;
					// A missing resource id extra defaults to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still reads the extra; savePlaylist then rejects the null
					// name and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					boolean _cancelled = cancelled;
					if (_cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null && (r = getResources()) != null) {
						// The builder takes the old id and title, copies the old metadata, then
						// adds tracks from four parallel string-array resources.
						expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
		
						if (expander != null) {
							String[] playlistFiles = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							
							expander.creator = oldPlaylist.creator;
							expander.info = oldPlaylist.info;
							expander.annotation = oldPlaylist.annotation;
							expander.image = oldPlaylist.image;
							playlist = expander.addTracks(playlistFiles, titles, descriptions, trackTypes).build();
						}
					}
					
					// A cancelled expander takes precedence, so a playlist built before the cancel
					// is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The listener gets the old playlist, before lastPlaylist is replaced
							// with the expanded one.
							AudioService.onPlaylistExpanded(oldPlaylist);
							
							// Broadcast playlist expanded
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								lastPlaylist = playlist;// Store playlist
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
								broadcaster.sendBroadcast(broadcastIntent);
							}
							
							if (saveAfterExpanding) {
								// Saving moves the status on from EXPANDED to SAVING and then
								// SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the last load or expand stored; with nothing stored, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(lastPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing more to do. Taken care of in onStartCommand(...)
			}
		}
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed; the status
	 * set here records which, except that cancel or failure leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistFile();
		
		Playlist result = null;
			
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// If not stale, use it
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMs = (now - loader.timestamp);
			
					// A max age of 0 or less turns the check off; a timestamp in the future
					// (negative age) counts as stale. Example: max age 86,400,000 and a file
					// stamped 90,000,000 ms before now gives stale.
					final boolean playlistStale = maxAgeMillisecs > 0 ? (ageMs < 0 || ageMs > maxAgeMillisecs) : false;
					
					if (!playlistStale) {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Prepare for exporting
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			
			// Save playlist
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast playlist saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				broadcaster.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so getStatus called from another component right after sees the
	 * new value; the preference file name must match the one in getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sharedPrefs = getSharedPreferences("com.example.audio.Audio528514.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored; valueOf throws IllegalArgumentException if
	 * the stored name is not a current enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = context.getSharedPreferences("com.example.audio.Audio528514.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Counts expanding as loading too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so any file that reads successfully is loaded
	 * whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio528514_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Reads the status at send time, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}
}
