package com.privator.ali_bnmhmd;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset in the background and hands them to a {@link MetadataCallback}.
 * The descriptor is closed when done.
 */
public class AssetInfoTask extends TagTask<AssetFileDescriptor> {

	public AssetInfoTask(MetadataCallback callback) {
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws IOException {
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} finally {
			afd.close();
		}
	}
}
