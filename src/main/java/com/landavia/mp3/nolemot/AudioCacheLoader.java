/*
 * Loads a saved cache map in the background and reports the outcome by local broadcast. The map is
 * registered only after a full read and parse, and the reply echoes the request's extras.
 */
package com.landavia.mp3.nolemot;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file named by EXTRA_FILENAME, registers the map under that name
 * (AudioCacheService.registerCache) and replies LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it can't be read. MERGE_AND_DELETE goes back with the reply.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        // FileNotFoundException is caught before IOException, its superclass, so a missing file
        // gets its own reply instead of ERROR.
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            action = "com.landavia.mp3.nolemot.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.landavia.mp3.nolemot.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.landavia.mp3.nolemot.AudioCacheLoader.broadcast.ERROR";
        }
        // Sent on every path, so the requester always hears back.
        AudioCacheSaver.reply(this, action, intent);
    }
}
