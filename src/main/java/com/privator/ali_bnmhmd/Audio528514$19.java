/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.privator.ali_bnmhmd;

import android.widget.Toast;

final class Audio528514$19 implements Runnable {
    final Audio528514 this$0;
    
    Audio528514$19(Audio528514 this$0) {
        this.this$0 = this$0;
    }
    
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
