/*
 * Runs each PlaylistManager service, chosen by reflection from the parameters, through its
 * intents: expanding resource arrays into the playlist, saving it, loading it back, cancelling,
 * and reading the stored status. Each test gets a new ServiceHost that records the manager's
 * broadcasts, whose actions start with the manager's own prefix. Each test also clears
 * AudioService.playlist, which the manager sets on expanding or loading. next() takes each
 * broadcast off the record, so a later call for the same name only sees a newer one.
 */
package com.landavia.mp3.nolemot;

import static com.landavia.mp3.nolemot.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of each PlaylistManager, started with its intents. The adapter reaches a manager's own
 * statics by name; the parameters are its id, the name of its playlist accessors and whose arrays
 * it expands.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's extra keys, used both for the extras sent and for those read from
     * its broadcasts.
     */
    static final String X = "com.landavia.mp3.nolemot.PlaylistManager.extra.";
    /**
     * This order matters: expand() passes the arrays in it, and the expected track strings join
     * them in the same order.
     */
    static final String[] KINDS = {"files", "titles", "descriptions", "track_types"};
    final Class<?> c;
    final String pl, res;
    ServiceHost h;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {"1614624518_e9c8b15c21", "Last", "1614624855_9124d234b0"},
                {"1614624855_9124d234b0", "Current", "1614624855_9124d234b0"},
                {"1614625220_57c13e54c1", "Current", "1614625220_57c13e54c1"}});
    }

    public PlaylistManagerTest(String id, String pl, String res) throws Exception {
        // The manager class is found from its id by naming convention; a wrong id fails the
        // constructor with ClassNotFoundException.
        c = Class.forName("com.landavia.mp3.nolemot.Audioplayer_" + id + "_PlaylistManager");
        this.pl = pl;
        this.res = res;
    }

    Object call(String m, Object... a) throws Exception {
        // Matches on the method name only and invokes it as a static method with the given
        // arguments; an unknown name throws NoSuchMethodException.
        for (Method x : c.getDeclaredMethods()) {
            if (x.getName().equals(m)) return x.invoke(null, a);
        }
        throw new NoSuchMethodException(m);
    }

    String b(String name) throws Exception {
        // Broadcast actions are the manager's action prefix, then 'broadcast.', then the name.
        return call("getActionPrefix") + "broadcast." + name;
    }

    @Before
    public void host() throws Exception {
        h = new ServiceHost().record(b("PLAYLIST_LOADED"), b("PLAYLIST_NOT_LOADED"),
                b("PLAYLIST_EXPANDED"), b("PLAYLIST_SAVED"), b("ERROR"));
        // Cleared so the assertSame checks only pass if the manager itself set the playlist.
        AudioService.playlist = null;
    }

    @After
    public void end() {
        h.destroy();
    }

    /** Awaits the broadcast, takes it off the record and gives its extra. */
    String next(String name, String extra) throws Exception {
        Intent i = h.awaitBroadcast(b(name));
        // Removing the broadcast keeps a later next() or find() for the same action from returning
        // it again.
        h.broadcasts.remove(i);
        return i.getStringExtra(X + extra);
    }

    PlaylistStatus st() throws Exception {
        return (PlaylistStatus) call("getStatus", h.app);
    }

    void set(Playlist p) throws Exception {
        call("set" + pl + "Playlist", p);
    }

    Playlist get() throws Exception {
        return (Playlist) call("get" + pl + "Playlist");
    }

    Intent in(String action) throws Exception {
        // Action strings are read from the manager's public static ACTION_ fields.
        return new Intent((String) c.getField("ACTION_" + action).get(null), null, h.app, c);
    }

    Intent load(String file) throws Exception {
        return (Intent) call("createLoadIntent", h.app, file);
    }

    int arr(String kind) throws Exception {
        // Array ids are read from the generated R.array fields named Audioplayer_ plus the res
        // parameter plus the kind.
        return R.array.class.getField("Audioplayer_" + res + "_" + kind).getInt(null);
    }

    Intent expand() throws Exception {
        Intent i = in("EXPAND");
        for (String k : KINDS) {
            // Each array id goes in under its kind in upper case, as FILES_RES_ID, TITLES_RES_ID
            // and so on.
            i.putExtra(X + k.toUpperCase() + "_RES_ID", arr(k));
        }
        return i;
    }

    void write(String file) throws Exception {
        try (OutputStream o = h.app.openFileOutput(file, 0)) {
            // A minimal lenient-JSON playlist with timestamp 1, which the load test then finds
            // STALE against a max age of one minute.
            o.write("{id:i,location:l,timestamp:1,tracks:[{url:u}]}".getBytes());
        }
    }

    static Playlist base() {
        Playlist p = new Playlist("id", "loc");
        p.title = "T";
        p.imageUrl = "I";
        p.description = "D";
        p.author = "A";
        p.tracks.add(new AudioItem("u", "t", "d", "y"));
        return p;
    }

    static String s(Playlist p) {
        // Flattens the playlist's own fields and each track's fields into one string, so two
        // playlists compare with a single assertEquals.
        String s = String.join(",", p.id, p.location, p.title, p.imageUrl, p.description, p.author);
        for (AudioItem t : p.tracks) s += "|" + String.join(",", t.url, t.title, t.description, t.type);
        return s;
    }

    @Test
    public void expandsAndSaves_thenLoadsTheFileInAFreshState() throws Exception {
        set(base());
        // One EXPAND intent both expands and, through SAVE_AFTER_EXPANDING, saves to e.json, so
        // EXPANDED comes before SAVED.
        h.start(expand().putExtra(X + "SAVE_AFTER_EXPANDING", true).putExtra(X + "FILENAME", "e.json"));
        assertEquals("id", next("PLAYLIST_EXPANDED", "PLAYLIST_ID"));
        assertEquals("e.json", next("PLAYLIST_SAVED", "FILENAME"));
        assertEquals(SAVED, st());
        // The expected string keeps base's own fields, but its one track 'u,t,d,y' is replaced by
        // one track per array index, built from the four resource arrays.
        String want = "id,loc,T,I,D,A";
        String[][] a = new String[4][];
        for (int k = 0; k < 4; k++) {
            a[k] = h.app.getResources().getStringArray(arr(KINDS[k]));
        }
        for (int i = 0; i < a[0].length; i++) want += "|" + String.join(",", a[0][i], a[1][i], a[2][i], a[3][i]);
        assertEquals(want, s(get()));
        assertSame(get(), AudioService.playlist);

        set(null);
        // Services are destroyed and a new host is made, so the load must read e.json rather than
        // reuse memory.
        end();
        host();
        h.start(load("e.json"));
        assertEquals("id", next("PLAYLIST_LOADED", "PLAYLIST_ID"));
        assertEquals(want, s(get()));
        // A playlist loaded from a file has status FRESH, not SAVED.
        assertEquals(FRESH, st());
        assertSame(get(), AudioService.playlist);
    }

    @Test
    public void expandWithoutPlaylistIsAnError() throws Exception {
        set(null);
        h.start(expand());
        assertEquals("ERROR_EXPANDING", next("ERROR", "STATUS"));
        assertNull(get());
    }

    @Test
    public void loadReportsMissingStaleBrokenAndUnnamedFiles() throws Exception {
        h.start(load("none.json"));
        assertEquals("NOT_FOUND", next("PLAYLIST_NOT_LOADED", "STATUS"));
        write("old.json");
        // With a one-minute max age, the file with timestamp 1 is reported STALE instead of
        // loaded.
        h.start(load("old.json").putExtra(X + "MAX_AGE_MILLISECS", 60000L));
        assertEquals("STALE", next("PLAYLIST_NOT_LOADED", "STATUS"));
        try (OutputStream o = h.app.openFileOutput("broken.json", 0)) {
            o.write("{id:".getBytes());
        }
        h.start(load("broken.json"));
        assertEquals("ERROR_LOADING", next("PLAYLIST_NOT_LOADED", "STATUS"));
        // An empty file name is reported as an ERROR broadcast, not as PLAYLIST_NOT_LOADED.
        h.start(load(""));
        assertEquals("ERROR_LOADING", next("ERROR", "STATUS"));
    }

    @Test
    public void savesTheCurrentPlaylistOrReportsWhyNot() throws Exception {
        set(base());
        h.start(in("SAVE").putExtra(X + "FILENAME", "s.json"));
        assertEquals("s.json", next("PLAYLIST_SAVED", "FILENAME"));
        Playlist.PlaylistLoader l = new Playlist.PlaylistLoader();
        l.load(h.app, "s.json");
        // The saved file reads back through a fresh PlaylistLoader equal to base.
        assertEquals(s(base()), s(l.getPlaylist(h.app)));
        // A save with no FILENAME extra fails with ERROR_SAVING, as does a save with a name but no
        // playlist.
        h.start(in("SAVE"));
        assertEquals("ERROR_SAVING", next("ERROR", "STATUS"));
        set(null);
        h.start(in("SAVE").putExtra(X + "FILENAME", "s.json"));
        assertEquals("ERROR_SAVING", next("ERROR", "STATUS"));
    }

    @Test
    public void cancelEndsTheQueuedLoadAndExpansion() throws Exception {
        write("c.json");
        Playlist p = base();
        set(p);
        // A cancel sent first makes both the load and the expansion sent after it report their
        // cancelled status instead of running.
        h.start(in("CANCEL"));
        h.start(load("c.json"));
        assertEquals("CANCELLED_LOADING", next("ERROR", "STATUS"));
        h.start(expand());
        assertEquals("CANCELLED_EXPANDING", next("ERROR", "STATUS"));
        // Once the worker is idle, no second report has followed.
        Looper worker = ReflectionHelpers.getField(h.service(c.asSubclass(Service.class)), "mServiceLooper");
        shadowOf(worker).idle();
        // next() removed both earlier ERROR broadcasts, so anything found here would be a second
        // report.
        assertNull(h.find(b("ERROR")));
        assertEquals(CANCELLED_EXPANDING, st());
        // The playlist set before the cancel is still the same object.
        assertSame(p, get());
    }

    @Test
    public void statusChecksReadTheStoredStatus() throws Exception {
        assertEquals(UNKNOWN, st());
        String name = (String) call("getActionPrefix");
        // The status is stored in SharedPreferences named after the action prefix minus its last
        // character, under the key STATUS.
        SharedPreferences prefs = h.app.getSharedPreferences(name.substring(0, name.length() - 1), 0);
        for (PlaylistStatus s : PlaylistStatus.values()) {
            prefs.edit().putString("STATUS", s.name()).commit();
            assertEquals(s, st());
            // Each check is true just for its statuses, e.g. EXPANDING makes all three true and
            // SAVING only the last one.
            assertEquals(s == LOADING || s == EXPANDING, call("isLoadingOrExpanding", h.app));
            assertEquals(s == EXPANDING, call("isExpanding", h.app));
            assertEquals(s == SAVING || s == EXPANDING, call("isSavingOrExpanding", h.app));
        }
    }
}
