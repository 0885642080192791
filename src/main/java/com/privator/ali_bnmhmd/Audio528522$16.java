/*
 * Receives the result of a StreamInfoTask for one item: loaded metadata is handed to
 * parent.updateTrackInfo for that item, and on error the returned HTML is kept in
 * parent.lastBadHtml.
 */
package com.privator.ali_bnmhmd;

final class Audio528522$16 implements StreamInfoTask.DownloadListener {
    Audio528522$16(final Audio528522 parent, final AudioItem item) {
        this.parent = parent;
        this.item = item;
    }

    final Audio528522 parent;
    final AudioItem item;

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        parent.updateTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 store the HTML; any other status leaves lastBadHtml unchanged.
        if (status == -3) {
            parent.lastBadHtml = html;
        } else if (status == -1) {
            parent.lastBadHtml = html;
        }
    }
}
