package com.mitetro.murottal30juz;

/**
 * Receives the tags read from a cached track, on the UI thread.
 */
interface TrackInfoCallback {
    /**
     * trackInfo may be null, and TrackInfoDialogCallback then shows empty tag fields.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
