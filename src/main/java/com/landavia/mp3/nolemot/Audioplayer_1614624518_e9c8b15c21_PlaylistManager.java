/*
 * Runs playlist load, expand, save and cancel requests as a queued background service, each
 * started by an intent whose action picks the work. Load and save go through a PlaylistLoader,
 * expand goes through a PlaylistExpander built from the last loaded playlist plus string-array
 * resources, and the results are announced as local broadcasts. Every step writes a PlaylistStatus
 * both to a field and to shared preferences, so the static helpers can read the state from other
 * components. The static lastPlaylist carries the result of one request to the next, so an expand
 * or save needs an earlier load or setLastPlaylist.
 */
package com.landavia.mp3.nolemot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.landavia.mp3.nolemot.Playlist.PlaylistExpander;
import com.landavia.mp3.nolemot.Playlist.PlaylistLoader;
import com.landavia.mp3.nolemot.Playlist.PlaylistLoader.LoaderAbortMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1614624518_e9c8b15c21_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers of getLastPlaylist and setLastPlaylist; a load sets
     * it, an expand reads it as the base and then replaces it, and a save writes it out.
     */
    private static Playlist lastPlaylist;
    /**
     * Volatile because onStartCommand, on the main thread, aborts or cancels these objects while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * send its name so receivers learn why the request ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1614624518_e9c8b15c21_PlaylistManager() {
		super("Audioplayer_1614624518_e9c8b15c21_PlaylistManager");
	}
	
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1614624518_e9c8b15c21_PlaylistManager.class);
    	loadIntent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns off the age check in loadPlaylist, so a load started from this
    	// intent is never reported as STALE.
    	loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return loadIntent;
    }

    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// savePlaylist also stores its loader in this field, so while the status is SAVING the
		// loader is left running rather than given the abort mode.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
			loader.abortMode = LoaderAbortMode.ABORT;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        } 
        
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Without the extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
        	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
        	if (filename == null || "".equals(filename)) {
        		// Return error
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        	// loadPlaylist returns null on a cancelled load without changing the status, so
        	// cancellation is told apart here from the flag set by onStartCommand or from the
        	// loader or expander.
        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	if (playlist != null) {
		        // Broadcast playlist loaded
		    	if (playlist != null) {
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        lastPlaylist = playlist;
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        broadcastManager.sendBroadcast(broadcastIntent);
		    	}
        		return;	
        	}
	        // Reached for a stale, missing or failed file; the status set inside loadPlaylist (for
	        // example STALE or NOT_FOUND) goes out in EXTRA_STATUS.
	        Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        broadcastManager.sendBroadcast(broadcastIntent);

        } else if (ACTION_EXPAND.equals(action)) {
        	Playlist basePlaylist = null;
        	String[] filenames = null;
        	String[] titles = null;
        	String[] descriptions = null;
        	String[] trackTypeStrs = null;
        	String filename = null;
        	boolean saveAfterExpanding = false;
        	Playlist playlist = null;
        	setStatus(PlaylistStatus.EXPANDING);
    		// The expansion base is whatever the last load, expand or setLastPlaylist left; with
    		// none, the request ends as ERROR_EXPANDING with neither filename nor id in the
    		// broadcast.
    		basePlaylist = lastPlaylist;
    		if (basePlaylist != null) {
	    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    		filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// Only an empty string turns saving off here; a null filename with the flag true
	    		// still sets saveAfterExpanding, and savePlaylist then reports ERROR_SAVING.
	    		saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        	if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, basePlaylist.id);
	        		return;
	        	} else if (basePlaylist != null) {
	        		Resources resources = getResources();
	        		if (resources != null) {
		        		// The expander takes id and location from the base playlist. The other
		        		// metadata is copied field by field below.
		        		expander = new PlaylistExpander(basePlaylist.id, basePlaylist.location);
		        		if (expander != null) {
		        			// The four arrays are passed to expand side by side, each looked up
		        			// from its resource id extra.
		        			filenames = resources.getStringArray(filesResId);
		        			titles = resources.getStringArray(titlesResId);
		        			descriptions = resources.getStringArray(descriptionsResId);
		        			trackTypeStrs = resources.getStringArray(trackTypesResId);
		            		expander.description = basePlaylist.description;
		            		expander.author = basePlaylist.author;
		            		expander.title = basePlaylist.title;
		            		expander.imageUrl = basePlaylist.imageUrl;
		            		playlist = expander.expand(filenames, titles, descriptions, trackTypeStrs).build();
		        		}
	        		}
	        	}
        	} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	// Checked after expand returns because onStartCommand can cancel the expander while
        	// expand is running.
        	if (expander != null && expander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, basePlaylist.id);
        		return;
        	}
    		if (playlist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, basePlaylist.id);
        		return;
    		}
        	// The audio service is told about the expanded playlist, which then becomes
        	// lastPlaylist.
        	setStatus(PlaylistStatus.EXPANDED);
	        // Notify audio service
	        AudioService.onPlaylistExpanded(playlist);
        	// Broadcast playlist expanded
	    	if (playlist != null) {
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        // Replacing lastPlaylist here means a later ACTION_SAVE, or the save just below,
		        // writes the expanded playlist.
		        lastPlaylist = playlist;
		        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        broadcastManager.sendBroadcast(broadcastIntent);
	    	}
    		// Saving runs after the expanded broadcast, so receivers hear of the expansion even if
    		// the save then fails.
    		if (saveAfterExpanding) {
                // Save the updated playlist.
    			savePlaylist(playlist, filename);
    		}

    	} else if (ACTION_CANCEL.equals(action)) {
    		// Cancellation is handled in onStartCommand.
    	} else if (ACTION_SAVE.equals(action)) {
        	// Saves whatever lastPlaylist holds at the moment this intent is handled, which may be
        	// the result of an earlier expand.
        	setStatus(PlaylistStatus.SAVING);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
    		savePlaylist(lastPlaylist, filename);
    	}
	}
	
 	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
 		if (intent != null) {
 	        String action = intent.getAction();
 	        if (ACTION_CANCEL.equals(action)) {
 	        	cancelled = true;
 	    		if (loader != null) {
 	    			loader.abortMode = LoaderAbortMode.ABORT;
 	    		}
 	    		if (expander != null) {
 	    			expander.cancel();
 	    		}
 	        	stopSelf();
 	        }
 		}
        // The cancel intent is still queued by the superclass and reaches onHandleIntent, where
        // its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the load is cancelled, fails, is too old or throws. A cancelled load leaves
	 * the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		PlaylistStatus status;
		try {
			// The time is taken before load runs, so the time spent loading is not counted in the
			// playlist's age.
			long nowMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				playlist = null;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				// For example, with nowMillis 100,000, timestamp 40,000 and maxAgeMillis 50,000,
				// the age is 60,000 and the playlist is STALE; a timestamp later than nowMillis
				// gives a negative age and is stale too.
				long playlistAgeMillis = nowMillis - loader.timestamp;
				if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
					// Expired.
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
			        // Notify audio service
			        AudioService.onPlaylistLoaded(playlist);
				}
			}
			return playlist;
		} catch (FileNotFoundException fnfe) {
			status = PlaylistStatus.NOT_FOUND;
		} catch (IOException ie) {
			ie.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
		// Reached only from the catch blocks, since the try always returns; the caught exception
		// sets which status is stored.
		setStatus(status);
        return playlist;
	}

	/**
	 * Checks its arguments first, then replaces the loader field with one wrapping the playlist,
	 * reports SAVED with a saved broadcast on success and ERROR_SAVING with an error broadcast on
	 * an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
	   	loader = new PlaylistLoader(playlist);
	   	if (loader == null) {
			return;
	   	}
    	try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ie) {
			ie.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
	}
	
	/**
	 * Each broadcast and action string is built from getActionPrefix, so receivers must match the
	 * full prefixed name.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	public static String getActionPrefix() {
		return "com.landavia.mp3.nolemot" + ".Audioplayer_1614624518_e9c8b15c21.PlaylistManager" + ".";
	}

	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	static final String PREFS_NAME = "com.landavia.mp3.nolemot" + ".Audioplayer_1614624518_e9c8b15c21.PlaylistManager";
	/**
	 * The extra keys use a shorter prefix than the actions, without the class-name segment, so
	 * both sides must use these constants rather than getActionPrefix.
	 */
	static final String EXTRA_FILENAME = "com.landavia.mp3.nolemot" + "." + "PlaylistManager" + ".extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.landavia.mp3.nolemot" + "." + "PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.landavia.mp3.nolemot" + "." + "PlaylistManager" + ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.landavia.mp3.nolemot" + "." + "PlaylistManager" + ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.landavia.mp3.nolemot" + "." + "PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.landavia.mp3.nolemot" + "." + "PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.landavia.mp3.nolemot" + "." + "PlaylistManager" + ".extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.landavia.mp3.nolemot" + "." + "PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.landavia.mp3.nolemot" + "." + "PlaylistManager" + ".extra.STATUS";

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
    	lastPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any component with a context;
     * UNKNOWN is returned when no status has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Every status change goes through here so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus nextStatus) {
		status = nextStatus;
		saveStatus("STATUS", status);
    }

	private void saveStatus(String key, PlaylistStatus val) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, val.name());
				// commit writes before returning, on the worker thread, so the status is stored
				// before the broadcast that follows each setStatus call.
				editor.commit();
			}
		}
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must treat
     * both as optional; the status name is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
