/*
 * Callback that removes dialog 3, resets the owner's track-info fields from the track and the
 * returned info, updates the views, marks the info as showing, starts the refresh, and then shows
 * dialog 2.
 */
package com.privator.ali_bnmhmd;

final class Audio528523$17
        implements MetadataCallback
{
    final Audio528523 owner;
    final AudioItem track;

    Audio528523$17(Audio528523 owner, AudioItem track)
    {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audio528523.clearTrackInfoState(owner);
        owner.trackInfoTitle = track.title;
        // With a null trackInfo, artist, album and year become empty strings, so no field is left
        // without a value.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        Audio528523.updateTrackInfoViews(owner);
        owner.trackInfoShowing = true;
        Audio528523.startTrackInfoRefresh(owner);
        owner.showDialog(2);
    }
}
