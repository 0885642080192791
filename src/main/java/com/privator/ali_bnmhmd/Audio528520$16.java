/*
 * Listener for one captured item: loaded stream metadata is passed with that item to showTrackInfo
 * on the outer object, while on error codes -3 or -1 the details text is kept in lastHtml and
 * other errors are ignored.
 */
package com.privator.ali_bnmhmd;

final class Audio528520$16 implements StreamInfoTask.DownloadListener {
    final Audio528520 this$0;
    final AudioItem val$item;

    Audio528520$16(Audio528520 audio528520, AudioItem item) {
        this.this$0 = audio528520;
        this.val$item = item;
    }

    @Override // com.privator.ali_bnmhmd.StreamInfoTask.DownloadListener
    public final void onLoaded(StreamMetadata result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override // com.privator.ali_bnmhmd.StreamInfoTask.DownloadListener
    public final void onError(String details, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastHtml = details;
        }
    }
}
