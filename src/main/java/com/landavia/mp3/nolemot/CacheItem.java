/*
 * Plain mutable record of one cached audio entry, whose public fields its users read and set
 * directly.
 */
package com.landavia.mp3.nolemot;

/**
 * One entry of the audio cache: where its file is, how far its download got, and whether it is
 * pinned (kept as a downloaded file).
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Starts as an empty string rather than null, so a new item has no file.
     */
    public String path = "";
    public Status status = Status.READY;
    /** Download progress in percent. */
    public int progress;
    public boolean pinned;

    /**
     * An entry with no file that is not pinned, for a URL the cache does not track.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
