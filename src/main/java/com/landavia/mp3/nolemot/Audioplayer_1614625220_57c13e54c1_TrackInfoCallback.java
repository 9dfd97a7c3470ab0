/*
 * Routes TrackInfoFetcher's results to the outer player. Stream info goes to applyTrackInfo
 * together with the item captured at construction, and error messages go into streamErrorMessage.
 * The fetcher calls both methods on its own background thread, and after onError it still calls
 * onTrackInfo, with null.
 */
package com.landavia.mp3.nolemot;

final class Audioplayer_1614625220_57c13e54c1_TrackInfoCallback implements TrackInfoFetcher.Callback {
        final AudioItem item;
        final Audioplayer_1614625220_57c13e54c1 outer;
        Audioplayer_1614625220_57c13e54c1_TrackInfoCallback(final Audioplayer_1614625220_57c13e54c1 outer, final AudioItem item){
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Passes the captured item along with the received stream info to the outer class.
            Audioplayer_1614625220_57c13e54c1.applyTrackInfo(outer, item, trackInfo);
        }

        /**
         * Only status codes -3 and -1 store the message in streamErrorMessage; all other codes are
         * ignored.
         */
        @Override
        public final void onError(String message, int errorCode)
        {
            if (errorCode == -3 || errorCode == -1)
            {
                // A -3 message has the form "HTTP 404 Not Found". A -1 message is the
                // IOException's text, or "null" when it had none.
                outer.streamErrorMessage = message;
            }
        }
    }
