package com.privator.ali_bnmhmd;

import android.content.Context;

/** Player preferences read by the audio screens. */
public class PodcastPreferences {

	/** The app has one player, so every screen streams through AudioService. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
