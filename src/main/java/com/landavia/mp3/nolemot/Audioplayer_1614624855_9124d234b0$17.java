package com.landavia.mp3.nolemot;

/**
 * Fills the info fields for one audio item, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1614624855_9124d234b0$17 implements TrackDetailsCallback {
    final Audioplayer_1614624855_9124d234b0 outer;
    final AudioItem val$finalAudioItem;

    Audioplayer_1614624855_9124d234b0$17(Audioplayer_1614624855_9124d234b0 audioplayer_1614624855_9124d234b0, AudioItem audioItem) {
        this.outer = audioplayer_1614624855_9124d234b0;
        this.val$finalAudioItem = audioItem;
    }

    @Override // com.landavia.mp3.nolemot.TrackDetailsCallback
    public final void onTrackDetails(TrackDetails duration) {
        this.outer.removeDialog(3);
        Audioplayer_1614624855_9124d234b0.clearTrackState(this.outer);
        this.outer.infoTitle = this.val$finalAudioItem.title;
        // With no details, artist, album and genre become empty strings. The comment is empty in
        // both cases.
        if (duration != null) {
            this.outer.infoArtist = duration.artist;
            this.outer.infoAlbum = duration.album;
            this.outer.infoGenre = duration.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.val$finalAudioItem.description;
        Audioplayer_1614624855_9124d234b0.updateTrackDisplay(this.outer);
        // The flag is set after the display update and before prepareDialog and showDialog.
        this.outer.trackInfoRequested = true;
        Audioplayer_1614624855_9124d234b0.prepareDialog(this.outer);
        this.outer.showDialog(2);
    }
}
