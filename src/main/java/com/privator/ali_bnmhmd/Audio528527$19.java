package com.privator.ali_bnmhmd;

import android.widget.Toast;

/**
	 * Tell the user there was trouble.
	 */
	final 
	class Audio528527$19
		implements Runnable
	{
			
		final Audio528527	outer;
		
		
		Audio528527$19(final Audio528527 actv)
		{
			super();
			this.outer = actv;
		}
		
		
		/**
		 * The loading dialog closes and no track info dialog opens. The user sees only the toast.
		 */
		@Override
		public void run()
		{
			// dialog 3: track info loading
			outer.removeDialog(3);
			Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
		}
	}
