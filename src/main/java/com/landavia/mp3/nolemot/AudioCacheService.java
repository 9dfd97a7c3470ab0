/*
 * Tracks audio downloads for the current cache file in an AudioCacheMap keyed by source URI, and
 * hands the slow work to other services: FileDownloader fetches files, AudioCacheLoader and
 * AudioCacheSaver read and write cache files, and AudioCacheUpdater records finished downloads in
 * a cache file that is no longer current. Those services reply through local broadcasts, and four
 * inner receivers turn each reply into changes on currentMap and into this service's own
 * broadcasts. A static registry of maps by file name lets maps outlive a switch of the current
 * file, and the saver is given only a name that it looks up there. A counter of started downloads
 * and the pendingUrls set keep the service in the foreground until the last pending download ends,
 * and unsaved changes are written at that point. Saves and loads run at most once per name at a
 * time, guarded by savingFileName and loadingFileName.
 */
package com.landavia.mp3.nolemot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * The map that the public accessors, enqueueDownload and the receivers all act on. It is
     * replaced when the current file changes or a merge load completes, and it is set to null in
     * onDestroy, which is why every accessor checks it for null first.
     */
    private AudioCacheMap currentMap;
    /**
     * Name of the cache file that currentMap belongs to. It stays empty until a file is selected,
     * serves as the fallback name for save and load actions, and is stamped on each downloader
     * intent so that replies can be matched to the current file.
     */
    private String currentFileName = "";
    
    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Name of the file whose save is in flight, or blank when none is. saveCache refuses a second
     * save of the same name while it is set, and the saver receiver acts only on replies whose
     * name matches it.
     */
    private String savingFileName;
    /**
     * Wall-clock milliseconds of the last change: each item status change and each completed load
     * stamps it.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for savingFileName. hasUnsavedChanges compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * URIs with a download in flight. The field is null rather than empty when there are none:
     * addPendingUrl creates the set lazily, and the receivers set it back to null after removing
     * its last entry.
     */
    private Set<String> pendingUrls;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started through enqueueDownload that have not yet ended. The receivers
     * clamp it at zero, and the service leaves the foreground when it gets there.
     */
    private int foregroundCount;
    /**
     * Set in onCreate; every broadcast helper and itemListener depend on it, so none of them may
     * run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file a plain load is running for, or blank. loadFile skips a name equal to it,
     * and the loader receiver clears it on the LOADED, ERROR, FILE_NOT_FOUND or CANCELLED reply
     * for that name.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * A file name that waits to be loaded until the save in flight ends. The saver receiver loads
     * it after SAVED, CANCELLED or ERROR, and it is cleared once loadFile or a LOADED reply
     * handles that name.
     */
    private String pendingFileName = "";

    private void startForegroundNotification(Notification notification) {
        // Raised for each download that enqueueDownload starts, and lowered only when a pending
        // download ends. The service leaves the foreground once the count falls to
        // zero. Calling startForeground again with the same id replaces the shown notification
        // rather than adding one.
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The map is put into the static registry under fileName before AudioCacheSaver starts,
     * because the intent carries only the name. The call is skipped for an empty name, a null map,
     * or a name already being saved; for example, two back-to-back saves of "a.cache" start the
     * saver only once, until a reply blanks savingFileName.
     */
    private void saveCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cacheMap);
            saveIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            // On API 26 and later this goes through Context.startForegroundService, so the save
            // can be started even while the app is in the background.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Makes filename the current cache file. If no map is registered under it, the current map
     * (when overwrite is true) or else an empty map is registered and made current, and the file is
     * loaded in the background; the LOADED reply then calls back here with overwrite true. If a map
     * is registered, it becomes current, and when overwrite is true its merge is first called with
     * the previous map.
     */
    private void setCurrentFile(String filename, boolean overwrite) {
        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap == null) {
            // Without overwrite, or when there is no current map, a fresh empty map is created.
            // With overwrite, the existing current map is reused under the new name, so its
            // entries carry over.
            if (!overwrite || currentMap == null) {
                currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            }
            currentMap.statusListener = itemListener;
            // The map is registered before loadFile so that the LOADED reply's call back into this
            // method finds a map in the registry and takes the other branch. If that is still this
            // same map, merge is skipped because cacheMap == currentMap.
            registerCache(filename, currentMap);
            loadFile(filename);
        } else {
            // Listeners are reattached on every switch so that status changes and file deletions
            // from whichever map becomes current reach this service's broadcasts.
            cacheMap.deleteListener = mapListener;
            cacheMap.statusListener = itemListener;
            if (overwrite && currentMap != null && cacheMap != currentMap) {
                cacheMap.merge(currentMap);
            }
            currentMap = cacheMap;
        }
        currentFileName = filename;
    }

    /**
     * Static, so it is shared by every instance and by any class in the process that calls
     * registerCache or getCache. It is created lazily on first registration, and since
     * ConcurrentHashMap rejects null keys and values, registerCache guards both.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Field initializers run before this body, so mapListener is already set here. The status
     * listener is attached only in onCreate, because it broadcasts through localBroadcastManager,
     * which is set there.
     */
    public AudioCacheService() {
        currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
    }

    /**
     * Reports file deletions made by the map. On success it sends a DELETED broadcast that carries
     * its fileName argument in the FROM_URI extra; on failure it sends ERROR with a localized
     * message naming the path.
     */
    final private AudioCacheMap.CacheListener mapListener = new AudioCacheMap.CacheListener() {
        @Override
        public final void onFileDeleted(String fileName, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fileName, filePath);
            } else {
                String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                broadcastErrorMessage(fileName, errorMessage);
            }
        }
    };

    /**
     * Every status change in the current map stamps lastChangeTime, which is what makes
     * hasUnsavedChanges true. The change is then broadcast as STATUS_CHANGE and finally forwarded
     * to the optional statusListener.
     */
    final private AudioCacheApi.CacheStatusListener itemListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent changeIntent = new Intent();
            changeIntent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            changeIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The enum name is sent, so a receiver can rebuild the value with
            // CacheItem.Status.valueOf.
            changeIntent.putExtra(EXTRA_STATUS, status.name());
            changeIntent.putExtra(EXTRA_FILE, fileName);
            localBroadcastManager.sendBroadcast(changeIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Writes the current map under currentFileName only if a change came after the last save.
     * saveCache ignores the request when no file has been selected yet.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFileName, currentMap);
        }
    }

    /**
     * One builder is created and reused, so values set by one caller, such as the progress from a
     * PROGRESS reply, stay on it for the next build unless they are set again. The "audio_cache"
     * id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each helper below sends a local broadcast tagged with CATEGORY_DEFAULT. An IntentFilter
     * matches only when every category on the intent is in the filter, so a listener's filter must
     * add that category.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when a download finishes, both for the current map and after AudioCacheUpdater saves a
     * download into another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Both parameters go into FROM_URI and TO_PATH unchanged. deleteCacheItem passes the item key,
     * while mapListener passes its own fileName argument.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries a blank EXTRA_FILE and no message extra, so listeners cannot tell which item or file
     * failed.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Puts the name under EXTRA_FILE, whereas broadcastCancelled and broadcastLoaded use
     * EXTRA_FILENAME, so a listener must read the key that matches the action.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastIntent.putExtra(EXTRA_FILE, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves currentMap under the given name, which may differ from currentFileName when
     * ACTION_SAVE_CACHE names another file.
     */
    private void saveCurrentCache(String fileName) {
        saveCache(fileName, currentMap);
    }

    /**
     * Null-safe: returns false for a null URI and while no download is pending, since the set is
     * then null.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * ArraySet ignores duplicates, so when enqueueDownload and later a DOWNLOADING reply both add
     * the same URI, it is held only once.
     */
    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Starts a plain download: no overwrite, no autoplay and no intent to send on completion.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri,
                false,
                false,
                null);
    }

    /**
     * Returns true when the URI is already pending, is already cached with its file still on disk,
     * or a download was started. Returns false for a null or empty URI, a null map, or no network.
     * The pending check comes first, so a repeated call never starts a second downloader or raises
     * foregroundCount twice.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // An item that is marked as cached but whose file has since disappeared falls through
            // and is downloaded again.
            if (!overwrite && currentMap.isCached(fromUri)) {
                String toPath = currentMap.getFilePath(fromUri);
                File toFile = new File(toPath);
                if (toFile.exists()) {
                    currentMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // Network is checked only after the cache hit test, so a cached file is still reported
            // while offline.
            if (!NetworkChecker.isConnected()) {
                return false;
            }
            // The status is set to QUEUED first, which fires itemListener. The directory is then
            // ensured, and a path is created and recorded before the downloader starts, so the
            // intent carries the recorded path.
            currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);
            File dir = new File(currentMap.getDirectory());
            dir.mkdirs();
            String toPath = currentMap.createFilePath(fromUri);
            currentMap.setPath(fromUri, toPath);
            Intent downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloaderIntent.putExtra(EXTRA_TO_PATH, currentMap.getFilePath(fromUri));
            downloaderIntent.putExtra("com.landavia.mp3.nolemot.extra.ACCEPT_HEADER", "audio/*");
            downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The current file name travels with the download so that FileDownloaderReceiver can
            // tell whether a reply belongs to currentFileName or must be handed to
            // AudioCacheUpdater because the current file changed meanwhile.
            downloaderIntent.putExtra("com.landavia.mp3.nolemot.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloaderIntent.putExtra("com.landavia.mp3.nolemot.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloaderIntent.putExtra("com.landavia.mp3.nolemot.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            downloaderIntent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            downloaderIntent.putStringArrayListExtra("com.landavia.mp3.nolemot.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // The downloader is started before the foreground notification is raised. Each started
            // download raises foregroundCount once and is recorded as pending, and it is a reply
            // or updater result for that URI that lowers the count again.
            startService(downloaderIntent);
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            startForegroundNotification(notification);
            addPendingUrl(fromUri);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores "notfound_" plus the name as true in this service's private preferences; for example,
     * "old.cache" becomes key "notfound_old.cache". loadCache checks that key and will not start a
     * merge load for such a name. apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_SERVICE, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean(PREF_PREFIX_NOT_FOUND + fileName, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * A null cache removes the entry for the name, and a null or empty name is ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && caches != null) {
            return caches.get(fileName);
        } else {
            return null;
        }
    }

    /**
     * Dispatches on the intent's action. ACTION_START and ACTION_SET_ITEM change nothing.
     * START_NOT_STICKY means the system does not restart the service to redeliver commands after
     * it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do for ACTION_START.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A blank name falls back to the current file name. If both are blank, saveCache
            // ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // ONLY_IF_CHANGED defaults to false, so without it the save always runs.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCurrentCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback to the current name as for saves. A name that is still blank makes
            // loadFile do nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean newOverwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean newAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The PendingIntent rides along through the downloader and is sent when the download
            // completes.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.landavia.mp3.nolemot.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, newOverwrite, newAutoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCacheItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Handles FileDownloader replies. A reply counts for the current map when its cache file name
     * equals currentFileName or when the map already tracks the URI. The DOWNLOADING test is a
     * separate if, but because the actions differ, at most one branch runs per intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intFilename = intent.getStringExtra("com.landavia.mp3.nolemot.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (intFilename != null && intFilename.equals(currentFileName));
            if ("com.landavia.mp3.nolemot.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Signal status = downloading
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Re-adding a URI that enqueueDownload already recorded has no effect,
                        // since the set ignores duplicates.
                        addPendingUrl(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.landavia.mp3.nolemot.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Signal status = downloaded
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // cache
                        currentMap.setPinned(fromUri, true/* pin */);
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // autoplay
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // A PendingIntent that has been cancelled throws on send, and that case is
                        // ignored, so autoplay quietly does nothing.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.landavia.mp3.nolemot.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // foreground
                        boolean isPending = (isCurrentFile || isPendingDownload(fromUri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // When the count reaches zero it is clamped there, unsaved changes are
                        // written, and the notification is removed. For example, two downloads
                        // raise the count to 2; the first DOWNLOADED reply lowers it to 1 and the
                        // service stays in the foreground, and the second lowers it to 0, saves
                        // and stops.
                        if (isPending) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download that was started under another cache file, AudioCacheUpdater
                    // records it in that file. The copied extras keep the autoplay data, and the
                    // name, key and path are then written on top of them. The updater's SAVED
                    // reply broadcasts DOWNLOADED and lowers the count if the URI is pending.
                    if (!isCurrentFile) {
                        // Update status of non-active cache
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (intFilename != null && intFilename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent(
                                "com.landavia.mp3.nolemot.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.landavia.mp3.nolemot.extra.AUDIO_CACHE_FILENAME", intFilename);
                            updaterIntent.putExtra(AudioCacheService.EXTRA_KEY, fromUri);
                            updaterIntent.putExtra(AudioCacheService.EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.landavia.mp3.nolemot.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // download status
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.landavia.mp3.nolemot.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.landavia.mp3.nolemot.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Only the last path segment is shown: the text after the last '/', or
                        // after the last '\\' if there is no slash. For example,
                        // "/data/a/song.mp3" becomes "song.mp3".
                        String filename = "";
                        if (toPath != null) {
                            filename = toPath;
                            int slash = filename.lastIndexOf('/');
                            if (slash < 0) {
                                slash = filename.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                filename = filename.substring(slash + 1);
                            }
                        }
                        // Byte counts are narrowed to int for the progress bar. Notifying with the
                        // same id as startForeground updates the foreground notification in place
                        // instead of adding another.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.landavia.mp3.nolemot.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // cancelled download
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.contains(fromUri)) {
                        // Same pending and foreground bookkeeping as DOWNLOADED, but without a
                        // DOWNLOADED broadcast; listeners learn of the cancellation through the
                        // status change that itemListener broadcasts.
                        currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean isPending = (isCurrentFile || isPendingDownload(fromUri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (isPending) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.landavia.mp3.nolemot.FileDownloader.broadcast.ERROR".equals(action)) {
                // error message
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.contains(fromUri)) {
                        // A non-empty message is broadcast keyed by the URI; otherwise the generic
                        // error with a blank file is sent.
                        currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        boolean isPending = (isCurrentFile || isPendingDownload(fromUri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (isPending) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replies for any name other than savingFileName are ignored. Each of SAVED, CANCELLED and
     * ERROR blanks savingFileName, so the same name can be saved again, and then starts any
     * deferred load. Only SAVED stamps lastSaveTime, so after a cancelled or failed save
     * hasUnsavedChanges stays true and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.landavia.mp3.nolemot.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saverIntFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (saverIntFilename != null && saverIntFilename.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent onSavedIntent = new Intent();
                    onSavedIntent.setAction(BROADCAST_SAVED);
                    onSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    onSavedIntent.putExtra(EXTRA_FILENAME, saverIntFilename);
                    // Re-sent as this service's own SAVED broadcast, under its EXTRA_FILENAME key.
                    localBroadcastManager.sendBroadcast(onSavedIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.landavia.mp3.nolemot.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String saverIntFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (saverIntFilename != null && saverIntFilename.equals(savingFileName)) {
                    // send cancel
                    broadcastCancelled(saverIntFilename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.landavia.mp3.nolemot.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String saverIntFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (saverIntFilename != null && saverIntFilename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader unless the same name is already loading. Merge loads from loadCache
     * do not go through here and never set loadingFileName.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!(fileName.equals(loadingFileName))) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, fileName);
                loadingFileName = fileName;
                startService(loadIntent);
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Example: a change at 1000 ms and a save at 1500 ms give false; a further change at 1600 ms
     * gives true. Both values start at 0, so the result is false until the first change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles AudioCacheLoader replies. MERGE_AND_DELETE marks loads started by loadCache; the
     * others come from loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.landavia.mp3.nolemot.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeMap = intent.getBooleanExtra("com.landavia.mp3.nolemot.extra.MERGE_AND_DELETE", false);
                    if (mergeMap) {
                        boolean deleteFile = false;
                        // A merge reply is ignored when it names the current file or when no map
                        // is registered under that name.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // merge file - delete from disk
                            AudioCacheMap cacheMap = getCache(fileName);
                            if (cacheMap != null) {
                                deleteFile = true;
                                if (cacheMap != null) {
                                    cacheMap.deleteListener = mapListener;
                                    cacheMap.statusListener = itemListener;
                                    if ((cacheMap != currentMap) && (currentMap != null)) {
                                        cacheMap.merge(currentMap);
                                    }
                                    currentMap = cacheMap;
                                    registerCache(currentFileName, currentMap);
                                }
                                // The merged file is then deleted from the app's files directory,
                                // marked as not found so loadCache will not load it again, and its
                                // registry entry is dropped.
                                File cacheFile = getFileStreamPath(fileName);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(boolean result) {
                                            // ignore result
                                        }
                                    }).execute(cacheFilePath);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0) {
                                    if (caches != null) {
                                        caches.remove(fileName);
                                    }
                                }
                            }
                        }
                        // Stamping the change time makes the next saveIfChanged write the merged
                        // map under the current name.
                        if (deleteFile) {
                            lastChangeTime = System.currentTimeMillis();
                            // send broadcast
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load applies only while its file is still current; replies for a
                        // file that is no longer current are dropped. setCurrentFile with
                        // overwrite then picks up the map registered under the name and merges the
                        // in-memory map into it when the two differ.
                        if (fileName.equals(currentFileName)) {
                            // merge file - keep on disk
                            setCurrentFile(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            // send broadcast
                            broadcastLoaded(fileName);

                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.landavia.mp3.nolemot.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are ignored here. A plain load's error is reported only
                // when it matches loadingFileName.
                boolean deleted = intent.getBooleanExtra("com.landavia.mp3.nolemot.extra.MERGE_AND_DELETE", false);
                if (!deleted && fileName != null && fileName.equals(loadingFileName)) {
                    // send broadcast
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.landavia.mp3.nolemot.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // cache that the file doesn't exist in case it's requested again
                boolean deleted = intent.getBooleanExtra("com.landavia.mp3.nolemot.extra.MERGE_AND_DELETE", false);
                // For a plain load whose file is missing, the generic error is broadcast instead
                // and loadingFileName is blanked.
                if (deleted) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    // send broadcast
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.landavia.mp3.nolemot.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the cancellation of the load in flight is forwarded; a stale name is
                // ignored.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // send broadcast
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished under a cache file other than
     * the current one. SAVED sends the autoplay intent and always broadcasts DOWNLOADED, but only
     * a pending URI lowers the count. CANCELLED and ERROR do only the pending and foreground
     * bookkeeping, without a broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.landavia.mp3.nolemot.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.landavia.mp3.nolemot.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    boolean isPending = isPendingDownload(fromUri);
                    if (isPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.landavia.mp3.nolemot.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isPending = isPendingDownload(fromUri);
                    if (isPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.landavia.mp3.nolemot.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isPending = isPendingDownload(fromUri);
                    if (isPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // localBroadcastManager is set first because itemListener and every receiver broadcast
        // through it. NetworkChecker is initialized here because enqueueDownload asks it whether
        // the device is connected.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(getApplicationContext());

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only on API 26 and later. VISIBILITY_SECRET keeps the notification off the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Service-wide initialization.
        if (currentMap == null || currentMap == AudioCacheMap.DEFAULT_INSTANCE) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        currentMap.statusListener = itemListener;
        // Each receiver is registered at most once, guarded by its field being null. Every filter
        // lists CATEGORY_DEFAULT, so intents tagged with that category still match.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.landavia.mp3.nolemot.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.landavia.mp3.nolemot.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.landavia.mp3.nolemot.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.landavia.mp3.nolemot.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.landavia.mp3.nolemot.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.landavia.mp3.nolemot.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.landavia.mp3.nolemot.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.landavia.mp3.nolemot.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // The in-flight save name is reset when its receiver is registered, so no stale
                // value blocks the first save.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.landavia.mp3.nolemot.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.landavia.mp3.nolemot.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.landavia.mp3.nolemot.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.landavia.mp3.nolemot.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, the in-flight load name starts blank, so the first loadFile call is
                // not skipped.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.landavia.mp3.nolemot.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.landavia.mp3.nolemot.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.landavia.mp3.nolemot.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only delegates to the superclass.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no reply can change state during teardown.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save goes through the static registry, so the map stays reachable by name for
        // the saver even after currentMap is cleared below. The listeners are detached because
        // that map can outlive this instance.
        saveIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only delegates to the superclass; no cached data is released here.
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    /**
     * Name of the private preferences file that holds the not-found markers.
     */
    protected final static String PREF_SERVICE = "AudioCacheService";
    final private static String PREF_PREFIX_NOT_FOUND = "notfound_";

    /**
     * Actions of the local broadcasts this service sends; each helper above tags them with
     * CATEGORY_DEFAULT.
     */
    public final static String BROADCAST_SAVED = "com.landavia.mp3.nolemot.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_STATUS_CHANGE = "com.landavia.mp3.nolemot.AudioCache.broadcast.STATUS_CHANGE";
    public final static String BROADCAST_ALREADY_IN_CACHE = "com.landavia.mp3.nolemot.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String BROADCAST_DOWNLOADED = "com.landavia.mp3.nolemot.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_DELETED = "com.landavia.mp3.nolemot.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_DOWNLOADING = "com.landavia.mp3.nolemot.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_LOADED = "com.landavia.mp3.nolemot.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_CANCELLED = "com.landavia.mp3.nolemot.AudioCache.broadcast.CANCELLED";
    public final static String BROADCAST_ERROR = "com.landavia.mp3.nolemot.AudioCache.broadcast.ERROR";


    /**
     * Actions handled by onStartCommand.
     */
    public final static String ACTION_START = "com.landavia.mp3.nolemot.AudioCache.action.START";
    protected final static String ACTION_SAVE_CACHE = "com.landavia.mp3.nolemot.AudioCache.action.SAVE_CACHE";
    protected final static String ACTION_LOAD_CACHE = "com.landavia.mp3.nolemot.AudioCache.action.LOAD_CACHE";
    protected final static String ACTION_SET_ITEM = "com.landavia.mp3.nolemot.AudioCache.action.SET_ITEM";
    protected final static String ACTION_DOWNLOAD = "com.landavia.mp3.nolemot.AudioCache.action.DOWNLOAD";
    protected final static String ACTION_DELETE = "com.landavia.mp3.nolemot.AudioCache.action.DELETE";

    /**
     * EXTRA_KEY and EXTRA_PATH carry the URI and file path to and from AudioCacheUpdater; the
     * other extras are used on the downloader, loader and saver intents and on this service's
     * broadcasts.
     */
    public final static String EXTRA_KEY = "com.landavia.mp3.nolemot.extra.KEY";
    public final static String EXTRA_STATUS = "com.landavia.mp3.nolemot.extra.STATUS";
    public final static String EXTRA_PATH = "com.landavia.mp3.nolemot.extra.PATH";
    public final static String EXTRA_ERROR_MESSAGE = "com.landavia.mp3.nolemot.extra.ERROR_MESSAGE";
    public final static String EXTRA_FILE = "com.landavia.mp3.nolemot.extra.FILE";
    public final static String EXTRA_FILENAME = "com.landavia.mp3.nolemot.extra.FILENAME";
    public final static String EXTRA_FROM_URI = "com.landavia.mp3.nolemot.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.landavia.mp3.nolemot.extra.TO_PATH";
    public final static String EXTRA_OVERWRITE = "com.landavia.mp3.nolemot.extra.OVERWRITE";
    public final static String EXTRA_AUTOPLAY = "com.landavia.mp3.nolemot.extra.AUTOPLAY";
    protected final static String EXTRA_ONLY_IF_CHANGED = "com.landavia.mp3.nolemot.extra.ONLY_IF_CHANGED";

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder built around this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Optional extra listener. When it is non-null, itemListener calls it after each STATUS_CHANGE
     * broadcast.
     */
    private CacheStatusListener statusListener;

    /**
     * Returns "" once onDestroy has cleared the map.
     */
    public final String getCacheDirectory() {
        return (currentMap != null) ? currentMap.getDirectory() : "";
    }

    // Loads the given cache file and merges it into the current one, unless it is known to be missing.
    public final void loadCache(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREF_SERVICE, MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(PREF_PREFIX_NOT_FOUND + fileName, false);
                }
            }
            // Nothing is loaded for the current file's own name. The loader is started directly
            // rather than through loadFile, so loadingFileName is not set and each call starts a
            // new load. Its LOADED reply takes the merge branch of AudioCacheLoaderReceiver.
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent cacheLoaderIntent = new Intent(this, AudioCacheLoader.class);
                cacheLoaderIntent.putExtra(EXTRA_FILENAME, fileName);
                cacheLoaderIntent.putExtra("com.landavia.mp3.nolemot.extra.MERGE_AND_DELETE", true);
                startService(cacheLoaderIntent);
            }
        }
    }

    /**
     * Acts only while the item is QUEUED or DOWNLOADING. Nothing changes here: the status and
     * foreground count are updated only when a CANCELLED reply reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = currentMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.landavia.mp3.nolemot.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
                cancelIntent.putExtra("com.landavia.mp3.nolemot.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.landavia.mp3.nolemot.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever the item is marked as cached, even if its path is empty or the delete
     * later fails; returns false otherwise. An existing file is deleted in the background by
     * FileDeleteTask, and the callback then unpins the item, resets it to READY and broadcasts
     * DELETED, or broadcasts an error. A file that is already gone is unpinned and reset at once,
     * with no broadcast beyond the status change.
     */
    public final boolean deleteCacheItem(final String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0 && currentMap.isCached(fromUri)) {
            final String toPath = currentMap.getFilePath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                File toFile = new File(toPath);
                if (toFile.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean deleted) {
                            if (deleted) {
                                currentMap.setPinned(fromUri, false);
                                currentMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                String errorMessage = getString(R.string.unable_to_delete_file, toPath);
                                broadcastErrorMessage(fromUri, errorMessage);
                            }
                        }
                    });
                    task.execute(toPath);
                } else {
                    currentMap.setPinned(fromUri, false);
                    currentMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Selecting the current name does nothing. When no name has been selected yet, the current map
     * is adopted under the new name, so entries gathered before any file was chosen carry over.
     * Otherwise the old map is registered and saved under its own name, and the new file starts
     * from its registered map or from an empty one that is then loaded. For example, with "a"
     * current, selecting an unregistered "b" saves "a", makes an empty map for "b", and starts
     * loading "b".
     */
    public final void selectCacheFile(String fileName) {
        if (fileName.length() > 0) {
            // switch/merge caches as needed
            if (currentMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    setCurrentFile(fileName, true);
                    return;
                }
                registerCache(currentFileName, currentMap);
                saveCurrentCache(currentFileName);
            }
            setCurrentFile(fileName, false);
        }
    }

    public final CacheItem getCacheItem(String fromUri) {
        if (currentMap != null) {
            return currentMap.getItem(fromUri);
        }
        // Callers get CacheItem.empty(), not null, once onDestroy has cleared the map.
        return CacheItem.empty();
    }

    /**
     * This and the accessors and setters below simply delegate to currentMap; once it is null they
     * return false or "" or do nothing.
     */
    public final boolean isTracked(String fromUri) {
        return (currentMap != null) ? currentMap.contains(fromUri) : false;
    }

    public final boolean hasCachedFile(String fromUri) {
        return (currentMap != null) ? currentMap.isCached(fromUri) : false;
    }

    public final String getFilePath(String fromUri) {
        return (currentMap != null) ? currentMap.getFilePath(fromUri) : "";
    }

    public final String getFileName(String fromUri) {
        return (currentMap != null) ? currentMap.getFileName(fromUri) : "";
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(fromUri, status);
        }
    }

    public final void setItemProgress(String fromUri, int percent) {
        if (currentMap != null) {
            currentMap.setProgress(fromUri, percent);
        }
    }

    public final void setItemProgressStatus(String fromUri, int percent, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setProgressAndStatus(fromUri, percent, status);
        }
    }

    public final void setItemPinned(String fromUri, boolean pin) {
        if (currentMap != null) {
            currentMap.setPinned(fromUri, pin);
        }
    }
}
