package com.privator.ali_bnmhmd;

/**
 * Receives the tags an {@link AssetInfoTask} or {@link IcecastInfoTask} has read, on the main thread.
 */
public interface MetadataCallback {

	/**
	 * @param data the tags, or null when the track could not be read.
	 */
	void onTrackInfo(TrackInfo data);
}
