/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * picking the job from the incoming intent's action. The playlist being worked on is kept in the
 * static currentPlaylist: a load sets it, an expand reads it and then replaces it, and a save
 * writes it to a file. Each step writes a PlaylistStatus to shared preferences, which the static
 * helpers read from any context. Outcomes go out as local broadcasts. A cancel intent is caught in
 * onStartCommand on the main thread, so it can flag the loader or expander while the worker is
 * still running them.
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

/**
 * This service takes care of loading, expanding and saving playlists. It keeps
 * its status in the shared preferences, reports results via local broadcasts
 * and sets cancellation flags for the running task.
 */
public class Audioplayer_1614624855_9124d234b0_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share the prefix returned by getActionPrefix, so one receiver filter
     * can match all of them; the extras below use a different prefix.
     */
    public static final String ACTION_LOAD = "com.landavia.mp3.nolemot.Audioplayer_1614624855_9124d234b0.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.landavia.mp3.nolemot.Audioplayer_1614624855_9124d234b0.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.landavia.mp3.nolemot.Audioplayer_1614624855_9124d234b0.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.landavia.mp3.nolemot.Audioplayer_1614624855_9124d234b0.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.landavia.mp3.nolemot.Audioplayer_1614624855_9124d234b0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.landavia.mp3.nolemot.Audioplayer_1614624855_9124d234b0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.landavia.mp3.nolemot.Audioplayer_1614624855_9124d234b0.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.landavia.mp3.nolemot.Audioplayer_1614624855_9124d234b0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.landavia.mp3.nolemot.Audioplayer_1614624855_9124d234b0.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys are private except STATUS and PLAYLIST_ID, which receivers read from the
     * broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.landavia.mp3.nolemot.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.landavia.mp3.nolemot.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.landavia.mp3.nolemot.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.landavia.mp3.nolemot.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.landavia.mp3.nolemot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.landavia.mp3.nolemot.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.landavia.mp3.nolemot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.landavia.mp3.nolemot.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.landavia.mp3.nolemot.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The status is stored under a single key in this preferences file, so each setStatus
     * overwrites the previous value.
     */
    private static final String PREFS_NAME = "com.landavia.mp3.nolemot.Audioplayer_1614624855_9124d234b0.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * This field mirrors the stored status for this instance; broadcastError reads it, so every
     * call to it must come after the matching setStatus.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread, so
     * it is volatile; nothing shown resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader was created last, whether for loading or saving; onStartCommand and
     * onDestroy reach it here to abort it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    public Audioplayer_1614624855_9124d234b0_PlaylistManager() {
        super("Audioplayer_1614624855_9124d234b0_PlaylistManager");
        // Only the in-memory field starts as UNKNOWN; preferences are untouched until the first
        // setStatus.
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * @return An intent which starts this service to load the given playlist file
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, 
                context, Audioplayer_1614624855_9124d234b0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist; without this extra,
        // onHandleIntent uses 86400000 ms, which is 24 hours.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null on any failure. A cancelled loader leaves the status as the caller set it, which
     * is LOADING when called from onHandleIntent; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus failureStatus;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load runs, so the age is measured from when loading
                // started rather than from when it finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ( !loader.isCancelled() && !loader.hasFailed() ) {
                    long age = now - loader.timestamp;
                    // Example: now = 10,000, timestamp = 4,000, so age = 6,000; with maxAgeMillis
                    // 5,000 the result is STALE, and with 0 the playlist is FRESH. A timestamp
                    // later than now gives a negative age, which is STALE unless the check is off.
                    if ( maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis) ) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if ( loader.hasFailed() ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException e) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after an exception; the try block returns directly on every other path.
            setStatus(failureStatus);
        }
        return playlist;
    }
    
    /**
     * Sends the current status name along with whichever of the filename or playlist id is
     * present; a null argument is simply left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if ( playlistId != null ) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Reads the stored status rather than the instance field, so it works without a running
     * service. Before any status has been written it returns UNKNOWN. A stored string that is not
     * an enum name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ( prefs != null && prefs.contains(PREFS_STATUS) ) {
            String s = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }
    
    /**
     * Returns the common prefix of this service's action names. Can be used
     * to set up a BroadcastReceiver accordingly.
     */
    public static String getActionPrefix() {
        return "com.landavia.mp3.nolemot.Audioplayer_1614624855_9124d234b0.PlaylistManager.";
    }
    
    /**
     * Updates the field and commits to preferences synchronously, so a later getStatus from
     * another component sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatus(PREFS_STATUS, s);
    }
    
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString(key, status.name());
                // commit blocks until the write finishes; this runs on the IntentService worker
                // thread, not the main thread.
                editor.commit();
            }
        }
    }
    
    /**
     * Returns the current playlist which can be loaded or expanded by this service
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast, without creating a loader. Otherwise status goes SAVING, then SAVED or
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( playlist == null || filename == null || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so onStartCommand can reach the saving loader;
            // onDestroy skips aborting it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * All three status checks read preferences on every call, so they reflect the most recent
     * setStatus from any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Setting up broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // If the service is being destroyed, a running loader (unless saving) and a running expander are aborted.
        if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isStarted() || loader.isRunning() ) ) {
            loader.abortMode = Playlist.PlaylistLoader.LoaderAbortMode.ABORT;
        }
        if ( expander != null && ( expander.isStarted() || expander.isRunning() ) ){
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so even an empty filename
                // briefly shows LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ( filename != null && ! "".equals(filename) ) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancel flag wins over the result, including one set on a leftover
                    // expander. A cancelled loader leaves the status at LOADING, and this branch
                    // replaces it with CANCELLED_LOADING.
                    if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ( playlist == null ) {
                        // loading playlist from file not possible
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point the status is NOT_FOUND, ERROR_LOADING or STALE.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if ( playlist != null ) {
                        // Playlist was successfully loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success; a failed or cancelled load
                        // keeps the previous one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ( ACTION_EXPAND.equals(action) ) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist input = currentPlaylist;
                // Expanding needs an earlier successful load, or a setCurrentPlaylist call, to
                // have filled currentPlaylist.
                if ( input == null ) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = input.id;
                    Playlist expandedPlaylist = null;
                    // The ids default to 0 when the extras are missing; getStringArray throws
                    // Resources.NotFoundException for an id that is not an array resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saving can still be
                    // requested; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = 
                            ! "".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the job before any expander is
                    // created.
                    if ( cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, input.id);
                        return;
                    } else {
                        Resources resources = null;
                        if ( input != null ) {
                            resources = getResources();
                        }
                        if ( resources != null ) {
                            // The expander takes the id and location from the input playlist, and
                            // the fields below copy its metadata, so the expanded playlist keeps
                            // them.
                            expander = new Playlist.PlaylistExpander(input.id, input.location);
                            if ( expander != null ) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = input.title;
                                expander.imageUrl = input.imageUrl;
                                expander.description = input.description;
                                expander.author = input.author;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // expander.cancel() from onStartCommand or onDestroy is detected here after
                    // expand returns, so a partly built result is thrown away.
                    if ( expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if ( expandedPlaylist == null ) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Successfully expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(expandedPlaylist); // notify the service about the change
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is swapped before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist get the expanded one. The broadcast carries
                        // only the id, not the filename.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if ( saveAfterExpanding ) {
                            // Saving the expanded playlist to the specified file
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if ( ACTION_SAVE.equals(action) ) {
                // savePlaylist sets SAVING again on its own; this earlier write matters only for
                // its null-argument path, which moves straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if ( ACTION_CANCEL.equals(action) ) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * IntentService calls this on the main thread for every start, while onHandleIntent works
     * through earlier intents one at a time. Acting on CANCEL here lets it reach the job that is
     * already running instead of waiting in the queue behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null ) {
            String action = intent.getAction();
            if ( ACTION_CANCEL.equals(action) ) {
                cancelled = true;
                // aborting any running loader task
                if ( loader != null ) {
                    // Only the mode is changed here; the loader's own code has to check it for the
                    // abort to take effect.
                    loader.abortMode = Playlist.PlaylistLoader.LoaderAbortMode.ABORT;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued, and onHandleIntent ignores it
        // when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
