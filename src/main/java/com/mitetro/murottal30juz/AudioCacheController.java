package com.mitetro.murottal30juz;

/**
 * The cache calls that the player screen makes on the bound AudioCacheService.
 */
public interface AudioCacheController {

    /**
     * AudioCacheMap.setItemStatus calls this outside the map's lock, and only when the new status
     * differs from the stored one.
     */
    interface StatusListener {
        void onStatusChanged(String fileUrl, CacheItem.Status status);
    }

    boolean downloadAudio(String fileUrl);

    void cancelDownload(String fileUrl);

    boolean deleteCachedFile(String fileUrl);

    void switchCache(String filename);

    CacheItem getCacheItem(String fileUrl);

    boolean hasCachedFile(String fileUrl);

    String getCachePath(String fileUrl);

    void setItemSize(String fileUrl, int size);
}
