/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread. A
 * cancel request is caught in onStartCommand on the main thread, so it can reach work that is
 * already running. Each step records a PlaylistStatus in a volatile field and in
 * SharedPreferences, so the static getStatus helpers can report progress to other components. The
 * playlist is kept in a static field: LOAD and EXPAND replace it, EXPAND and SAVE read it. Results
 * go out as local broadcasts, with failures sent as an ERROR broadcast carrying the status name.
 */
package com.privator.ali_bnmhmd;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio528512_PlaylistManager extends IntentService {
	
	// Static variables and methods.
	private static Playlist currentPlaylist;
	
	/**
	 * Actions and the ERROR broadcast are built by appending to this prefix, while the other
	 * broadcast actions repeat it literally, so changing it means changing those strings too.
	 */
	public static String getActionPrefix() {
		return "com.privator.ali_bnmhmd.Audio528512.PlaylistManager.";
	}
	
	/**
	 * Static, so the playlist outlives a single service instance; LOAD and EXPAND set it before
	 * broadcasting.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio528512_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio528512_PlaylistManager.currentPlaylist;
	}
	
	
	// Member variables.
	private volatile boolean cancelRequested;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reassigned by each load and save; volatile so onStartCommand and onDestroy, running on the
	 * main thread, see the operation the worker is currently running.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	
	// Constructor.
	public Audio528512_PlaylistManager() {
		super("Audio528512_PlaylistManager");
	}
	
	
	// Override methods.
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While the status is SAVING, the file operation's cancel mode is left alone; otherwise a
	 * loading or saving operation gets the ABORT cancel mode.
	 */
	@Override
	public void onDestroy() {
		// Stop a running playlist file operation, unless a save is in progress.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
		}
		
		// Cancel a running playlist expansion.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, which is the only point where a cancel
	 * can reach an operation already inside onHandleIntent; the CANCEL intent is still passed to
	 * super and later reaches onHandleIntent as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) return super.onStartCommand(intent, flags, startId);
		
		// Cancel the currently running operation.
		String cancel = Audio528512_PlaylistManager.getActionPrefix() + "action.CANCEL";
		if (cancel.equals(intent.getAction())) {
			// Stays true for the rest of this instance's life, so LOAD and EXPAND requests handled
			// later by it report as cancelled.
			cancelRequested = true;
			
			// Stop the playlist file operation, if any.
			if (playlistLoader != null) {
				playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
			}
			
			// Stop the playlist expansion, if any.
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		Resources resources;
		String fileName, cancel, action = intent.getAction();
		
		String load = Audio528512_PlaylistManager.getActionPrefix() + "action.LOAD";
		String expand = Audio528512_PlaylistManager.getActionPrefix() + "action.EXPAND";
		String save = Audio528512_PlaylistManager.getActionPrefix() + "action.SAVE";
		
		if (load.equals(action)){
			// Load a playlist.
			this.setStatus(PlaylistStatus.LOADING);
			fileName = intent.getStringExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME");
			// Without the extra the age limit is one day; createLoadIntent passes 0, which
			// loadPlaylist treats as no limit.
			long maxAgeMillis = intent.getLongExtra(
					"com.privator.ali_bnmhmd.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
			
			if (fileName == null || "".equals(fileName)){
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
			
			// Checked after the load returns because a cancel arrives from the main thread while
			// loadPlaylist runs; any one of the three flags counts.
			if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())){
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			// If playlist failed to load, broadcast that it was not loaded.
			if (playlist == null){
				final Intent localIntent = new Intent();
				localIntent.setAction("com.privator.ali_bnmhmd.Audio528512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				localIntent.addCategory("android.intent.category.DEFAULT");
				localIntent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.STATUS", this.status.name());
				localIntent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", fileName);
				broadcaster.sendBroadcast(localIntent);
				return;
			}
			
			// Broadcast that playlist was loaded.
			if (playlist != null){
				final Intent localIntent = new Intent();
				localIntent.setAction("com.privator.ali_bnmhmd.Audio528512.PlaylistManager.broadcast.PLAYLIST_LOADED");
				localIntent.addCategory("android.intent.category.DEFAULT");
				// The shared playlist is set before sending, so receivers that call
				// getCurrentPlaylist get the new one.
				Audio528512_PlaylistManager.setCurrentPlaylist(playlist);
				localIntent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", fileName);
				localIntent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id);
				broadcaster.sendBroadcast(localIntent);
			}
		} else if (expand.equals(action)) {
			// Expand the currently active playlist with the tracks from the given resource arrays.
			this.setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a playlist left by an earlier LOAD or EXPAND.
			Playlist playlist = Audio528512_PlaylistManager.getCurrentPlaylist();
			if (playlist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expandedPlaylist = null;
			String playlistId = playlist.id;
			// All four resource ids default to 0 when absent; getStringArray needs real array ids,
			// so callers must supply all four.
			int filesResId = intent.getIntExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(
					"com.privator.ali_bnmhmd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(
					"com.privator.ali_bnmhmd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			fileName = intent.getStringExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME");
			// "".equals(null) is false, so a missing file name with the flag set still yields
			// true; savePlaylist then rejects the null name and reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(fileName)
					&& intent.getBooleanExtra(
							"com.privator.ali_bnmhmd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			if (cancelRequested){
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if ((resources = this.getResources()) != null) {
				// The new builder takes the current playlist's id and title, and the metadata
				// below is copied over before the tracks are added.
				this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
				if (this.playlistExpander != null){
					String[] fileArray = resources.getStringArray(filesResId);
					String[] titleArray = resources.getStringArray(titlesResId);
					String[] descriptionArray = resources.getStringArray(descriptionsResId);
					String[] trackTypeArray = resources.getStringArray(trackTypesResId);
					this.playlistExpander.creator = playlist.creator;
					this.playlistExpander.info = playlist.info;
					this.playlistExpander.annotation = playlist.annotation;
					this.playlistExpander.image = playlist.image;
					expandedPlaylist = this.playlistExpander
							.addTracks(fileArray, titleArray, descriptionArray,
								trackTypeArray).build();
				}
			}
			
			// The builder may have been cancelled from onStartCommand or onDestroy while addTracks
			// or build ran.
			if (this.playlistExpander != null && this.playlistExpander.isCancelled()){
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// If playlist was successfully expanded, broadcast the new playlist.
			if (expandedPlaylist != null){
				this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				// Broadcast that playlist was expanded.
				if (expandedPlaylist != null){
					final Intent localIntent = new Intent();
					localIntent.setAction("com.privator.ali_bnmhmd.Audio528512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					localIntent.addCategory("android.intent.category.DEFAULT");
					// Set before sending so receivers read the expanded playlist from
					// getCurrentPlaylist.
					Audio528512_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
					localIntent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);
					broadcaster.sendBroadcast(localIntent);
				}
				// Save the expanded playlist if requested.
				if (saveAfterExpanding){
					// The save happens after the expanded broadcast, so a save failure reports
					// ERROR_SAVING while the expansion itself has already been announced.
					savePlaylist(expandedPlaylist, fileName);
				}
			}
			// If playlist failed to expand, broadcast error.
			else{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (save.equals(action)) {
			// Save the currently active playlist.
			this.setStatus(PlaylistStatus.SAVING);
			fileName = intent.getStringExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME");
			// A null current playlist or file name is handled inside savePlaylist by reporting
			// ERROR_SAVING.
			this.savePlaylist(Audio528512_PlaylistManager.getCurrentPlaylist(), fileName);
		} else {
			cancel = Audio528512_PlaylistManager.getActionPrefix() + "action.CANCEL";
			if (cancel.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	
	// User-defined methods.
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null){
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// Accepts a file whose age is between 0 and the limit; with the one-day
					// default (86,400,000 ms) a file written 2 hours earlier (7,200,000 ms) is
					// FRESH and one written 30 hours earlier is STALE; a timestamp in the future
					// gives a negative age and is STALE too.
					if (maxAgeMillis <= 0
							|| (age >= 0 && age <= maxAgeMillis)) {
						// No maximum age requested, or the file is recent enough.
						playlist = playlistLoader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// The playlist file is older than the allowed maximum age.
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException must be caught before IOException, its superclass, or this
				// handler would be unreachable and the class would not compile.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName){
		boolean saved = false;
		// Try to save the playlist if all necessary data exists.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader lets onStartCommand and onDestroy reach this save.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null) return;
			try{
				playlistLoader.save(this, fileName);
				saved = true;
				this.setStatus(PlaylistStatus.SAVED);
				final Intent localIntent = new Intent();
				localIntent.setAction("com.privator.ali_bnmhmd.Audio528512.PlaylistManager.broadcast.PLAYLIST_SAVED");
				localIntent.addCategory("android.intent.category.DEFAULT");
				localIntent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", fileName);
				broadcaster.sendBroadcast(localIntent);
			}catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// Any path that did not reach saved = true ends here, whether the playlist or name was
		// missing or save threw an IOException.
		if (!saved){
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so the new status is stored before the worker moves on
		// and another component can read it.
		SharedPreferences prefs = getSharedPreferences("com.example.audioapp.Audio528512.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor != null) {
			prefsEditor.putString("STATUS", status.name());
			prefsEditor.commit();
		}
	}
	
	/**
	 * File name and playlist id are added only when non-null, so receivers must check for their
	 * absence.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(Audio528512_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.STATUS",
				status.name());
		if (fileName != null){
			localIntent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null){
			localIntent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}
	
	
	// Public methods.
	static PlaylistStatus getStatus(ContextWrapper context) {
		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
		// name. Nothing here resets the stored value when the service stops, so it reports the
		// last status written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.example.audioapp.Audio528512.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Each of these helpers reads the stored status afresh on every call, so any component with a
	 * ContextWrapper can use them without reaching the service itself.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getActionPrefix()
				+ "action.LOAD", null, context,
				Audio528512_PlaylistManager.class);
		intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.FILENAME", fileName);
		// A long 0 turns off the age check in loadPlaylist, so the file is loaded whatever its
		// timestamp.
		intent.putExtra("com.privator.ali_bnmhmd.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}
}
