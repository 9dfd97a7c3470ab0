/*
 * Shows a list of tracks and, on a tap, a dialog of the track's tags, with artwork when a picture
 * URL is set. At start it registers for the playlist manager's broadcasts and asks it to load the
 * playlist file. A not-loaded reply triggers expansion from string arrays, while a loaded or
 * expanded reply fills the list from the manager's current playlist. A tap clears the info fields,
 * shows progress dialog 3 and starts an asynchronous fetch; its callback, through applyTrackInfo,
 * ends in one of three runnables on the main thread, each of which removes dialog 3. The info
 * fields are state shared with those classes and feed dialog 2 through updateTrackDisplay and
 * onCreateDialog.
 */
package com.landavia.mp3.nolemot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;

/**
 * Player screen: lists its playlist's tracks and shows a tapped track's info. The playlist comes
 * from the PlaylistManager of the same id: loaded from its file, or, on first start, expanded from
 * this screen's string arrays and saved. Dialog 2 shows the track's artwork when it has one.
 */
public class Audioplayer_1614625220_57c13e54c1 extends ListActivity {
    static final String PLAYLIST_FILE = "Audioplayer_1614625220_57c13e54c1.playlist";

    /** Set by the info fetch's error callback (TrackInfoCallback); null when the fetch went well. */
    String streamErrorMessage;
    /**
     * The info fields start empty and are reset by clearTrackState before each fetch.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    /** A file URL of the track's embedded picture; empty or null without one. */
    String infoArtworkUrl = "";
    String infoBitrate = "";
    String infoDescription = "";
    /** The text dialog 2 shows, built by updateTrackDisplay. */
    String infoText = "";
    /**
     * Set true just before dialog 2 shows new info, and reset before each fetch.
     */
    boolean trackInfoReady;

    private ArrayAdapter<AudioItem> adapter;

    /**
     * LocalBroadcastManager calls this on the main thread, so the adapter can be changed here
     * without a hand-off.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                // LOADED and EXPANDED both refill the list from scratch.
                adapter.clear();
                adapter.addAll(Audioplayer_1614625220_57c13e54c1_PlaylistManager.getCurrentPlaylist().tracks);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1);
        setListAdapter(adapter);
        String prefix = Audioplayer_1614625220_57c13e54c1_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        // Replies that carry CATEGORY_DEFAULT match only if the filter lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so the reply cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1614625220_57c13e54c1_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistered so that no reply reaches a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Builds the playlist from this screen's arrays on top of a base playlist, and saves it.
     */
    private void expandPlaylist() {
        // The id is this screen's own suffix, and the file is the same one the load asked for.
        Playlist base = new Playlist("57c13e54c1", PLAYLIST_FILE);
        base.title = getTitle().toString();
        // Made current before the request goes out; the receiver later reads the manager's current
        // playlist to fill the list.
        Audioplayer_1614625220_57c13e54c1_PlaylistManager.setCurrentPlaylist(base);
        Intent intent = new Intent(Audioplayer_1614625220_57c13e54c1_PlaylistManager.ACTION_EXPAND, null,
                this, Audioplayer_1614625220_57c13e54c1_PlaylistManager.class);
        intent.putExtra("com.landavia.mp3.nolemot.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1614625220_57c13e54c1_files);
        intent.putExtra("com.landavia.mp3.nolemot.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1614625220_57c13e54c1_titles);
        intent.putExtra("com.landavia.mp3.nolemot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1614625220_57c13e54c1_descriptions);
        intent.putExtra("com.landavia.mp3.nolemot.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1614625220_57c13e54c1_track_types);
        intent.putExtra("com.landavia.mp3.nolemot.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Asks the manager to save to PLAYLIST_FILE, the file that onCreate's load request reads.
        intent.putExtra("com.landavia.mp3.nolemot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        AudioItem item = adapter.getItem(position);
        // Cleared first, so an error left from the last fetch cannot steer this one into the error
        // toast.
        clearTrackState(this);
        // Progress dialog 3 stays until one of the result runnables removes it.
        showDialog(3);
        TrackInfoFetcher.fetch(item.url, new Audioplayer_1614625220_57c13e54c1_TrackInfoCallback(this, item));
    }

    /**
     * Runs on the fetcher's thread. Without info, ShowTrackInfoError reports a stored error and
     * ShowItemOnly shows the item alone; with info, the track's tags are read here and handed to
     * TrackDetailsCallback on the main thread.
     */
    static void applyTrackInfo(final Audioplayer_1614625220_57c13e54c1 outer, AudioItem item, TrackInfo info) {
        if (info == null) {
            if (outer.streamErrorMessage != null) {
                outer.runOnUiThread(new Audioplayer_1614625220_57c13e54c1_ShowTrackInfoError(outer));
            } else {
                outer.runOnUiThread(new Audioplayer_1614625220_57c13e54c1_ShowItemOnly(outer, item));
            }
            return;
        }
        // TrackDetails.read runs here, off the main thread; only its result crosses to the main
        // thread.
        final TrackDetails details = TrackDetails.read(outer, info.url);
        final TrackDetailsCallback callback = new Audioplayer_1614625220_57c13e54c1_TrackDetailsCallback(outer, item);
        outer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onTrackDetails(details);
            }
        });
    }

    static void clearTrackState(Audioplayer_1614625220_57c13e54c1 outer) {
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoArtworkUrl = "";
        outer.infoBitrate = "";
        outer.infoDescription = "";
        // A null error makes a later fetch without info show the item alone rather than the error.
        outer.streamErrorMessage = null;
        outer.trackInfoReady = false;
    }

    /**
     * One line for each info field that has a value.
     */
    static void updateTrackDisplay(Audioplayer_1614625220_57c13e54c1 outer) {
        StringBuilder text = new StringBuilder();
        // The title and artwork URL are left out: dialog 2 shows the title as its title and the
        // artwork as an image. For example, artist "A", album "", bitrate "B" and description "D"
        // give three lines: A, B, D.
        for (String value : new String[]{outer.infoArtist, outer.infoAlbum, outer.infoBitrate,
                outer.infoDescription}) {
            if (value != null && value.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(value);
            }
        }
        outer.infoText = text.toString();
    }

    /**
     * Dialog 2 is built anew at the next showDialog(2), from the current fields.
     */
    static void prepareDialog(Audioplayer_1614625220_57c13e54c1 outer) {
        // showDialog caches a managed dialog. Removing it makes onCreateDialog run again; without
        // this the previous track's text and artwork would show.
        outer.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Title, text and artwork URL are read only here, when the dialog is built.
        if (id == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null);
            // Without a URL the dialog is text alone.
            if (infoArtworkUrl != null && infoArtworkUrl.length() > 0) {
                ImageView artwork = new ImageView(this);
                // Keeps the picture's aspect ratio when the view sizes itself.
                artwork.setAdjustViewBounds(true);
                // The bare view measures 0 high, and Glide waits for a size: the load brings its own.
                int size = (int) (200 * getResources().getDisplayMetrics().density);
                // At density 2.0 the requested size is 400 by 400 pixels. Glide.with(this) ties
                // the load to this activity's lifecycle.
                Glide.with(this).load(infoArtworkUrl).override(size, size).into(artwork);
                builder.setView(artwork);
            }
            // Other ids go to the base class after the progress branch.
            return builder.create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
