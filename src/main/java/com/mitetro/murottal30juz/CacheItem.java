package com.mitetro.murottal30juz;

/**
 * One entry of the audio cache: where the file of a URL is kept, its size, whether it has been
 * downloaded, and the state of its download.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public int size;
    public boolean downloaded;
    public Status status = Status.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field is a primitive, an enum or an immutable String, so changing the copy leaves this
     * entry as it was.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.size = size;
        item.downloaded = downloaded;
        item.status = status;
        return item;
    }
}
