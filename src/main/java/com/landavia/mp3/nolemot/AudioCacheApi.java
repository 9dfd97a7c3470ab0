/*
 * Declares the callback through which the audio cache reports each entry's status changes, keyed
 * by source URL.
 */
package com.landavia.mp3.nolemot;

/**
 * What the audio cache offers its clients. AudioCacheService implements it.
 */
public interface AudioCacheApi {
    /**
     * Told of each status change of a cache entry; fileName is the entry's source URL.
     */
    interface CacheStatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
