package com.mitetro.murottal30juz;

/**
 * Keeps the playlist that the playlist managers hand over, for the player screen. Nothing plays
 * here.
 */
public final class AudioService {

    /**
     * This is volatile because the manager's worker thread writes it while the main thread reads
     * it.
     */
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The abbreviated playlist that was just expanded is dropped; the expanded one arrives through
     * onPlaylistLoaded once it has been saved and loaded.
     */
    static void onPlaylistExpanded(Playlist abbreviated) {
        // The comparison is by identity, so a playlist loaded since then is kept.
        if (playlist == abbreviated) {
            playlist = null;
        }
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
