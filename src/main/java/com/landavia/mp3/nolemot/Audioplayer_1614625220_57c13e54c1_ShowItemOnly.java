/*
 * Runnable that fills the outer player's info fields from an audio item alone and then opens
 * dialog 2. Only the item's title and description are used; artist, album, artwork URL and bitrate
 * are all blanked. It calls Activity dialog methods, so it must run on the main thread.
 */
package com.landavia.mp3.nolemot;

final class Audioplayer_1614625220_57c13e54c1_ShowItemOnly implements Runnable {
        final AudioItem item;
        final Audioplayer_1614625220_57c13e54c1 outer;
        Audioplayer_1614625220_57c13e54c1_ShowItemOnly(final Audioplayer_1614625220_57c13e54c1 outer, final AudioItem item){
            this.outer = outer;
            this.item = item;
        }
        @Override
        public final void run()
        {
            // Fills the same fields as null details, except that prepareDialog runs before the
            // fields are set.
            outer.removeDialog(3);
            // Clearing comes first, so nothing from the previous track survives into the dialog.
            Audioplayer_1614625220_57c13e54c1.clearTrackState(outer);
            Audioplayer_1614625220_57c13e54c1.prepareDialog(outer);
            // The four blank strings below keep any display code from meeting a null tag.
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoArtworkUrl = "";
            outer.infoBitrate = "";
            outer.infoDescription = item.description;
            Audioplayer_1614625220_57c13e54c1.updateTrackDisplay(outer);
            outer.trackInfoReady = true;
            outer.showDialog(2);
        }
    }
