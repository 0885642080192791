/*
 * Listener for one AudioItem that shows its track info once metadata arrives, and keeps the
 * returned HTML for error codes -3 or -1.
 */
package com.privator.ali_bnmhmd;

final class Audio528515$16 implements MetadataDownloader.DownloadListener {

	final Audio528515 outer;
	final AudioItem item;
	
	Audio528515$16(Audio528515 a, AudioItem i) {
		outer = a;
		item = i;
	}
	
	@Override
	public final void onMetadataReady(StreamMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onDownloadError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			outer.lastHtml = html;
		}
	}
}
