/*
 * Receives stream-info download results for one audio item. Stream metadata goes with the item to
 * Audio528514 through a static helper, and raw HTML is stored on the owner only when the content
 * type is -3 or -1.
 */
package com.privator.ali_bnmhmd;

final class Audio528514$16 implements StreamInfoTask.DownloadListener {
    final Audio528514 this$0;
    final AudioItem val$item;
    
    Audio528514$16(Audio528514 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }
    
    @Override
    public final void onStreamInfo(StreamMetadata info) {
        Audio528514.access$2900(this.this$0, this.val$item, info);
    }
    
    @Override
    public final void onRawData(String rawHtml, int contenttype) {
        if (contenttype != -3) {
            if (contenttype != -1) {
                return;
            }
            
        }
        this.this$0.lastMetadataHtml = rawHtml;
    }
    
}
