/*
 * Runs on the main thread with the tags TrackDetails.read returned, which may be null, and
 * replaces the progress dialog with dialog 2 built from them.
 */
package com.landavia.mp3.nolemot;

/**
 * Fills the info fields for one audio item, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1614624855_9124d234b0_TrackDetailsCallback implements TrackDetailsCallback {
    final Audioplayer_1614624855_9124d234b0 outer;
    final AudioItem item;

    Audioplayer_1614624855_9124d234b0_TrackDetailsCallback(Audioplayer_1614624855_9124d234b0 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        this.outer.removeDialog(3);
        // Clearing resets the error and the flag before the new values go in.
        Audioplayer_1614624855_9124d234b0.clearTrackState(this.outer);
        this.outer.infoTitle = this.item.title;
        // With no details, artist, album and genre become empty strings. The comment is empty in
        // both cases.
        if (details != null) {
            // updateTrackDisplay skips null tag values. For example, artist "A", album "B", an
            // empty genre and description "D" give the lines A, B, D.
            this.outer.infoArtist = details.artist;
            this.outer.infoAlbum = details.album;
            this.outer.infoGenre = details.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audioplayer_1614624855_9124d234b0.updateTrackDisplay(this.outer);
        // The flag is set after the display update and before prepareDialog and showDialog.
        this.outer.trackInfoRequested = true;
        // Discards the cached dialog 2 so that showDialog builds it from the fields just set.
        Audioplayer_1614624855_9124d234b0.prepareDialog(this.outer);
        this.outer.showDialog(2);
    }
}
