/*
 * A playlist's metadata and ordered tracks, plus two builders that share a private state enum.
 * PlaylistLoader parses a JSON file from the app's private files into a new Playlist, or writes
 * its playlist back with a fresh timestamp. PlaylistExpander zips four parallel string arrays into
 * tracks. Both check a stop flag between tracks so another thread can cancel, and both expose a
 * result only after every track is in.
 */
package com.landavia.mp3.nolemot;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as JSON in an app file;
 * PlaylistExpander builds it from the string arrays of a screen.
 */
public class Playlist {
    public final String id;
    public final String location;
    public String title = "";
    public String imageUrl = "";
    public String description = "";
    public String author = "";
    /**
     * The list reference is final but its contents are not; builders append in JSON or array
     * order.
     */
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String location) {
        this.id = id;
        this.location = location;
    }

    /**
     * The loader moves from IDLE through STARTED and RUNNING to FINISHED, CANCELLED or FAILED. The
     * expander only ever sets STARTED, RUNNING and FINISHED.
     */
    private enum State { IDLE, STARTED, RUNNING, FINISHED, CANCELLED, FAILED }

    public static class PlaylistLoader {
        public enum LoaderAbortMode { NONE, ABORT }

        /**
         * Set from another thread to stop a load; it is seen between tracks.
         */
        public volatile LoaderAbortMode abortMode = LoaderAbortMode.NONE;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * volatile so the state queries see changes made by a load or save on another thread.
         */
        private volatile State state = State.IDLE;
        /**
         * Set by the saving constructor or by a finished load; a cancelled or failed load keeps
         * the previous value.
         */
        private Playlist playlist;

        /**
         * A loader for load only: calling save before a load has finished dereferences a null
         * playlist.
         */
        public PlaylistLoader() {
        }

        /**
         * A loader that saves the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException and a read error IOException; a file that
         * can't be parsed leaves the loader failed, and an abort leaves it cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.STARTED;
            File file = context.getFileStreamPath(filename);
            // The whole file is read into one array sized by its length.
            byte[] data = new byte[(int) file.length()];
            // A missing file or a read error throws out of load here, leaving the state at
            // STARTED.
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            state = State.RUNNING;
            try {
                JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
                // getString and getLong throw JSONException for a missing id, location, timestamp
                // or tracks, which ends as FAILED. optString gives "" for a missing title,
                // imageUrl, description or author.
                Playlist loaded = new Playlist(root.getString("id"), root.getString("location"));
                loaded.title = root.optString("title");
                loaded.imageUrl = root.optString("imageUrl");
                loaded.description = root.optString("description");
                loaded.author = root.optString("author");
                // timestamp is set before the tracks are read, so a cancelled or failed run can
                // leave the new time beside the old playlist.
                timestamp = root.getLong("timestamp");
                JSONArray tracks = root.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); ++i) {
                    // The abort is checked before each track, so a file with no tracks always
                    // finishes, whatever abortMode is.
                    if (abortMode == LoaderAbortMode.ABORT) {
                        state = State.CANCELLED;
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    // A track missing any of its keys gets "" for that key rather than failing the
                    // load.
                    loaded.tracks.add(new AudioItem(track.optString("url"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                playlist = loaded;
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        /**
         * Writes the playlist with the time of saving, which becomes timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // The time is taken before the JSON is built, so the stored value and the timestamp
            // field agree.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                text = new JSONObject().put("id", playlist.id).put("location", playlist.location)
                        .put("title", playlist.title).put("imageUrl", playlist.imageUrl)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("timestamp", timestamp).put("tracks", tracks).toString();
            } catch (JSONException e) {
                // A JSON error sets FAILED and is rethrown as IOException before any file is
                // opened.
                state = State.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces an existing file of this name. An IOException from opening or
            // writing leaves the state at RUNNING.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            state = State.FINISHED;
        }

        public boolean isStarted() {
            return state == State.STARTED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * The loaded playlist, null until a load has finished.
         */
        public Playlist getPlaylist(Context context) {
            // Null while a load runs, after a cancel or failure, and on a saving loader until its
            // save finishes; after a save it returns the saved playlist.
            return (state == State.FINISHED) ? playlist : null;
        }
    }

    public static class PlaylistExpander {
        private final String id;
        private final String location;
        public String title = "";
        public String imageUrl = "";
        public String description = "";
        public String author = "";
        /**
         * volatile so a cancel from another thread is seen by the running loop.
         */
        private volatile boolean cancelled;
        private volatile State state = State.IDLE;
        private Playlist playlist;

        public PlaylistExpander(String id, String location) {
            this.id = id;
            this.location = location;
        }

        /**
         * One track per index of the four arrays. Arrays of different lengths, or a cancel, which
         * is seen between tracks, leave no playlist.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.STARTED;
            // The previous result is dropped at the start, so build gives null during a run and
            // after one that produced nothing.
            playlist = null;
            int count = files.length;
            // Lengths of 3, 3, 3 and 2 skip this block: the state still becomes FINISHED, but
            // build returns null.
            if (titles.length == count && descriptions.length == count && trackTypes.length == count) {
                state = State.RUNNING;
                Playlist expanded = new Playlist(id, location);
                // The metadata is copied from the public fields at this moment, so they must be
                // set before expand.
                expanded.title = title;
                expanded.imageUrl = imageUrl;
                expanded.description = description;
                expanded.author = author;
                // cancelled is never reset, so once cancelled this expander builds nothing on any
                // later call.
                for (int i = 0; i < count && !cancelled; ++i) {
                    expanded.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
                if (!cancelled) {
                    playlist = expanded;
                }
            }
            // FINISHED is set in every case, including mismatched lengths and a cancel; build and
            // isCancelled tell these apart.
            state = State.FINISHED;
            return this;
        }

        /**
         * The expanded playlist, or null.
         */
        public Playlist build() {
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStarted() {
            return state == State.STARTED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
