/*
 * Reads a track's artist, album, genre and embedded picture with MediaMetadataRetriever. The
 * picture is written to a file in the cache folder, and a file URL to it is returned. read gives
 * null on any failure and when none of the four values is found, and it always releases the
 * retriever.
 */
package com.landavia.mp3.nolemot;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * A track's tags. Each is null where the track has none; artworkUrl is a file URL of the
 * embedded picture, saved to the cache folder.
 */
public class TrackDetails {
    public String artist;
    public String album;
    public String genre;
    public String artworkUrl;

    /**
     * Reads the tags of the track at url. Blocks on the network: call it off the main thread.
     * Returns null when nothing could be read.
     */
    static TrackDetails read(Context context, String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Passing a header map makes setDataSource take url as a network source.
            retriever.setDataSource(url, new HashMap<String, String>());
            TrackDetails details = new TrackDetails();
            details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            details.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            byte[] picture = retriever.getEmbeddedPicture();
            if (picture != null) {
                // The name comes from the URL's hash, so reading the same URL again overwrites one
                // file.
                File file = new File(context.getCacheDir(), "artwork-" + Integer.toHexString(url.hashCode()));
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(picture);
                } finally {
                    out.close();
                }
                details.artworkUrl = Uri.fromFile(file).toString();
            }
            // A track with only a genre still counts: its details are returned with just genre
            // set.
            if (details.artist == null && details.album == null && details.genre == null
                    && details.artworkUrl == null) {
                return null;
            }
            return details;
        } catch (RuntimeException | IOException e) {
            // setDataSource throws IllegalArgumentException for a source it can't read.
            return null;
        } finally {
            try {
                // release declares IOException; it is caught so the finally block cannot replace
                // the returned value.
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }
}
