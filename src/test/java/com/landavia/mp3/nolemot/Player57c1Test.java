/*
 * Runs the shared PlayerTest cases on the Audioplayer_1614625220_57c13e54c1 screen, whose info
 * dialog shows two tag lines. It adds one check: info dialog 2 has no custom view until an artwork
 * URL is set and the dialog is prepared again. From then on it shows that image, loaded
 * asynchronously by Glide.
 */
package com.landavia.mp3.nolemot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class Player57c1Test extends PlayerTest {
    Class<Audioplayer_1614625220_57c13e54c1> screen() {
        return Audioplayer_1614625220_57c13e54c1.class;
    }

    String tags() {
        // Only the artist and album lines: this screen's dialog leaves out the genre.
        return "Ann\nAlb\n";
    }

    @Test
    public void dialogShowsTheDecodedArtworkWhenSet() throws Exception {
        Audioplayer_1614625220_57c13e54c1 a = (Audioplayer_1614625220_57c13e54c1) start();
        a.showDialog(2);
        // Without an artwork URL the dialog has no custom view.
        assertNull(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView());
        File f = new File(a.getCacheDir(), "art.png");
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(f)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The URL is a file URI to an 8x8 red PNG in the cache directory; prepareDialog is run
        // again before the dialog is shown.
        a.infoArtworkUrl = Uri.fromFile(f).toString();
        Audioplayer_1614625220_57c13e54c1.prepareDialog(a);
        a.showDialog(2);
        ImageView artwork = (ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Glide decodes the image off the main thread, so the test waits for the drawable before
        // checking its type.
        host.await(() -> artwork.getDrawable() != null);
        assertTrue(artwork.getDrawable() instanceof GlideBitmapDrawable);
    }
}
