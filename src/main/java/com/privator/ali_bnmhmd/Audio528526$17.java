/*
 * When a track-info lookup returns, fills the activity's track-info fields from the item and the
 * result, then shows the info dialog.
 */
package com.privator.ali_bnmhmd;

final class Audio528526$17
    implements TrackInfoCallback
{

    final Audio528526 activity;
    final AudioItem item;

    Audio528526$17(Audio528526 audio528526, AudioItem audioitem)
    {
        activity = audio528526;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio528526.cancelTrackInfoLookup(activity);
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings; title and description
        // always come from the item, and the shoutcast field is always cleared.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio528526.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio528526.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
