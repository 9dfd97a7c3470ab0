/*
 * Runs on the main thread after a fetch fails with a stored error: it drops the progress dialog
 * and shows a fixed long toast.
 */
package com.landavia.mp3.nolemot;

import android.widget.Toast;

final class Audioplayer_1614624855_9124d234b0_ShowTrackInfoError implements Runnable {
    final Audioplayer_1614624855_9124d234b0 outer;

    Audioplayer_1614624855_9124d234b0_ShowTrackInfoError(Audioplayer_1614624855_9124d234b0 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed before the message is shown.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
