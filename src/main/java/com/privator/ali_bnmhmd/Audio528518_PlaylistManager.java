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
public class Audio528518_PlaylistManager extends IntentService {
	public Audio528518_PlaylistManager() {
		super("Audio528518_PlaylistManager");
	}
	
	
	
	// ===========================================================
	// Broadcasting and Messaging
	// ===========================================================
	
	private LocalBroadcastManager mBroadcaster;
	
	/**
	 * Every broadcast action is this prefix plus "broadcast." and a name, so receivers must build
	 * their filters the same way. Extra keys use a different prefix, without "Audio528518".
	 */
	public static String getActionPrefix() {
		return "com.privator.ali_bnmhmd.Audio528518.PlaylistManager.";
	}
	
	/**
	 * Reports a failure of any operation. The STATUS extra tells receivers which step failed, and
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		// An intent carrying a category matches only filters that list it, so receivers must add
		// CATEGORY_DEFAULT to their IntentFilter.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		mBroadcaster.sendBroadcast(intent);
	}
	
	
	
	// ===========================================================
	// Lifecycle
	// ===========================================================
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override 
	public void onDestroy() {
		// While the status is SAVING the store is not cancelled. Only a read or an in-progress
		// expansion is stopped.
		if ( status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
			store.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	/**
	 * Runs on the main thread, so CANCEL takes effect while onHandleIntent is still busy instead
	 * of waiting its turn in the queue. The intent is still passed to super, and onHandleIntent
	 * ignores it there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;
				if (store != null) {
					store.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	
	// ===========================================================
	// Intents 
	// ===========================================================
	private static final String ACTION_LOAD		= "com.privator.ali_bnmhmd.Audio528518.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE		= "com.privator.ali_bnmhmd.Audio528518.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND	= "com.privator.ali_bnmhmd.Audio528518.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL	= "com.privator.ali_bnmhmd.Audio528518.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.privator.ali_bnmhmd.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.privator.ali_bnmhmd.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privator.ali_bnmhmd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.privator.ali_bnmhmd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.privator.ali_bnmhmd.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privator.ali_bnmhmd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
	
	// ===========================================================
	// Playlists
	// ===========================================================
	
	private static final int REFRESH_DELAY_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
	/**
	 * Static so the playlist outlives this service, which stops once its queue is empty. Setting
	 * it never persists or broadcasts anything.
	 */
	private static Playlist currentPlaylist = null;
	static void setCurrentPlaylist(Playlist newPlaylist) {
		// NOTE: Does not persist or broadcast the change.
		currentPlaylist = newPlaylist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read and change them on the main thread.
     */
    private volatile Playlist.PlaylistFile store;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean mCancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename 	= intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a 24-hour limit. Zero or less accepts a file of any age.
				long maxAgeMillis		= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, REFRESH_DELAY_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the read so that a cancel arriving mid-read wins over any
					// result.
					if (mCancelled || (store != null && store.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if  (loadedPlaylist == null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.STATUS", status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						mBroadcaster.sendBroadcast(resultIntent);
						return;
					} else {
						if (loadedPlaylist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(loadedPlaylist);
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							resultIntent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							mBroadcaster.sendBroadcast(resultIntent);
						}
						return;
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				boolean saveAfterExpanding = false;
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the shared playlist, so the work below uses one value even if the
				// field is replaced meanwhile.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = (basePlaylist!=null) ? basePlaylist.id : null;
				// The default 0 is not a valid resource id, so getStringArray throws unless the
				// caller supplies all four ids.
				final int filesResId		= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId		= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId	= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename		= intent.getStringExtra(EXTRA_FILENAME);

				// A null filename still reads the flag; savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding	= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				if (mCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
				} else if (basePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
						if (expander != null) {
							String[] files			= res.getStringArray(filesResId);
							String[] titles			= res.getStringArray(titlesResId);
							String[] descriptions	= res.getStringArray(descriptionsResId);
							String[] trackTypes		= res.getStringArray(trackTypesResId);
							expander.creator 		= basePlaylist.creator;
							expander.info			= basePlaylist.info;
							expander.annotation	= basePlaylist.annotation;
							expander.image 			= basePlaylist.image;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The builder may have been cancelled from the main thread while build ran.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(basePlaylist);
					if (expandedPlaylist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						resultIntent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						mBroadcaster.sendBroadcast(resultIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null one ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// NOTE: Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the stored playlist only when it is fresh enough. Otherwise it returns null and
	 * leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		store = new Playlist.PlaylistFile();
		if (store == null) {
			return null;
		}
		Playlist localPlaylist = null;
		try {
			// The time is taken before the read, so the age is measured from the start of the
			// request.
			long ts = System.currentTimeMillis();
			store.load(this, filename);
			if (store.isCancelled() || store.hasFailed()) {
				// cancelled or failed
				return null;
			}
			// Example: with the default limit of 86,400,000 ms, a file modified 25 hours earlier
			// gives age 90,000,000 and is STALE. A timestamp in the future gives a negative
			// age, which is also STALE unless the limit is zero or less.
			long age = ts - store.timestamp;
			if (maxAgeMillis <= 0 || ((age>=0) && (age <= maxAgeMillis)) ) {
				localPlaylist = store.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(localPlaylist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return localPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistFile(playlist);
		if (store == null) {
			return;
		}
		try {
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent resultIntent = new Intent();
			resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			resultIntent.putExtra(EXTRA_FILENAME, filename);
			mBroadcaster.sendBroadcast(resultIntent);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status is written with commit, which is synchronous, so getStatus from other components
	 * sees it at once. It is stored by enum name, so renaming a constant makes valueOf throw on a
	 * value saved earlier.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// NOTE: Does not broadcast the change.
		status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences("com.privator.ali_bnmhmd.Audio528518.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has ever been stored.
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.privator.ali_bnmhmd.Audio528518.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			returnStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return returnStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}
	

	
	// ===========================================================
	// Intent factories
	// ===========================================================
	
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check, so any saved file loads.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio528518_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
}
