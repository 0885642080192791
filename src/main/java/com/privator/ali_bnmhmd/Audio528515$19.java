/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.privator.ali_bnmhmd;

import android.widget.Toast;

final class Audio528515$19 implements Runnable {
	final Audio528515 outer;
	
	Audio528515$19(Audio528515 a) {
		outer = a;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
