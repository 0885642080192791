package com.privator.ali_bnmhmd;

import java.util.Locale;

/**
 * Formats a playback time for display.
 */
public class TimeFormatter {
	/**
	 * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on.
	 */
	public static String format(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
