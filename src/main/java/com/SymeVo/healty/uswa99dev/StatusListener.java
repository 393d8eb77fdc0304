package com.SymeVo.healty.uswa99dev;

/**
 * Told when a cached item's status changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
