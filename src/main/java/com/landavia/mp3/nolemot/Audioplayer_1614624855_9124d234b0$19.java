package com.landavia.mp3.nolemot;

import android.widget.Toast;

final class Audioplayer_1614624855_9124d234b0$19 implements Runnable {
    final Audioplayer_1614624855_9124d234b0 outer;

    Audioplayer_1614624855_9124d234b0$19(Audioplayer_1614624855_9124d234b0 audioplayer_1614624855_9124d234b0) {
        this.outer = audioplayer_1614624855_9124d234b0;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message is shown.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
