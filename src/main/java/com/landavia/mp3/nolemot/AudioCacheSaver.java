/*
 * Writes a registered cache map to its private file on a background worker and broadcasts SAVED or
 * ERROR with the request's extras. Its two static helpers are shared: startInForeground gives this
 * service and AudioCacheUpdater their foreground notification, and reply is how the loader, saver
 * and updater answer.
 */
package com.landavia.mp3.nolemot;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME (AudioCacheService.getCache) to the app's
 * file of that name, and replies SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's 3, so each service has its own notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, the service must call startForeground at once. It uses
     * the channel AudioCacheService creates.
     */
    static void startInForeground(Service service, int notificationId) {
        // The notification carries the app name and a stock sync icon. Channel "audio_cache" must
        // exist before this is called.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    /**
     * Replies carry CATEGORY_DEFAULT, which AudioCacheService's filters list, and the request's
     * extras.
     */
    static void reply(Context context, String action, Intent request) {
        Intent replyIntent = new Intent(action);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all the request's extras, so the receiver gets back EXTRA_FILENAME and any flags
        // it sent.
        replyIntent.putExtras(request);
        // Delivered only within this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(replyIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once for each service instance, before the first intent is handled.
        startInForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
        // ERROR stays unless the save completes.
        String action = "com.landavia.mp3.nolemot.AudioCacheSaver.broadcast.ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, fileName);
                action = "com.landavia.mp3.nolemot.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        reply(this, action, intent);
    }
}
