/*
 * Download callback for one item: results go to Audio528521.fetchTrackInfo, and errors with code
 * -3 or -1 store the returned HTML in lastBadHtml, while other codes are ignored.
 */
package com.privator.ali_bnmhmd;

final class Audio528521$16
  implements StreamInfoTask.DownloadListener
{
  final Audio528521 audio;
  final AudioItem item;

  Audio528521$16(Audio528521 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(StreamMetadata metadata)
  {
    audio.fetchTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String html, int i)
  {
    if ((i == -3) || (i == -1))
      audio.lastBadHtml = html;
  }
}
