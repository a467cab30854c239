/*
 * Holds the changeable per-key record that AudioCacheMap stores and serializes field by field.
 */
package com.evrofen.jhn.oke;

/**
 * The values that an AudioCacheMap keeps for one key.
 */
final class CacheItem {

    /**
     * Where an entry stands. READY is also the status of an entry that has just been made.
     */
    enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    // Position of the entry for its owner, -1 while it has none.
    int index = -1;
    Status status = Status.READY;
    // Set once the entry's file has been downloaded, cleared once it has been deleted.
    boolean flag;
    // The file that a download of the entry is written to first.
    String tempPath = "";

    // A new item with no values set.
    static CacheItem empty() {
        // Returns a new object on every call, so callers never share or change one another's
        // defaults.
        return new CacheItem();
    }
}
