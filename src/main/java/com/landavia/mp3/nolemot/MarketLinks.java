/*
 * Stateless helpers for app store links. They tell the device's store from its manufacturer and
 * build an AppGallery URI from a link's id= value. They also open a URI with a view intent,
 * falling back to a second URI and then to a toast.
 */
package com.landavia.mp3.nolemot;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Which app store the device has, and opening a link in it.
 */
public final class MarketLinks {
    private MarketLinks() {
    }

    /**
     * An Amazon device, whose store is the Amazon Appstore.
     */
    public static boolean isAmazonMarket() {
        // equalsIgnoreCase also matches a manufacturer reported as "amazon" or "AMAZON".
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * A Huawei device, whose store is AppGallery.
     */
    public static boolean isAltStore() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The id= value of a store link such as "details?id=com.example&hl=en", "" without one.
     */
    public static String extractId(String link) {
        // For "details?id=com.example&hl=en", start is 8 and becomes 11 after "id=". The '&' is at
        // 22, so the result is "com.example"; without any '&', the rest of the link is taken.
        int start = link.indexOf("id=");
        if (start < 0) {
            return "";
        }
        start += 3;
        int end = link.indexOf('&', start);
        return (end < 0) ? link.substring(start) : link.substring(start, end);
    }

    /**
     * The AppGallery URI of the link's app, null when the link has no id.
     */
    public static String resolveStoreUri(Context context, String link) {
        String id = extractId(link);
        // Also gives null for an empty id, as in "details?id=&hl=en".
        return (id.length() > 0) ? "appmarket://details?id=" + id : null;
    }

    /**
     * Opens uri; where no app takes it, fallbackUrl; where none takes that either, a toast says so.
     */
    public static void openUrl(Context context, String uri, String fallbackUrl) {
        try {
            startView(context, uri);
        } catch (ActivityNotFoundException e) {
            // The fallback is tried only when no activity handles uri; other exceptions from
            // startActivity pass on to the caller.
            try {
                startView(context, fallbackUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void startView(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // A context that is not an activity can only start one in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
