/*
 * Receives the key of a cache item together with the CacheState it has just moved to.
 */
package com.mivorio.dev614087.app981877;

import com.mivorio.dev614087.app981877.CacheItem.CacheState;

/**
 * Told of every status change in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheState status);
}
