/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. The intent's action picks the job, and its
 * extras carry a file path, a maximum age or string-array resource ids. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so static helpers such as
 * getStatus and isLoadingOrExpanding can read it from any context. A successful load or expand
 * replaces the static current playlist, which later expand and save requests use as input. A
 * cancel request skips the queue in onStartCommand and aborts the running loader or expander.
 */
package com.landavia.mp3.nolemot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1614625220_57c13e54c1_PlaylistManager extends IntentService {
    /**
     * BROADCAST_PREFIX is built from this prefix too, while extras use the separate, shorter
     * EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.landavia.mp3.nolemot.Audioplayer_1614625220_57c13e54c1.PlaylistManager.";

    /**
     * Name of the private preferences file that holds the status under the key "STATUS", shared by
     * putStatus and getStatus.
     */
    private static final String PREFS_NAME = "com.landavia.mp3.nolemot.Audioplayer_1614625220_57c13e54c1.PlaylistManager";

    private static final String EXTRA_PREFIX =
            "com.landavia.mp3.nolemot.PlaylistManager.extra.";

    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Acted on in onStartCommand on the main thread, so it takes effect while a queued job is
     * still running.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Resource id of a string array; read with a default of 0 when the extra is absent, and passed
     * to getStringArray together with the other three array ids.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Saving after an expand also needs a non-empty EXTRA_FILENAME.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    /**
     * A long in milliseconds; zero or negative accepts a playlist of any age, and an absent extra
     * means 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it outlives a single service instance; replaced by a successful load or expand
     * and by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; the same holds for the fields below.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept so that cancel and onDestroy can reach the running loader; each load and each save
     * replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1614625220_57c13e54c1_PlaylistManager() {
        super("Audioplayer_1614625220_57c13e54c1_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check, so any saved timestamp is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1614625220_57c13e54c1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the loaded playlist only when the load finished without cancel or failure and passed
     * the age check; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filepath, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from the start of the load rather
                // than its end.
                long now = System.currentTimeMillis();
                loader.load(this, filepath);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the default max age of 86,400,000 and a timestamp 25 hours
                    // old, age is 90,000,000, which is too old, so the status becomes STALE and
                    // null is returned.
                    long age = now - loader.timestamp;
                    // A positive max age rejects playlists older than it or stamped in the future
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist here, before the caller broadcasts
                        // that it loaded.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                // A missing file is kept apart from other read errors, so receivers can tell
                // NOT_FOUND from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status; it stays UNKNOWN when the key has never been written. The stored
     * text comes from an enum name written by putStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String saved = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(saved);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null playlist, null or empty path, and an IOException all fall through to ERROR_SAVING plus
     * an error broadcast carrying the path.
     */
    private void savePlaylist(Playlist playlist, String filepath) {
        if (playlist != null && filepath != null && !"".equals(filepath)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field, so a cancel during the save sets its abort mode, while
            // onDestroy leaves a SAVING loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filepath);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filepath);
                return;
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filepath, null);
    }

    /**
     * Updates the in-memory copy and the persisted copy together, so the broadcasts and the static
     * helpers report the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filepath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filepath);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows, and a receiver calling getStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * Callers must call setStatus first, because the broadcast carries the current status name.
     */
    private void broadcastError(String filepath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filepath != null) {
            intent.putExtra(EXTRA_FILENAME, filepath);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1614625220_57c13e54c1_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted value rather than the instance field, so it works from a context that
     * holds no service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, which the platform runs before any intent is handled, so the broadcast
        // helpers never see it unset.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Aborts a loader that is still loading when the service stops, but not one that is
        // saving.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isStarted() || loader.isRunning())) {
            loader.abortMode = Playlist.PlaylistLoader.LoaderAbortMode.ABORT;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before any checks, so the static helpers report LOADING while the load runs.
                setStatus(PlaylistStatus.LOADING);
                String filepath = intent.getStringExtra(EXTRA_FILENAME);
                int defaultMaxAgeHours = 24;
                // The default is 24 × 3600 × 1000 = 86,400,000 ms, which fits in an int before it
                // is widened to long.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        (defaultMaxAgeHours * 3600 * 1000));
                Playlist playlist;
                if (filepath != null && !"".equals(filepath)) {
                    playlist = loadPlaylist(filepath, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filepath, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filepath);
                    } else {
                        // Reached on STALE, NOT_FOUND or ERROR_LOADING; the broadcast carries that
                        // status.
                        broadcastPlaylistNotLoaded(filepath);
                    }
                } else {
                    // A null or empty path is reported as a load error without calling the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filepath, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean savePlaylist = false;
                String filepath = null;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                // Expanding builds on the current playlist, so it needs an earlier successful
                // load, expand or setCurrentPlaylist call.
                Playlist basePlaylist = Audioplayer_1614625220_57c13e54c1_PlaylistManager.currentPlaylist;
                Playlist playlist = null;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = basePlaylist.id;
                    int defaultResId = 0;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, defaultResId);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultResId);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defaultResId);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defaultResId);
                    filepath = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist runs and reports ERROR_SAVING.
                    savePlaylist = !"".equals(filepath)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expand work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources stringResources = getResources();
                        if (stringResources != null) {
                            // Created from the base playlist's id and location, and kept in the
                            // field so that cancel can reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.location);
                            if (expander != null) {
                                String[] files = stringResources.getStringArray(filesResId);
                                String[] titles = stringResources.getStringArray(titlesResId);
                                String[] descriptions = stringResources.getStringArray(descriptionsResId);
                                String[] trackTypes = stringResources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the base playlist's title,
                                // description, image and author.
                                expander.title = basePlaylist.title;
                                expander.description = basePlaylist.description;
                                expander.imageUrl = basePlaylist.imageUrl;
                                expander.author = basePlaylist.author;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand wins over any playlist built before it
                    // was noticed.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Order matters: status first, then the audio service, then the broadcast,
                        // which also makes this the current playlist, and only then the optional
                        // save.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (savePlaylist) {
                            savePlaylist(playlist, filepath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here means the status changes
                // as soon as the job starts.
                setStatus(PlaylistStatus.SAVING);
                String filepath = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the current playlist is at the time this queued job runs.
                savePlaylist(Audioplayer_1614625220_57c13e54c1_PlaylistManager.currentPlaylist, filepath);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending, so a receiver that calls getCurrentPlaylist gets the new
            // playlist.
            Audioplayer_1614625220_57c13e54c1_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Setting the flag and aborting the loader and expander here, off the worker
                // queue, lets a job in progress see the cancel.
                cancelled = true;
                if (loader != null) {
                    loader.abortMode = Playlist.PlaylistLoader.LoaderAbortMode.ABORT;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The base call still queues the intent, so a cancel also reaches onHandleIntent, which
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filepath) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1614625220_57c13e54c1_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filepath);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filepath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status explains why nothing was loaded, such as STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filepath);
        broadcastManager.sendBroadcast(intent);
    }
}
