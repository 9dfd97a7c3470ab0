/*
 * Runnable that tells the user a track's info could not be fetched. It closes dialog 3 first and
 * then shows a toast. Both calls are Activity and Toast calls, so it must be posted to the main
 * thread.
 */
package com.landavia.mp3.nolemot;

import android.widget.Toast;

final class Audioplayer_1614625220_57c13e54c1_ShowTrackInfoError implements Runnable {
        final Audioplayer_1614625220_57c13e54c1 outer;
        Audioplayer_1614625220_57c13e54c1_ShowTrackInfoError(final Audioplayer_1614625220_57c13e54c1 outer){
            this.outer = outer;
        }

        @Override
        public final void run()
        {
            // No info fields are set and trackInfoReady is left unchanged; only dialog 3 is
            // removed and a long toast is shown.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
