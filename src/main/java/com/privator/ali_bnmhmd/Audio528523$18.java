/*
 * Runnable that shows dialog 2 with only the track's title and description, with every other info
 * field blank. Unlike the metadata callback, it starts the refresh before filling in the fields.
 */
package com.privator.ali_bnmhmd;

final class Audio528523$18
        implements Runnable
{
    final Audio528523 owner;
    final AudioItem track;

    Audio528523$18(Audio528523 owner, AudioItem track)
    {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio528523.clearTrackInfoState(owner);
        Audio528523.startTrackInfoRefresh(owner);
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        Audio528523.updateTrackInfoViews(owner);
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
