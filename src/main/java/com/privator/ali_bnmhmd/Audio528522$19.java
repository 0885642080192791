/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the parent.
 */
package com.privator.ali_bnmhmd;

import android.widget.Toast;

final class Audio528522$19 implements Runnable {
    Audio528522$19(Audio528522 parent) {
        this.parent = parent;
    }

    final Audio528522 parent;

    @Override
    public final void run() {
        parent.removeDialog(3);
        Toast.makeText(parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
