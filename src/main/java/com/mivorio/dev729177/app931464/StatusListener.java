package com.mivorio.dev729177.app931464;

/**
 * Told when the state of a cache entry changes.
 */
public interface StatusListener {
    /**
     * url names the entry whose state has just become status.
     */
    void onStatusChanged(String url, CacheItem.CacheState status);
}
