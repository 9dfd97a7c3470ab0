/*
 * Holds a track's URL, title, description and type as public fields, set in the constructor and
 * open to change later.
 */
package com.landavia.mp3.nolemot;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public String url;
    public String title;
    public String description;
    public String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The title, so that a list adapter shows it.
     */
    @Override
    public String toString() {
        // ArrayAdapter labels its rows with toString.
        return title;
    }
}
