/*
 * Runnable that removes dialog 3 and shows a toast saying that track info could not be obtained,
 * using the owner as the context.
 */
package com.privator.ali_bnmhmd;

import android.widget.Toast;

final class Audio528523$19
        implements Runnable
{
    final Audio528523 owner;

    Audio528523$19(Audio528523 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
