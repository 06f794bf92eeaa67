package com.mitetro.murottal30juz;

/**
 * The tags read from a cached track's file.
 */
public class TrackInfo {

    /**
     * Only a missing TrackInfo, not a null field, is replaced by empty strings in the dialog.
     */
    public final String artist;
    public final String album;
    public final String genre;
    public final String year;

    public TrackInfo(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
