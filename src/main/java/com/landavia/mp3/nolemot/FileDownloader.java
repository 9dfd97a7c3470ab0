/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast. onHandleIntent reads the request extras, and downloadFile resolves
 * the destination, holds a Wi-Fi lock and passes the transfer to Downloader with a
 * ProgressReporter. The result is broadcast as started, progress, downloaded, error or cancelled,
 * and each broadcast carries the request's extras plus FROM_URI. Cancel requests reach
 * onStartCommand on the main thread and set volatile flags on the service and on the current
 * reporter. The shared sourceUri and timestamp fields let a cancel be matched to the download that
 * is running.
 */
package com.landavia.mp3.nolemot;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Callback for a single transfer: it stores the total size given through setTotalBytes,
     * derives its buffer size from that total and turns each progress call into a PROGRESS
     * broadcast tagged with the request's URI and extras.
     */
    final class ProgressReporter implements Downloader.DownloadCallback {
        // Volatile because the main thread sets it while the worker reads it in onProgress.
        volatile boolean cancelled;
        private long totalBytes;
        private String sourceUri;
        private Intent originalIntent;

        ProgressReporter(String sourceUri, Intent originalIntent) {
            this.sourceUri = sourceUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Gives 5% of the total but never less than 2097152. For 104857600 total bytes that is
            // 5242880. For 10485760 it is 2097152, since 524288 is smaller. Before setTotalBytes
            // runs the total is 0, which also gives 2097152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            // Once the flag is set no more progress is broadcast, and the flag itself is the
            // return value.
            if (!cancelled) {
                broadcastProgress(sourceUri, bytesRead, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a matching cancel or by onDestroy, and read on the worker after
     * downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * The current download's reporter, kept so that cancel code on the main thread can flag the
     * running transfer. It is null until the first download starts.
     */
    ProgressReporter progressReporter;
    /**
     * Written by the worker in onHandleIntent and read by onStartCommand to decide whether a
     * cancel applies to the current download.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcastCancelled(String sourceUri, Intent originalIntent) {
        Intent bIntent = new Intent();
        bIntent.setAction("com.landavia.mp3.nolemot.FileDownloader.broadcast.CANCELLED");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // include extras from original intent
        if (originalIntent != null) {
            // The original extras go in first, so the FROM_URI put below replaces any value the
            // caller sent under the same key. A request with no extras adds none.
            bIntent.putExtras(originalIntent);
        }

        bIntent.putExtra("com.landavia.mp3.nolemot.extra.FROM_URI", sourceUri);

        broadcastManager.sendBroadcast(bIntent);
    }

    private void broadcastError(String sourceUri, String message, Intent originalIntent) {
        Intent bIntent = new Intent();
        bIntent.setAction("com.landavia.mp3.nolemot.FileDownloader.broadcast.ERROR");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // include extras from original intent
        if (originalIntent != null) {
            bIntent.putExtras(originalIntent);
        }

        bIntent.putExtra("com.landavia.mp3.nolemot.extra.FROM_URI", sourceUri);
        bIntent.putExtra("com.landavia.mp3.nolemot.extra.ERROR_MESSAGE", message);

        broadcastManager.sendBroadcast(bIntent);
    }

    private void broadcastFinished(String fromUri, String toPath, Intent originalIntent) {
        Intent bIntent = new Intent();
        bIntent.setAction("com.landavia.mp3.nolemot.FileDownloader.broadcast.DOWNLOADED");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // include extras from original intent
        if (originalIntent != null) {
            bIntent.putExtras(originalIntent.getExtras());
        }

        bIntent.putExtra("com.landavia.mp3.nolemot.extra.FROM_URI", fromUri);
        bIntent.putExtra("com.landavia.mp3.nolemot.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(bIntent);
    }

    private void broadcastProgress(String fromUri, long bytesRead, long totalBytes,
                                   Intent originalIntent) {
        Intent bIntent = new Intent();
        bIntent.setAction("com.landavia.mp3.nolemot.FileDownloader.broadcast.PROGRESS");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // include extras from original intent
        if (originalIntent != null) {
            bIntent.putExtras(originalIntent.getExtras());
        }

        bIntent.putExtra("com.landavia.mp3.nolemot.extra.FROM_URI", fromUri);
        bIntent.putExtra("com.landavia.mp3.nolemot.extra.PROGRESS_BYTES", bytesRead);
        bIntent.putExtra("com.landavia.mp3.nolemot.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(bIntent);

    }

    private void broadcastStarted(String fromUri, String toPath, Intent originalIntent) {
        Intent bIntent = new Intent();
        bIntent.setAction("com.landavia.mp3.nolemot.FileDownloader.broadcast.DOWNLOADING");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // include extras from original intent
        if (originalIntent != null) {
            bIntent.putExtras(originalIntent.getExtras());
        }

        bIntent.putExtra("com.landavia.mp3.nolemot.extra.FROM_URI", fromUri);
        bIntent.putExtra("com.landavia.mp3.nolemot.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(bIntent);
    }

    private File downloadFile(String sourceUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent originalIntent) {
        File destinationFile = null;

        // If either argument is null nothing is done and null is returned.
        if (sourceUri != null && toPath != null) {
            File dest = new File(toPath);

            // if dest is a folder, try to determine the filename
            if (dest.isDirectory()) {
                // A directory gets a file name guessed from the URI. A null guess throws before
                // the Wi-Fi lock is taken and outside the IOException handler below.
                String filename = URLUtil.guessFileName(sourceUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                dest = new File(dest, filename);
            }

            // With overwrite off, an existing file is returned without any transfer, so
            // onHandleIntent reports it as downloaded.
            if (!overwrite && dest.exists()) {
                destinationFile = dest;
            } else {
                final WifiManager.WifiLock wifiLock;

                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Without reference counting, the single release in finally frees the
                        // lock. If acquire is rejected, that is only logged and the download still
                        // goes ahead.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            ex.printStackTrace();
                        }
                    }

                    String fullDestPath = dest.getAbsolutePath();
                    // STARTED goes out before any bytes move and carries the absolute destination
                    // path.
                    broadcastStarted(sourceUri, fullDestPath, originalIntent);
                    // The reporter gets its own copy of the request and is stored in the field so
                    // that onStartCommand and onDestroy can reach it.
                    progressReporter = new ProgressReporter(sourceUri, new Intent(originalIntent));
                    Downloader.download(sourceUri, dest, acceptHeader, unacceptableMimeTypes,
                            progressReporter);

                    // Set only when download returns without an IOException.
                    destinationFile = dest;
                } catch (IOException e) {
                    e.printStackTrace();
                    // On IOException the error is broadcast and null is returned, so no DOWNLOADED
                    // broadcast follows.
                    broadcastError(sourceUri, e.getMessage(), originalIntent);
                } finally {
                    // Released only if it is held, since acquire may have failed above.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return destinationFile;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running reporter, so an active transfer stops
        // broadcasting progress when the service is destroyed.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent aIntent) {
        // A cancel request was handled in onStartCommand, so its queued copy does nothing here.
        if ("com.landavia.mp3.nolemot.FileDownloader.action.CANCEL".equals(aIntent.getAction())) {
            return;
        }
        sourceUri = aIntent.getStringExtra("com.landavia.mp3.nolemot.extra.FROM_URI");
        // Without a TIMESTAMP extra this is 0, which turns off the age check for cancels.
        timestamp = aIntent.getLongExtra("com.landavia.mp3.nolemot.extra.TIMESTAMP", 0);
        String toPath = aIntent.getStringExtra("com.landavia.mp3.nolemot.extra.TO_PATH");
        String acceptHeader = aIntent.getStringExtra("com.landavia.mp3.nolemot.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = aIntent.getStringArrayListExtra("com.landavia.mp3.nolemot.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true, so existing files are replaced unless the caller asks
        // otherwise.
        boolean overwrite = aIntent.getBooleanExtra("com.landavia.mp3.nolemot.extra.OVERWRITE", true);

        if (sourceUri != null && toPath != null) {
            File destinationFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, aIntent);

            // Cancellation is checked first, so a cancelled request gets CANCELLED rather than
            // DOWNLOADED even if a file came back. With no cancel and no file, downloadFile has
            // already sent any error.
            if (cancelled) {
                broadcastCancelled(sourceUri, aIntent);
            } else if (destinationFile != null) {
                broadcastFinished(sourceUri, destinationFile.getAbsolutePath(), aIntent);
            }
        } else {
            // A missing FROM_URI or TO_PATH ends the request with an error, and sourceUri may be
            // null in that broadcast.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), aIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals("com.landavia.mp3.nolemot.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.landavia.mp3.nolemot.extra.FROM_URI");
                long ts = intent.getLongExtra("com.landavia.mp3.nolemot.extra.TIMESTAMP", 0);

                // only cancel if (we have no timestamp) or (no download timestamp) or (cancellation is not older than download)
                boolean isValid = !(ts != 0 && timestamp != 0 && ts < timestamp);

                // only cancel if ((no extra passed) or (passed URI matches download URI AND cancellation is valid))
                if ((fromUri == null) || (fromUri.length() > 0 && fromUri.equals(sourceUri) && isValid)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // CANCELLED goes out at once from the main thread. onHandleIntent may send
                    // another when the download returns with the flag set.
                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel requests are passed on here too, so they are still queued for onHandleIntent,
        // which ignores them.
        return super.onStartCommand(intent, flags, startId);
    }
}
