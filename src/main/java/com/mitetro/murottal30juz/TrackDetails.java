package com.mitetro.murottal30juz;

/**
 * What a track's server tells of it before a download: the size of its file in bytes.
 */
public class TrackDetails {

    /**
     * Is -1 when getContentLength finds no usable length, as for a missing header or one beyond an
     * int.
     */
    public final int size;

    public TrackDetails(int size) {
        this.size = size;
    }
}
