/*
 * Turns a track's read tags into the outer player's info fields. It closes dialog 3, clears the
 * track state, and takes the title and description from the item captured at construction. Artist,
 * album and artwork come from the details, and then it refreshes the display and opens dialog 2.
 */
package com.landavia.mp3.nolemot;

final class Audioplayer_1614625220_57c13e54c1_TrackDetailsCallback implements TrackDetailsCallback {
        final AudioItem item;
        final Audioplayer_1614625220_57c13e54c1 outer;
        Audioplayer_1614625220_57c13e54c1_TrackDetailsCallback(final Audioplayer_1614625220_57c13e54c1 outer, final AudioItem item){
            this.outer = outer;
            this.item = item;
        }
        @Override
        public final void onTrackDetails(TrackDetails details)
        {            
            // Dialog 3 is removed before dialog 2 is shown at the end.
            outer.removeDialog(3);
            Audioplayer_1614625220_57c13e54c1.clearTrackState(outer);
            outer.infoTitle = item.title;
            // Null details leave empty strings rather than null, and the bitrate is always
            // cleared.
            if(details != null)
            {
                // TrackDetails leaves a field null where the track lacks that tag, so these may
                // still be null. Only a wholly null details object becomes empty strings. The
                // genre is not copied.
                outer.infoArtist = details.artist;
                outer.infoAlbum = details.album;
                outer.infoArtworkUrl = details.artworkUrl;
            } else
            {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoArtworkUrl = "";
            }
            outer.infoBitrate = "";
            outer.infoDescription = item.description;
            Audioplayer_1614625220_57c13e54c1.updateTrackDisplay(outer);
            // Unlike the Runnable variant, prepareDialog runs here after trackInfoReady is set.
            outer.trackInfoReady = true;
            Audioplayer_1614625220_57c13e54c1.prepareDialog(outer);
            outer.showDialog(2);
        }
    }
