/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.privator.ali_bnmhmd;

import android.widget.Toast;

final class Audio528526$19
    implements Runnable
{

    final Audio528526 activity;

    Audio528526$19(Audio528526 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
