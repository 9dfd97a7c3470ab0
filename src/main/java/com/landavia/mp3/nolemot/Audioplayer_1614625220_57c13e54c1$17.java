package com.landavia.mp3.nolemot;

final class Audioplayer_1614625220_57c13e54c1$17 implements TrackDetailsCallback {
        final AudioItem val$item;
        final Audioplayer_1614625220_57c13e54c1 this$0;
        Audioplayer_1614625220_57c13e54c1$17(final Audioplayer_1614625220_57c13e54c1 audioplayer_1614625220_57c13e54c1, final AudioItem audioItem){
            this.this$0 = audioplayer_1614625220_57c13e54c1;
            this.val$item = audioItem;
        }
        @Override
        public final void onTrackDetails(TrackDetails trackInfo)
        {            
            // Dialog 3 is removed before dialog 2 is shown at the end.
            this$0.removeDialog(3);
            Audioplayer_1614625220_57c13e54c1.clearTrackState(this$0);
            this$0.infoTitle = val$item.title;
            // A null trackInfo leaves empty strings rather than null, and the bitrate is always
            // cleared.
            if(trackInfo != null)
            {
                this$0.infoArtist = trackInfo.artist;
                this$0.infoAlbum = trackInfo.album;
                this$0.infoArtworkUrl = trackInfo.artworkUrl;
            } else
            {
                this$0.infoArtist = "";
                this$0.infoAlbum = "";
                this$0.infoArtworkUrl = "";
            }
            this$0.infoBitrate = "";
            this$0.infoDescription = val$item.description;
            Audioplayer_1614625220_57c13e54c1.updateTrackDisplay(this$0);
            // Unlike the Runnable variant, prepareDialog runs here after trackInfoReady is set.
            this$0.trackInfoReady = true;
            Audioplayer_1614625220_57c13e54c1.prepareDialog(this$0);
            this$0.showDialog(2);
        }
    }
