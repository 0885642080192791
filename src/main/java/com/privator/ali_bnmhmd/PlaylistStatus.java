package com.privator.ali_bnmhmd;

/**
 * Status of a playlist manager's last operation. The names are stored in SharedPreferences and
 * sent as the STATUS extra, so they must not change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
