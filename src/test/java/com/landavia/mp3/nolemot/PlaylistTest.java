/*
 * Checks the Playlist loader and expander on their own, without a service. A loader fails on
 * unparsable JSON, and in ABORT mode it ends cancelled without failing even for a valid file. An
 * expander builds nothing when its four arrays differ in length, or after cancel. load() writes
 * the text to p.json in app storage and always expects no playlist to result.
 */
package com.landavia.mp3.nolemot;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;

/** The loader's and expander's own rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    final Application app = RuntimeEnvironment.getApplication();

    Playlist.PlaylistLoader load(String text, boolean abort) throws Exception {
        try (OutputStream o = app.openFileOutput("p.json", 0)) {
            o.write(text.getBytes());
        }
        Playlist.PlaylistLoader l = new Playlist.PlaylistLoader();
        // In ABORT mode the load ends as cancelled, and getPlaylist gives null even though the
        // file below is valid.
        if (abort) l.abortMode = Playlist.PlaylistLoader.LoaderAbortMode.ABORT;
        l.load(app, "p.json");
        assertNull(l.getPlaylist(app));
        return l;
    }

    @Test
    public void loaderFailsOnAnUnparsableFileAndIsCancelledByAnAbort() throws Exception {
        assertTrue(load("{id:", false).hasFailed());
        Playlist.PlaylistLoader l = load("{id:i,location:l,timestamp:1,tracks:[{url:u}]}", true);
        assertTrue(l.isCancelled());
        assertFalse(l.hasFailed());
    }

    @Test
    public void expanderBuildsNothingFromUnequalArraysOrWhenCancelled() {
        String[] one = {"a"}, two = {"a", "b"};
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("i", "l");
        // i from 1 to 3 makes the titles, descriptions or types array two long in turn, while the
        // files array stays one long.
        for (int i = 1; i < 4; i++) {
            String[][] a = {one, one, one, one};
            a[i] = two;
            assertNull(e.expand(a[0], a[1], a[2], a[3]).build());
        }
        // After cancel, even four equal arrays build null.
        e.cancel();
        assertNull(e.expand(one, one, one, one).build());
        assertTrue(e.isCancelled());
    }
}
