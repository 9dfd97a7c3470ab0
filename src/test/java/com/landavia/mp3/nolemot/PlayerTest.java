/*
 * Shared cases for the player screens; a subclass names the activity class and the tag lines its
 * info dialog shows, and inherits every test. start() builds the screen and waits for its list to
 * fill. tap() points the first track at a URL served by TrackInfoFetcherTest and clicks it, which
 * opens progress dialog 3. awaitInfo() then expects dialog 3 to be gone and info dialog 2 to show
 * the track's title, with the tag lines followed by the description as its message.
 */
package com.landavia.mp3.nolemot;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The jobs both player screens share; a subclass names the screen. */
public abstract class PlayerTest {
    /**
     * One host per test instance; its await delivers started services and idles the main looper
     * while a condition is pending.
     */
    final ServiceHost host = new ServiceHost();
    ListActivity a;
    AudioItem item;

    abstract Class<? extends ListActivity> screen();

    /** The lines dialog 2 shows for the tags that tag() gives. */
    abstract String tags();

    ListActivity start() {
        // setup() takes the activity through create, start and resume; a is updated, so tap and
        // awaitInfo act on the newest screen.
        ListActivity s = a = Robolectric.buildActivity(screen()).setup().get();
        host.await(() -> s.getListView().getCount() > 0);
        return s;
    }

    /** Taps the first track, served at url: the progress dialog shows. */
    void tap(String url) {
        item = (AudioItem) a.getListView().getItemAtPosition(0);
        // Overwriting the item's url before the click sends the track-info fetch to the test
        // server.
        item.url = url;
        a.getListView().performItemClick(null, 0, 0);
        Dialog p = shadowOf(a).getDialogById(3);
        assertTrue(p instanceof ProgressDialog && p.isShowing());
    }

    /** Gives the track at url the tags artist Ann, album Alb, genre Jazz. */
    static void tag(String url) {
        // The shadow retriever returns these values only for this exact URL string.
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Alb");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_GENRE, "Jazz");
    }

    /** Robolectric's removeDialog drops the dialog without dismissing it: check that it's gone. */
    void awaitInfo(String text) {
        host.await(() -> shadowOf(a).getDialogById(2) != null);
        AlertDialog d = (AlertDialog) shadowOf(a).getDialogById(2);
        // The info dialog must be showing and the progress dialog removed.
        assertTrue(d.isShowing() && shadowOf(a).getDialogById(3) == null);
        assertEquals(item.title, shadowOf(d).getTitle().toString());
        // The message is the tag lines followed by the description; an empty text means no tag
        // lines were shown.
        assertEquals(text + item.description, shadowOf(d).getMessage().toString());
    }

    @Test
    public void expandsSavesThenLoadsAndListsTitles() {
        // This screen's PlaylistManager broadcasts under a prefix built from the screen's full
        // class name.
        String prefix = screen().getName() + ".PlaylistManager.broadcast.";
        host.record(prefix + "PLAYLIST_SAVED", prefix + "PLAYLIST_LOADED");
        start();
        // The first start saves the expanded playlist; the second activity built below then loads
        // it.
        host.awaitBroadcast(prefix + "PLAYLIST_SAVED");
        ListView list = start().getListView();
        host.awaitBroadcast(prefix + "PLAYLIST_LOADED");
        Resources r = host.app.getResources();
        // The titles array is looked up by name, as the screen's simple class name plus _titles.
        String[] titles = r.getStringArray(r.getIdentifier(screen().getSimpleName() + "_titles", "array", host.app.getPackageName()));
        assertEquals(titles.length, list.getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
    }

    @Test
    public void fileShowsTagsOfFinalUrl() throws Exception {
        String base = TrackInfoFetcherTest.serve();
        // The tags are registered for /f, but the track is tapped at /r. The tags can only appear
        // if the info is read at the URL that /r finally leads to.
        tag(base + "/f");
        start();
        tap(base + "/r");
        awaitInfo(tags());
    }

    @Test
    public void streamShowsDescriptionOnly() throws Exception {
        String url = TrackInfoFetcherTest.serve() + "/s";
        // /s is tagged, yet the expected text is empty: for this URL only the description is
        // shown.
        tag(url);
        start();
        tap(url);
        awaitInfo("");
    }

    @Test
    public void httpErrorOrNoConnectionToasts() throws Exception {
        start();
        // An HTTP error and an unreachable address must both close the progress dialog and show
        // the same toast.
        for (String url : new String[]{TrackInfoFetcherTest.serve() + "/e", TrackInfoFetcherTest.dead()}) {
            // The toast count is taken before each tap, so the wait needs a new toast rather than
            // the one from the previous round.
            int n = ShadowToast.shownToastCount();
            tap(url);
            host.await(() -> ShadowToast.shownToastCount() > n);
            assertNull(shadowOf(a).getDialogById(3));
            assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }
}
