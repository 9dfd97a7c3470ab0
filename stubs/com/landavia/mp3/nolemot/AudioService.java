package com.landavia.mp3.nolemot;

/**
 * Stand-in for the app's playback service, which is not part of this code. The playlist managers
 * tell it of each playlist they load or expand; it keeps the last one it was told of.
 */
public class AudioService {
    static volatile Playlist playlist;

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
