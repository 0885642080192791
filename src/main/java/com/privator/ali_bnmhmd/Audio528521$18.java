/*
 * Runnable that closes dialog 3 and opens dialog 2 with only the item's title and description,
 * blanking artist, album, year and shoutcast; the display is refreshed before these fields are
 * set.
 */
package com.privator.ali_bnmhmd;

final class Audio528521$18
  implements Runnable
{
  final Audio528521 audio;
  final AudioItem item;

  Audio528521$18(Audio528521 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.clearTrackInfoState();
    audio.updateTrackInfoDisplay();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.bindTrackInfoFields();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
