package com.privator.ali_bnmhmd;

/**
 * Receives the results of a stream information download for an audio item.
 */
final class AudioItemDownloadListener implements StreamInfoTask.DownloadListener {
    /*
     * The activity that receives the results.
     */
    final Audio528524 owner;

    /*
     * The audio item whose stream information is downloaded.
     */
    final AudioItem item;

    /**
     * Constructor.
     *
     * @param owner The owner.
     * @param item The audio item.
     */
    AudioItemDownloadListener(Audio528524 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        // The item is passed along so the owner can match the metadata to the item that requested
        // it.
        owner.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(final String pageContent, final int responseCode) {
        // Keep the page content for the result codes -3 and -1.
        if(responseCode == StreamInfoTask.ERROR_NOT_STATUS_PAGE || responseCode == StreamInfoTask.ERROR_DOWNLOAD) {
            // The page content is kept only for response codes -3 and -1. Other codes leave
            // pendingHtml unchanged.
            owner.pendingHtml = pageContent;
        }
    }
}
