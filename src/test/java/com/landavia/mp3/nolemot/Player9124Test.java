/*
 * Runs the shared PlayerTest cases on the Audioplayer_1614624855_9124d234b0 screen, whose info
 * dialog lists artist, album and genre.
 */
package com.landavia.mp3.nolemot;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Player9124Test extends PlayerTest {
    Class<Audioplayer_1614624855_9124d234b0> screen() {
        return Audioplayer_1614624855_9124d234b0.class;
    }

    String tags() {
        return "Ann\nAlb\nJazz\n";
    }
}
