package com.privator.ali_bnmhmd;

import android.content.Context;

/**
 * The app's label, used where a text needs a name and has none of its own (e.g. the share text).
 */
public class AppLabels {
	/**
	 * Returns the index of the app's label: its string resource id, or 0 when the label is plain
	 * text in the manifest.
	 */
	public static int getThemeIndex(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * Returns the label that getThemeIndex gave the index of.
	 */
	public static String getAppLabel(Context context, int index) {
		if (index > 0) {
			return context.getString(index);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
