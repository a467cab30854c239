/*
 * Declares the callback through which a cache owner hears of each key's new status.
 */
package com.evrofen.jhn.oke;

/**
 * The audio cache that AudioCacheService runs. Its owner hears of status changes through Listener.
 */
interface AudioCacheApi {

    interface Listener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
