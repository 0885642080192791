/*
 * Metadata callback that closes dialog 3, resets the track-info state, and fills title and
 * description from the item. Artist, album and year come from trackInfo, or are blank strings when
 * it is null, before the fields are bound, the display refreshed and dialog 2 shown.
 */
package com.privator.ali_bnmhmd;

final class Audio528521$17
  implements MetadataCallback
{
  final Audio528521 audio;
  final AudioItem item;

  Audio528521$17(Audio528521 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    audio.clearTrackInfoState();
    audio.trackInfoTitle = item.title;

    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }

    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.bindTrackInfoFields();
    audio.showingTrackInfo = true;
    audio.updateTrackInfoDisplay();
    audio.showDialog(2);
  }
}
