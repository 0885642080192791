/*
 * Listener that passes an audio load result for one item to the activity's handler and keeps some
 * error messages.
 */
package com.privator.ali_bnmhmd;

final class Audio528526$16 implements AudioLoader.AudioLoadListener
{
    final Audio528526 activity;

    final AudioItem item;

    Audio528526$16(Audio528526 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message for track info; other codes are ignored.
        if(i == -3 || i == -1)
            activity.lastTrackInfoHtml = s;
    }

    @Override
    public final void onResult(AudioResult audioresult)
    {
        Audio528526.handleAudioResult(activity, item, audioresult);
    }
}
