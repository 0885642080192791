/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; the literal 1
 * equals Toast.LENGTH_LONG.
 */
package com.privator.ali_bnmhmd;

import android.widget.Toast;

final class Audio528520$19 implements Runnable {
    final Audio528520 this$0;

    Audio528520$19(Audio528520 audio528520) {
        this.this$0 = audio528520;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
