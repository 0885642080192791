/*
 * Listener tied to one owner and one item: a successful download passes the item and its stream
 * metadata to the owner, and a failure may only record the html.
 */
package com.privator.ali_bnmhmd;

final class Audio528525$16 implements StreamInfoTask.DownloadListener {
	final Audio528525 owner;
	final AudioItem item;
	
	Audio528525$16(Audio528525 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(final StreamMetadata streamMetadata) {
		Audio528525.access$2900(owner, item, streamMetadata);
	}
	
	@Override
	public final void onFailed(String html, int errNo) {
		// Other error codes leave lastBadHtml unchanged.
		if (errNo == -3 || errNo == -1) {
			owner.lastBadHtml = html;
		}
	}
}
