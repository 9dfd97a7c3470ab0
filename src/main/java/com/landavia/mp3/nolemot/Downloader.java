/*
 * Streams one HTTP response into a file in a single blocking call. The response is first checked
 * for an error status and an unwanted MIME type, before any file is created. The callback then
 * learns the total length, sets the buffer size, and is asked after every buffer whether to stop.
 * The streams and the connection are closed on every path, including exceptions.
 */
package com.landavia.mp3.nolemot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP, reporting its progress to a callback that can stop it.
 */
public final class Downloader {
    public interface DownloadCallback {
        int getBufferSize();

        /**
         * @param bytesRead the bytes read so far
         * @return true to stop the download
         */
        boolean onProgress(long bytesRead);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * An HTTP error status or a MIME type listed in unacceptableMimeTypes throws an IOException and
     * writes no file. A download stopped by the callback returns normally, with its partial file
     * removed.
     */
    public static void download(String fromUri, File dest, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                DownloadCallback callback) throws IOException {
        // Network I/O happens here, so on Android this must not run on the main thread.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header must be set before it.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                mimeType = mimeType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLengthLong is -1 when the server sends no length, so setTotalBytes must
            // accept an unknown total.
            callback.setTotalBytes(connection.getContentLengthLong());
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            // The file is created only after both checks pass. An exception in the copy loop
            // leaves the partial file in place; only a stop asked for by the callback deletes it.
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[callback.getBufferSize()];
                long bytesRead = 0;
                int n;
                // The stop flag is tested before each read, so nothing more is read after
                // onProgress returns true. For 10000 bytes with a 4096 buffer, onProgress sees
                // 4096, 8192 and 10000.
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytesRead += n;
                    stopped = callback.onProgress(bytesRead);
                }
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                // A stop on the last buffer still deletes the file, even though every byte was
                // written.
                dest.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
