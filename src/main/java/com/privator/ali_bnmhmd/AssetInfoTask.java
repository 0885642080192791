package com.privator.ali_bnmhmd;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset in the background and hands them to a {@link MetadataCallback}.
 * The descriptor is closed when done.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

	private final MetadataCallback callback;

	public AssetInfoTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// Not a media file the retriever can read.
			return null;
		} finally {
			try {
				retriever.release();
				afd.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo result) {
		callback.onTrackInfo(result);
	}
}
