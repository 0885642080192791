/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched. Toast.makeText
 * needs a thread with a Looper, normally the main thread.
 */
package com.privator.ali_bnmhmd;

import android.widget.Toast;

	final class Audio528518$19 implements Runnable
	{
		Audio528518$19(final Audio528518 audio)
		{
			super();
			owner = audio;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		final Audio528518	owner;
	}
