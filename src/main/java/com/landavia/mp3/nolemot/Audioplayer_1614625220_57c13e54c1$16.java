package com.landavia.mp3.nolemot;

final class Audioplayer_1614625220_57c13e54c1$16 implements TrackInfoFetcher.Callback {
        final AudioItem val$item;
        final Audioplayer_1614625220_57c13e54c1 this$0;
        Audioplayer_1614625220_57c13e54c1$16(final Audioplayer_1614625220_57c13e54c1 audioplayer_1614625220_57c13e54c1, final AudioItem audioItem){
            this.this$0 = audioplayer_1614625220_57c13e54c1;
            this.val$item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Passes the captured item along with the received stream info to the outer class.
            Audioplayer_1614625220_57c13e54c1.applyTrackInfo(this$0, val$item, trackInfo);
        }

        /**
         * Only status codes -3 and -1 store the message in streamErrorMessage; all other codes are
         * ignored.
         */
        @Override
        public final void onError(String s, int i)
        {
            if (i == -3 || i == -1)
            {
                this$0.streamErrorMessage = s;
            }
        }
    }
