package com.privator.ali_bnmhmd;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file that is not a live stream in the background and hands them to a
 * {@link MetadataCallback}.
 */
public class IcecastInfoTask extends TagTask<String> {

	public IcecastInfoTask(MetadataCallback callback) {
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String uri) {
		retriever.setDataSource(uri, new HashMap<String, String>());
	}
}
