package com.landavia.mp3.nolemot;

final class Audioplayer_1614625220_57c13e54c1$18 implements Runnable {
        final AudioItem val$item;
        final Audioplayer_1614625220_57c13e54c1 this$0;
        Audioplayer_1614625220_57c13e54c1$18(final Audioplayer_1614625220_57c13e54c1 audioplayer_1614625220_57c13e54c1, final AudioItem audioItem){
            this.this$0 = audioplayer_1614625220_57c13e54c1;
            this.val$item = audioItem;
        }
        @Override
        public final void run()
        {
            // Fills the same fields as a null trackInfo, except that prepareDialog runs before the
            // fields are set.
            this$0.removeDialog(3);
            Audioplayer_1614625220_57c13e54c1.clearTrackState(this$0);
            Audioplayer_1614625220_57c13e54c1.prepareDialog(this$0);
            this$0.infoTitle = val$item.title;
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoArtworkUrl = "";
            this$0.infoBitrate = "";
            this$0.infoDescription = val$item.description;
            Audioplayer_1614625220_57c13e54c1.updateTrackDisplay(this$0);
            this$0.trackInfoReady = true;
            this$0.showDialog(2);
        }
    }
