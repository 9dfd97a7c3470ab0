/*
 * Connects the track-info fetch to the activity: results go to applyTrackInfo, and some errors are
 * kept for it to find.
 */
package com.landavia.mp3.nolemot;

/**
 * Callback for a track-info fetch for one audio item. Success is handed to the outer activity.
 */
final class Audioplayer_1614624855_9124d234b0_TrackInfoCallback implements TrackInfoFetcher.Callback {
    final Audioplayer_1614624855_9124d234b0 outer;
    final AudioItem item;

    Audioplayer_1614624855_9124d234b0_TrackInfoCallback(Audioplayer_1614624855_9124d234b0 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Called on the fetcher's thread; a null trackInfo leads to the error toast or to the
        // item-only dialog.
        Audioplayer_1614624855_9124d234b0.applyTrackInfo(this.outer, this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 store the message in trackInfoError. Every other code is
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            // Read by applyTrackInfo when the info is null.
            this.outer.trackInfoError = message;
        }
    }
}
