/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.privator.ali_bnmhmd;

import android.widget.Toast;

final class Audio528521$19
  implements Runnable
{
  final Audio528521 audio;

  Audio528521$19(Audio528521 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
