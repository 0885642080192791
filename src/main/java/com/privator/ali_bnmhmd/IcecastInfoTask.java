package com.privator.ali_bnmhmd;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file that is not a live stream in the background and hands them to a
 * {@link MetadataCallback}.
 */
public class IcecastInfoTask extends MetadataTask<String, TrackInfo> {

	private final MetadataCallback callback;

	public IcecastInfoTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// Unreachable, or not a media file the retriever can read.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo result) {
		callback.onTrackInfo(result);
	}
}
