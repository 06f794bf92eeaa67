/*
 * Holds the per-URL cache state in a LinkedHashMap kept in access order, so get and put move an
 * entry to the young end and overflow evicts the oldest. Public readers lock on the map and hand
 * out copies of CacheItem, so callers never change stored entries in place. Writers go through
 * item(), which creates a blank entry on first use. Status changes reach statusListener outside
 * the lock, and eviction deletes the file through FileDeleteTask and reports to removalListener.
 * read and write turn the map to and from tab-separated lines in the app's private storage.
 */
package com.mitetro.murottal30juz;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps audio URLs to their cache entries. At most capacity entries are kept: the least recently
 * used one goes first, and its file is deleted in the background. A map file holds one entry a
 * line: status, downloaded flag, size, path and URL, separated by tabs, least recently used first.
 */
public class AudioCacheMap {

    public interface RemovalListener {
        void onRemoved(String fileUrl, String path, boolean success);
    }

    /**
     * With capacity 0, any insert makes the size 1, which is above 0, so the new entry is evicted
     * at once and EMPTY never keeps an item. item() still returns that new object to its caller.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Static, so it is shared by every map; createCachePath and getCacheDirectory read it.
     */
    private static File cacheDirectory;

    public RemovalListener removalListener;
    public AudioCacheController.StatusListener statusListener;

    private final int capacity;
    /**
     * 16 and 0.75 are the default size and load factor. true selects access order, so iteration
     * runs from least to most recently used, which is the order write saves and read restores.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // put calls this after inserting a new key, not after replacing a value. With capacity
            // 2, a third new URL makes the size 3, so the least recently used entry is dropped and
            // its file deleted.
            if (size() > capacity) {
                deleteEvictedFile(eldest.getKey(), eldest.getValue());
                return true;
            }
            return false;
        }
    };

    public AudioCacheMap(int capacity, RemovalListener removalListener) {
        this.capacity = capacity;
        this.removalListener = removalListener;
    }

    static void setCacheDirectory(File directory) {
        cacheDirectory = directory;
    }

    /**
     * Runs under the map's lock, since every put happens in synchronized code. Only an entry with
     * a downloaded file and a non-empty path starts a delete. The listener is read when the task
     * finishes, so a listener set after the eviction still gets the result.
     */
    private void deleteEvictedFile(final String fileUrl, CacheItem item) {
        final String path = item.path;
        if (item.downloaded && path.length() > 0) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean success) {
                    RemovalListener listener = removalListener;
                    if (listener != null) {
                        listener.onRemoved(fileUrl, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * get also marks the URL as most recently used. A missing URL gets a fresh READY entry, which
     * may evict the oldest entry when the map is full. Callers hold the map's lock.
     */
    private CacheItem item(String fileUrl) {
        CacheItem item = items.get(fileUrl);
        if (item == null) {
            item = new CacheItem();
            items.put(fileUrl, item);
        }
        return item;
    }

    /**
     * Unlike get, containsKey does not change the access order.
     */
    public synchronized boolean isCached(String fileUrl) {
        return items.containsKey(fileUrl);
    }

    public synchronized boolean hasCachedFile(String fileUrl) {
        CacheItem item = items.get(fileUrl);
        return item != null && item.downloaded;
    }

    /**
     * Returns a copy, or a new empty item for an unknown URL, so callers read fields without the
     * lock and cannot change the stored entry. The get still counts as a use for eviction.
     */
    public synchronized CacheItem getCacheItem(String fileUrl) {
        CacheItem item = items.get(fileUrl);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public CacheItem.Status getItemStatus(String fileUrl) {
        return getCacheItem(fileUrl).status;
    }

    public String getCachePath(String fileUrl) {
        return getCacheItem(fileUrl).path;
    }

    /**
     * A path is empty until one is set, as CacheItem starts with "". Otherwise only the last name
     * is returned, for example a.mp3 from /x/cache/a.mp3.
     */
    public String getCacheName(String fileUrl) {
        String path = getCachePath(fileUrl);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    public synchronized void setCachePath(String fileUrl, String path) {
        item(fileUrl).path = path;
    }

    public synchronized void setItemFlag(String fileUrl, boolean downloaded) {
        item(fileUrl).downloaded = downloaded;
    }

    public synchronized void setItemSize(String fileUrl, int size) {
        item(fileUrl).size = size;
    }

    /**
     * The listener fires only when the value really changes, so setting DOWNLOADED twice notifies
     * once, and setting READY on a new entry does not notify. The listener runs outside the lock.
     */
    public void setItemStatus(String fileUrl, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(fileUrl);
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheController.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(fileUrl, status);
        }
    }

    /**
     * The size is stored before the status, so it is already in place when the status listener
     * runs.
     */
    public void updateItem(String fileUrl, int size, CacheItem.Status status) {
        setItemSize(fileUrl, size);
        setItemStatus(fileUrl, status);
    }

    public String getCacheDirectory() {
        return cacheDirectory != null ? cacheDirectory.getAbsolutePath() : "";
    }

    /**
     * A path in the cache folder named after the URL's last segment; a number is added before the
     * extension while a file of that name exists.
     */
    public String createCachePath(String fileUrl) {
        // Example: for a URL ending in juz01.mp3, when juz01.mp3 and juz01-1.mp3 exist, the result
        // is juz01-2.mp3. A name whose only dot is its first character, such as .mp3, counts as
        // having no extension because dot must be above 0.
        String name = Uri.parse(fileUrl).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(cacheDirectory, name);
        for (int i = 1; file.exists(); i++) {
            file = new File(cacheDirectory, base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * The snapshot is taken under the lock and holds copied items. Iterating the entry set does
     * not change the access order.
     */
    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Copies the other map's entries over this map's.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's snapshot is taken under its own lock before this map's lock is taken, so
        // the two locks are never held together. Entries are put in the other map's order, so this
        // map's entries missing from it become the oldest and are evicted first once capacity is
        // passed.
        List<Map.Entry<String, CacheItem>> entries = other.entries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes this map to the app's file of the given name.
     */
    void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier content. read splits each line into at most five
        // fields, so only the URL, which comes last, may itself contain a tab.
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
            for (Map.Entry<String, CacheItem> entry : entries()) {
                CacheItem item = entry.getValue();
                writer.write(item.status.name() + "\t" + item.downloaded + "\t" + item.size + "\t"
                        + item.path + "\t" + entry.getKey() + "\n");
            }
        }
    }

    /**
     * Reads a map, without listeners, from the app's file of the given name; a missing file
     * throws FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // Capacity comes from AudioCacheService at read time. If the file holds more lines than
        // that, the earliest lines are evicted while reading and their downloaded files are
        // deleted, with no listener to report to.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A limit of 5 keeps any tab after the fourth inside the URL. Example: READY,
                // false, 0, an empty field and a URL give a READY item with size 0 and an empty
                // path.
                String[] fields = line.split("\t", 5);
                if (fields.length < 5) {
                    throw new IOException("Bad cache entry: " + line);
                }
                CacheItem item = new CacheItem();
                // NumberFormatException is an IllegalArgumentException, so a bad size and an
                // unknown status name both become an IOException. A bad flag does not fail,
                // because parseBoolean reads any text other than true as false.
                try {
                    item.status = CacheItem.Status.valueOf(fields[0]);
                    item.size = Integer.parseInt(fields[2]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache entry: " + line, e);
                }
                item.downloaded = Boolean.parseBoolean(fields[1]);
                item.path = fields[3];
                // The map is not shared yet, but putting under its lock keeps every put, and so
                // every eviction, under the map's lock.
                synchronized (map) {
                    map.items.put(fields[4], item);
                }
            }
        }
        return map;
    }
}
