package com.privator.ali_bnmhmd;

import android.widget.Toast;

/**
 * A runnable that is used when an error occurs while trying to get
 * information for a track.
 */
final class TrackInfoErrorRunnable implements Runnable {
    /*
     * The activity that shows the error.
     */
    final Audio528524 owner;

    /**
     * Constructor.
     *
     * @param owner The owner.
     */
    TrackInfoErrorRunnable(Audio528524 owner) { this.owner = owner; }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast appears.
        owner.removeDialog(3);
        // Toast.makeText needs a thread with a Looper, so this must run on the main thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
