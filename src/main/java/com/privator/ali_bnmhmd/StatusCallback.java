package com.privator.ali_bnmhmd;

/**
 * Told by an {@link AudioCacheMap} each time the state of one of its tracks changes.
 */
public interface StatusCallback {
	void onStatusChanged(String key, CacheItem.CacheState status);
}
