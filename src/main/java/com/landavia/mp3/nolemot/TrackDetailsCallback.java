/*
 * Single-method listener, so a lambda can receive a track's tags.
 */
package com.landavia.mp3.nolemot;

/**
 * Receives a track's details on the main thread; null when none could be read.
 */
public interface TrackDetailsCallback {
    void onTrackDetails(TrackDetails details);
}
