/*
 * Sends one request to a track URL and reports through a callback, without reading the body.
 * Redirects are followed. An HTTP error or an IOException goes to onError, and a response with a
 * length becomes a TrackInfo. onTrackInfo always comes last and runs on the fetcher's thread, so
 * callbacks that touch views must post to the main thread.
 */
package com.landavia.mp3.nolemot;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a track's URL what it serves, on a background thread.
 */
public final class TrackInfoFetcher {
    public interface Callback {
        /**
         * The track's info; null for a live stream or after onError.
         */
        void onTrackInfo(TrackInfo trackInfo);

        /**
         * errorCode -3: the server answered with an HTTP error status; -1: no connection.
         */
        void onError(String message, int errorCode);
    }

    private TrackInfoFetcher() {
    }

    public static void fetch(final String url, final Callback callback) {
        // Each fetch starts a new thread of its own.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchNow(url, callback);
            }
        }, "TrackInfoFetcher").start();
    }

    /**
     * A response without a length is a live stream: it reports null. The body is not read.
     */
    static void fetchNow(String url, Callback callback) {
        HttpURLConnection connection = null;
        TrackInfo info = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            if (code >= 400) {
                callback.onError("HTTP " + code + " " + connection.getResponseMessage(), -3);
            } else if (connection.getContentLengthLong() >= 0) {
                // getURL gives the address after redirects, which is what TrackInfo.url records.
                info = new TrackInfo(connection.getURL().toString(), connection.getContentType(),
                        connection.getContentLengthLong());
            }
        } catch (IOException e) {
            callback.onError(String.valueOf(e.getMessage()), -1);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached after onError too, then with null, so each fetch ends with one onTrackInfo call.
        callback.onTrackInfo(info);
    }
}
