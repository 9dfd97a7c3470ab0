/*
 * Runs on the main thread when no track info came and no error was stored. It swaps the progress
 * dialog for dialog 2, filled with the item's own title and description.
 */
package com.landavia.mp3.nolemot;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Audioplayer_1614624855_9124d234b0_ShowItemOnly implements Runnable {
    final Audioplayer_1614624855_9124d234b0 outer;
    final AudioItem item;

    Audioplayer_1614624855_9124d234b0_ShowItemOnly(Audioplayer_1614624855_9124d234b0 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1614624855_9124d234b0.clearTrackState(this.outer);
        // Unlike the details callback, prepareDialog runs here before the info fields are filled.
        Audioplayer_1614624855_9124d234b0.prepareDialog(this.outer);
        // onCreateDialog reads these fields only when showDialog(2) builds the dialog, so they are
        // set in time.
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audioplayer_1614624855_9124d234b0.updateTrackDisplay(this.outer);
        this.outer.trackInfoRequested = true;
        this.outer.showDialog(2);
    }
}
