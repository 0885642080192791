/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.privator.ali_bnmhmd;

import android.widget.Toast;

final class Audio528525$19 implements Runnable {
	final Audio528525 owner;
	
	Audio528525$19(Audio528525 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
