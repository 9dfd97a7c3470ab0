/*
 * Marks one download as downloaded and pinned in a named cache, then saves the file and broadcasts
 * the result. It prefers the in-memory map that AudioCacheService has registered, falls back on
 * reading the file, and starts from an empty map when no file exists.
 */
package com.landavia.mp3.nolemot;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (EXTRA_KEY, EXTRA_PATH) as downloaded and pinned in a cache file
 * other than the current one (AUDIO_CACHE_FILENAME), and replies SAVED with the request's extras,
 * or ERROR when the file can't be read or written. A map registered under that name is updated
 * too, so a later save of it keeps the download.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.landavia.mp3.nolemot.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String action = "com.landavia.mp3.nolemot.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
            if (cacheMap == null) {
                try {
                    // An unreadable file throws IOException past this catch, so nothing is written
                    // and ERROR is sent.
                    cacheMap = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Each setter runs obtain with the key as keep, so a new entry survives its own trim.
            // setStatus comes last and notifies the map's statusListener once the entry is already
            // pinned.
            cacheMap.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            cacheMap.setPinned(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.save(this, fileName);
            action = "com.landavia.mp3.nolemot.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        AudioCacheSaver.reply(this, action, intent);
    }
}
