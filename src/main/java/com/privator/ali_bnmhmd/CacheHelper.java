package com.privator.ali_bnmhmd;

/**
 * Marks the service that keeps the download cache of tracks ({@link AudioCacheService}).
 */
public interface CacheHelper {
}
