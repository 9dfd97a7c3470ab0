package com.landavia.mp3.nolemot;

/**
 * Callback for a track-info fetch for one audio item. Success is handed to the outer activity.
 */
final class Audioplayer_1614624855_9124d234b0$16 implements TrackInfoFetcher.Callback {
    final Audioplayer_1614624855_9124d234b0 outer;
    final AudioItem val$finalAudioItem;

    Audioplayer_1614624855_9124d234b0$16(Audioplayer_1614624855_9124d234b0 audioplayer_1614624855_9124d234b0, AudioItem audioItem) {
        this.outer = audioplayer_1614624855_9124d234b0;
        this.val$finalAudioItem = audioItem;
    }

    @Override // com.landavia.mp3.nolemot.TrackInfoFetcher.Callback
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audioplayer_1614624855_9124d234b0.applyTrackInfo(this.outer, this.val$finalAudioItem, trackInfo);
    }

    @Override // com.landavia.mp3.nolemot.TrackInfoFetcher.Callback
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 store the message in trackInfoError. Every other code is
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.trackInfoError = message;
        }
    }
}
