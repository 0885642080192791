package com.privator.ali_bnmhmd;

/** Callback that receives the stream metadata fetched for an audio item. */
final class PlaylistLoadListenerB implements MetadataDownloader.DownloadListener {
        
        final AudioItem item;
        final Audio528513 owner;
        
        PlaylistLoadListenerB(Audio528513 owner, AudioItem item) {
                this.owner = owner;
                this.item = item;
        }
        
        @Override
        public final void onMetadata(StreamMetadata metadata) {
                owner.loadTrackInfo(item, metadata);
        }
        
        /**
         * Only codes -3 and -1 keep the response text on the owner. Other errors are dropped, and
         * the track info stays untouched.
         */
        @Override
        public final void onError(String html, int statusCode) {
                // Keep the returned text for these error codes.
                if (statusCode == -3
                                || statusCode == -1) {
                        owner.lastMetadataHtml = html;
                }
        }
}
