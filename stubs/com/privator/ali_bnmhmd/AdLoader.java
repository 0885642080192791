package com.privator.ali_bnmhmd;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad loader: the app's ad network cannot be had here, so this loads no ads and
 * leaves the ad layout empty.
 */
public class AdLoader {
	/** Would load a content ad into adLayout (which may be null); loads nothing. */
	public static void load(Activity activity, LinearLayout adLayout) {
	}

	/** Would resume the ads after a pause; does nothing. */
	public static void resume() {
	}
}
