/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Loading reads a PlaylistFile and turns it into a Playlist unless the file is too old.
 * Expanding copies the current playlist into a PlaylistBuilder and adds tracks from string-array
 * resources, and saving writes a Playlist through a PlaylistFile. The static currentPlaylist is
 * shared state: a successful load or expansion replaces it, and expand and save read it. Every
 * status change is also written to SharedPreferences so the static readers can check progress,
 * while cancel requests are caught in onStartCommand on the main thread so they reach work already
 * running.
 */
package com.privator.ali_bnmhmd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.privator.ali_bnmhmd.Playlist.PlaylistBuilder;
import com.privator.ali_bnmhmd.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio528526_PlaylistManager
	extends IntentService
{
	/**
	 * Playlist from the latest successful load or expansion; being static, it outlives this
	 * service instance and is the input for ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus	status;
	/**
	 * Set by a cancel request on the main thread; the worker checks it after loading and before
	 * expanding.
	 */
	private volatile boolean		cancelled;
	/**
	 * PlaylistFile of the running load or save, kept in a field so onStartCommand and onDestroy
	 * can set its cancelMode to ABORT while it works.
	 */
	private volatile PlaylistFile	storage;
	/**
	 * Builder of the running expansion, kept so a cancel request or onDestroy can call cancel on
	 * it.
	 */
	private volatile PlaylistBuilder builder;
	private LocalBroadcastManager		broadcaster;
	
	
	public Audio528526_PlaylistManager()
	{
		super("Audio528526_PlaylistManager");
		// Stays UNKNOWN until the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}
	
	
	/**
	 * Lets other classes in the package replace the playlist that expand and save operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();		
		// Every broadcast sent from onHandleIntent, savePlaylist and broadcastError goes through
		// this manager.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy()
	{
		// A storage load or save still in progress is aborted when the service is destroyed,
		// except while status is SAVING, in which case this method does not set ABORT.
		if (status != PlaylistStatus.SAVING && (storage != null && (storage.isLoading() || storage.isSaving())))
			storage.cancelMode = PlaylistFile.CancelMode.ABORT;
		
		// An expansion that is pending or running is cancelled on destroy.
		if (builder != null && (builder.isPending() || builder.isRunning()))
			builder.cancel();
		
		super.onDestroy();
	}
	
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel can reach work
		// onHandleIntent is still doing; the cancel intent is still passed on, and onHandleIntent
		// ignores it.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// The flag is for checks the worker makes later; storage and builder are also told
				// directly because they may be mid-operation.
				cancelled = true;
				
				if (storage != null)
					storage.cancelMode = PlaylistFile.CancelMode.ABORT;
				
				if (builder != null)
					builder.cancel();
				
				// Stopping the service leads to onDestroy, which runs its own abort checks.
				stopSelf();
			}
		}
		
		return (super.onStartCommand(intent, flags, startId));
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null or empty filename fails at once with ERROR_LOADING; the error broadcast
				// then has no filename extra when it is null.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation takes precedence over the result: a playlist that did load is not
				// stored and the outcome is reported as CANCELLED_LOADING.
				if (cancelled || (storage != null && storage.isCancelled() || builder != null && builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A null result covers stale, missing and unreadable files; EXTRA_STATUS carries
				// the status loadPlaylist left, such as STALE or NOT_FOUND.
				if (playlist == null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				}
				
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting so a receiver can fetch the new playlist through
					// getCurrentPlaylist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
                }
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Local snapshot of the shared playlist; the rest of this branch works from it
				// even if currentPlaylist is replaced meanwhile.
				Playlist	originalPlaylist = currentPlaylist;
				Playlist	expandedPlaylist = null;
				if (originalPlaylist != null)
				{
					final String originalPlaylistId = originalPlaylist.id;
					final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the boolean extra and a non-empty filename; a
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							builder = new PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
							if (builder != null)
							{
								// The four arrays are read from resource ids supplied in the
								// intent and passed to addTracks in file, title, description,
								// track type order.
								String[] files = res.getStringArray(fileResId);
								String[] titles = res.getStringArray(titleResId);
								String[] descrs = res.getStringArray(descrResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The builder starts from the original playlist's folder, info and
								// entries, so the expanded playlist is built on top of them.
								builder.folder = originalPlaylist.folder;
								builder.info = originalPlaylist.info;
								builder.entries = originalPlaylist.entries;
								expandedPlaylist = builder
									.addTracks(files, titles, descrs, trackTypes)
									.build();
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}
						
					// A builder cancelled during the build is reported as CANCELLED_EXPANDING even
					// if build returned a playlist.
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
					
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told with the original playlist, before currentPlaylist
						// is replaced by the expanded one.
						AudioService.onPlaylistExpanded(originalPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist; 
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
		                }

						// Saving runs inline on this worker thread, so its broadcast comes after
						// PLAYLIST_EXPANDED and before the next queued intent is handled.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
                }
				else
				{
					// No current playlist to expand, so the error broadcast carries neither
					// filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again and turns a null playlist or a missing filename
				// into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}			
		}
	}
	
	
	/**
	 * Returns a Playlist only when the file loaded without cancellation or failure and is fresh
	 * enough. Otherwise it returns null with status set to STALE, NOT_FOUND or ERROR_LOADING, or
	 * left at LOADING when storage reports cancellation or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist	playlist = null;
		storage = new PlaylistFile();
		if (storage != null)
		{
			try
			{
				// Taking the time before the load keeps a slow read from adding to the measured
				// file age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed())
				{
					long fileAgeMillisecs = now - storage.timestamp;
					// A max age of 0 or less turns the check off (createLoadIntent passes 0).
					// Example: with max age 86400000 a file 90000000 ms old is stale, and a
					// timestamp in the future gives a negative age that is also treated as stale.
					if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return (playlist);
	}
	
	
	/**
	 * Writes playlist through a fresh PlaylistFile and broadcasts PLAYLIST_SAVED on success; a
	 * null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING plus an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Assigning the field lets a cancel request reach this save through cancelMode.
			storage = new PlaylistFile(playlist);
			if (storage == null)
				return;
		
			try
			{
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);

				saved = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (saved)
		{
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Keeps the in-memory status and the STATUS preference in step; commit writes synchronously,
	 * so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null)
	    	{
	    		editor.putString("STATUS", newStatus.name());
	    		editor.commit();
	    	}
		}
	}
	
	
	/**
	 * Reads the persisted status, or UNKNOWN when none was stored; unlike the status field, this
	 * value persists after the service is destroyed.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return (result);
	}
	
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so any file that reads successfully
	 * is used.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(Audio528526_PlaylistManager.ACTION_LOAD, null, context, Audio528526_PlaylistManager.class);
		intent.putExtra(Audio528526_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio528526_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return (intent);
	}

		
	/**
	 * Sends ACTION_ERROR with the name of the status each caller sets just before; filename and
	 * playlist id are added only when non-null, so receivers must expect either to be absent.
	 */
	private void broadcastError(String filename, String originalPlaylistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (originalPlaylistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	
	public static String getActionPrefix()
	{
		return (ACTION_PREFIX);
	}
	
	/**
	 * Name of the SharedPreferences file that holds the status.
	 */
	private static final String PREFS_NAME =
			"com.example.audioplayer.Audio528526.PlaylistManager";
	/**
	 * Shared prefix of every action string, also returned by getActionPrefix.
	 */
	private static final String ACTION_PREFIX =
			"com.example.audioplayer.Audio528526.PlaylistManager.";
	public static final String ACTION_LOAD =
			ACTION_PREFIX + "action" + "." + "LOAD";
	public static final String ACTION_EXPAND =
			ACTION_PREFIX + "action" + "." + "EXPAND";
	public static final String ACTION_SAVE =
			ACTION_PREFIX + "action" + "." + "SAVE";
	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "action" + "." + "CANCEL";
	public static final String ACTION_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast" + "." + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast" + "." + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast" + "." + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast" + "." + "PLAYLIST_SAVED";
	public static final String ACTION_ERROR =
			ACTION_PREFIX + "broadcast" + "." + "ERROR";
	
	
	public static final String EXTRA_FILENAME =
			"com.example.audioplayer.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			"com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			"com.example.audioplayer.PlaylistManager.extra.STATUS";
 	public static final String EXTRA_PLAYLIST_ID =
			"com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";
 
}
