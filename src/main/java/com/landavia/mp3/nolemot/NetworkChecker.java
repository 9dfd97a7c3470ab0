/*
 * Keeps the application context in a static field and uses it to ask the connectivity service
 * whether the active network is connected. init must run before isConnected, or isConnected
 * dereferences a null context.
 */
package com.landavia.mp3.nolemot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online. AudioCacheService hands it the application context once.
 */
public final class NetworkChecker {
    private static Context appContext;

    private NetworkChecker() {
    }

    static void init(Context context) {
        // The application context is kept instead of the caller's, so the static field never holds
        // an activity.
        appContext = context.getApplicationContext();
    }

    /**
     * True when the active network is connected; false with no active network.
     */
    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
