package com.privator.ali_bnmhmd;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the app's theme.
 */
public class ThemeUtils {
	/**
	 * The application context of the last resolveThemeStyle call. readStyleColor is handed only a
	 * style id and reads the style through it.
	 */
	private static Context appContext;

	/**
	 * Returns the resource id that a theme attribute names, or 0 when the theme does not set it.
	 */
	public static int resolveThemeAttr(Context context, int attrId) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attrId, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * Returns the style to read a theme's colours from, ready for readStyleColor.
	 */
	public static int resolveThemeStyle(Context context, int themeResId) {
		appContext = context.getApplicationContext();
		return themeResId;
	}

	/**
	 * Returns the primary text colour of a style, white when it has none.
	 */
	public static int readStyleColor(int style) {
		return readColor(appContext.obtainStyledAttributes(style, new int[] { android.R.attr.textColorPrimary }), Color.WHITE);
	}

	/**
	 * Returns the accent colour of a style (the colour of an active control), or fallback when it
	 * has none.
	 */
	public static int readStyleColor(int style, int fallback) {
		return readColor(appContext.obtainStyledAttributes(style, new int[] { R.attr.colorAccent }), fallback);
	}

	/**
	 * Returns a context that wears the given theme over the context's own, for readStyleColor.
	 */
	public static Context themedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * Returns the primary text colour of a themed context, white when its theme has none.
	 */
	public static int readStyleColor(Context themedContext) {
		return readColor(themedContext.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary }), Color.WHITE);
	}

	/**
	 * Returns the accent colour of a themed context (the colour of an active control), or fallback
	 * when its theme has none.
	 */
	public static int readStyleColor(Context themedContext, int fallback) {
		return readColor(themedContext.obtainStyledAttributes(new int[] { R.attr.colorAccent }), fallback);
	}

	/**
	 * Returns the colour a theme attribute names, or 0 when the theme does not set it.
	 */
	public static int getThemeColor(Context context, int attrId) {
		return readColor(context.obtainStyledAttributes(new int[] { attrId }), 0);
	}

	/** Returns the one colour the values hold, or fallback, and recycles them. */
	private static int readColor(TypedArray values, int fallback) {
		try {
			return values.getColor(0, fallback);
		} finally {
			values.recycle();
		}
	}
}
