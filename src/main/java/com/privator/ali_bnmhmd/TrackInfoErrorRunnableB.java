/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the Audio528513 owner as the Context.
 */
package com.privator.ali_bnmhmd;

import android.widget.Toast;

/** Reports that the track info could not be fetched. */
final class TrackInfoErrorRunnableB implements Runnable {
        
        final Audio528513 owner;
        
        TrackInfoErrorRunnableB(Audio528513 owner) {
                this.owner = owner;
        }
        
        @Override
        public final void run() {
                owner.removeDialog(3);
                Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
