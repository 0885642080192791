/*
 * Shows the track-info dialog without lookup data: the item supplies title and description, while
 * artist, album, year and shoutcast are blanked.
 */
package com.privator.ali_bnmhmd;

final class Audio528526$18
    implements Runnable
{

    final Audio528526 activity;
    final AudioItem item;

    Audio528526$18(Audio528526 audio528526, AudioItem audioitem)
    {
        activity = audio528526;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and any lookup cancelled first, as in the lookup callback.
        activity.removeDialog(3);
        Audio528526.cancelTrackInfoLookup(activity);
        Audio528526.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio528526.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
