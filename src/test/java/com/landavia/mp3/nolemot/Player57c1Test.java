package com.landavia.mp3.nolemot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.request.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Player57c1Test extends PlayerTest {
    Class<Audioplayer_1614625220_57c13e54c1> screen() {
        return Audioplayer_1614625220_57c13e54c1.class;
    }

    String tags() {
        return "Ann\nAlb\n";
    }

    @Test
    public void dialogLoadsArtworkWithGlideWhenSet() throws Exception {
        Audioplayer_1614625220_57c13e54c1 a = (Audioplayer_1614625220_57c13e54c1) start();
        a.showDialog(2);
        assertNull(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView());
        File f = new File(a.getCacheDir(), "art.png");
        f.createNewFile();
        a.infoArtworkUrl = Uri.fromFile(f).toString();
        Audioplayer_1614625220_57c13e54c1.prepareDialog(a);
        a.showDialog(2);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((ImageView) shadowOf(d).getView()).getTag() instanceof Request);
    }
}
