package com.privator.ali_bnmhmd;

/**
 * One track's entry in an {@link AudioCacheMap}: whether its file is downloaded, where the file is
 * and what state the track is in for the cache and the player.
 */
public class CacheItem {

	/**
	 * The states of a cached track: the download states set by {@link AudioCacheService} and the
	 * play states set by the screens.
	 */
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	/**
	 * True once the file at {@link #path} holds the whole track.
	 */
	public boolean downloaded;
	public CacheState status = CacheState.NONE;
	/**
	 * Absolute path of the local file, or "" when none was chosen yet.
	 */
	public String path = "";
	/**
	 * The saved playback position.
	 */
	public int progress;

	/**
	 * A fresh entry that is in no map, for callers that must not get null.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
