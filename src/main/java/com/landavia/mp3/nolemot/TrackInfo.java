/*
 * Immutable holder of what a response's headers report for a track. TrackInfoFetcher builds one
 * only when the length is known, so there contentLength is never negative.
 */
package com.landavia.mp3.nolemot;

/**
 * What a request for a track's URL tells of it: the URL it ends at after redirects, its content
 * type and its length in bytes.
 */
public class TrackInfo {
    public final String url;
    public final String contentType;
    public final long contentLength;

    public TrackInfo(String url, String contentType, long contentLength) {
        this.url = url;
        this.contentType = contentType;
        this.contentLength = contentLength;
    }
}
