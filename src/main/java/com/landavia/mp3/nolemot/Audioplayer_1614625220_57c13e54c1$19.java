package com.landavia.mp3.nolemot;

import android.widget.Toast;

final class Audioplayer_1614625220_57c13e54c1$19 implements Runnable {
        final Audioplayer_1614625220_57c13e54c1 this$0;
        Audioplayer_1614625220_57c13e54c1$19(final Audioplayer_1614625220_57c13e54c1 audioplayer_1614625220_57c13e54c1){
            this.this$0 = audioplayer_1614625220_57c13e54c1;
        }

        @Override
        public final void run()
        {
            // No info fields are set and trackInfoReady is left unchanged; only dialog 3 is
            // removed and a long toast is shown.
            this$0.removeDialog(3);
            Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
