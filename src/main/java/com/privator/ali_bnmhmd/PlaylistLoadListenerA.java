package com.privator.ali_bnmhmd;

/** Callback that receives the stream metadata fetched for an audio item. */
final class PlaylistLoadListenerA implements StreamInfoTask.DownloadListener {
        
        final AudioItem item;
        final Audio528512 owner;
        
        PlaylistLoadListenerA(Audio528512 owner, AudioItem item) {
                this.owner = owner;
                this.item = item;
        }
        
        @Override
        public final void onMetadata(StreamMetadata metadata) {
                owner.showTrackInfo(item, metadata);
        }
        
        /**
         * Only codes -3 and -1 store the response text on the owner. Any other error is dropped,
         * and the owner's track info is not touched.
         */
        @Override
        public final void onError(String html, int statusCode) {
                // Keep the returned text for these error codes.
                if (statusCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE
                                || statusCode == StreamInfoTask.ERROR_DOWNLOAD) {
                        owner.lastHtml = html;
                }
        }
}
