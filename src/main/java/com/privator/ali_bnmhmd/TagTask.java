package com.privator.ali_bnmhmd;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's tags in the background and hands them to a {@link MetadataCallback} on the main
 * thread; null when the track cannot be read.
 */
abstract class TagTask<Source> extends MetadataTask<Source, TrackInfo> {

	private final MetadataCallback callback;

	TagTask(MetadataCallback callback) {
		this.callback = callback;
	}

	/** Points the retriever at the track. */
	abstract void setDataSource(MediaMetadataRetriever retriever, Source source) throws IOException;

	@SafeVarargs
	@Override
	protected final TrackInfo doInBackground(Source... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setDataSource(retriever, params[0]);
			return new TrackInfo(retriever);
		} catch (IOException | RuntimeException e) {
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
