/*
 * Immutable holder for one playlist track's four strings; the player screen uses url as the key
 * into the audio cache.
 */
package com.mitetro.murottal30juz;

/**
 * One track of a playlist.
 */
public class AudioItem {

    public final String title;
    public final String url;
    public final String description;
    public final String type;

    public AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }
}
