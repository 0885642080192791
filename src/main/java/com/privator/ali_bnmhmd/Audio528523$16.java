/*
 * Listener tied to one owner and track: it passes metadata to the owner's showTrackInfo, and for
 * error codes -3 and -1 it keeps the html in lastBadHtml, ignoring other codes.
 */
package com.privator.ali_bnmhmd;

final class Audio528523$16
        implements StreamInfoTask.DownloadListener
{
    final Audio528523 owner;
    final AudioItem track;

    Audio528523$16(Audio528523 owner, AudioItem track)
    {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        Audio528523.showTrackInfo(owner, track, metadata);
    }

    @Override
    public final void onError(String html, int code)
    {
        if ((code == -3) || (code == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
