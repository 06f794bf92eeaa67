/*
 * Exercises the audio cache through AudioCacheService under Robolectric: deleting a cached file,
 * evicting the least recently used entry, switching and merging cache map files, and starting no
 * download offline. Tests prepare state by writing AudioCacheMap files or registering a map
 * directly, then switch the service to it. Broadcasts are recorded through Host before the call
 * that sends them and are then awaited with waitFor rather than checked at once.
 */
package com.mitetro.murottal30juz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The audio cache's map and helpers, through AudioCacheService as the app joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Port 1 on loopback, with no server started by this class; these URLs act as cache keys.
     */
    private static final String URL = "http://127.0.0.1:1/a.wav";
    /**
     * Broadcast actions spelled out in full, so they must match the service's action names
     * exactly.
     */
    private static final String DELETED = "com.mitetro.murottal30juz.AudioCache.broadcast.DELETED";
    private static final String LOADED = "com.mitetro.murottal30juz.AudioCache.broadcast.LOADED";
    private static final String SAVED = "com.mitetro.murottal30juz.AudioCache.broadcast.SAVED";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final AudioCacheService service = host.service(AudioCacheService.class);

    private boolean notificationShown() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks the download notification up by its id in Robolectric's shadow of the
        // NotificationManager.
        return shadowOf(notifications).getNotification(R.id.audio_download_notification) != null;
    }

    /**
     * Writes AudioServer.TRACK's 3000 bytes to the app's files folder, so the cache has a real
     * file to point at and delete.
     */
    private File track(String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(AudioServer.TRACK);
        }
        return file;
    }

    /**
     * Writes a cache map file whose one entry is a downloaded file of the URL.
     */
    private void writeCacheFile(String filename, String url, File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        map.setCachePath(url, file.getAbsolutePath());
        map.setItemFlag(url, true);
        map.setItemStatus(url, CacheItem.Status.DOWNLOADED);
        map.write(app, filename);
    }

    @Test
    public void deletesACachedFile() throws IOException {
        File file = track("a.wav");
        writeCacheFile("delete-cache", URL, file);
        // Recording starts before switchCache, so a LOADED sent straight away is not missed.
        List<Intent> events = host.record(LOADED, DELETED);
        service.switchCache("delete-cache");
        assertNotNull(host.waitFor(events, LOADED));
        assertTrue(service.hasCachedFile(URL));
        // For an already cached URL, startDownload reports true without starting a download, so no
        // notification appears.
        assertTrue("a cached file is not downloaded again", service.startDownload(URL, false, false, null));
        assertFalse("nor does it show the download notification", notificationShown());

        assertTrue(service.deleteCachedFile(URL));
        Intent deleted = host.waitFor(events, DELETED);
        assertNotNull(deleted);
        assertEquals(file.getAbsolutePath(), deleted.getStringExtra("com.mitetro.murottal30juz.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.hasCachedFile(URL));
        // Deleting keeps the entry in the map but returns it to READY; a URL that was never cached
        // gives false.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(URL).status);

        assertFalse(service.deleteCachedFile("http://127.0.0.1:1/never-cached.wav"));
    }

    @Test
    public void evictsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws IOException {
        File file = track("a.wav");
        // A capacity of two makes the third distinct URL push the least recently used one out.
        AudioCacheMap small = new AudioCacheMap(2, null);
        small.setCachePath(URL, file.getAbsolutePath());
        small.setItemFlag(URL, true);
        AudioCacheService.registerCacheMap("evict-cache", small);
        service.switchCache("evict-cache");
        List<Intent> events = host.record(DELETED);

        service.setItemStatus("http://127.0.0.1:1/b.wav", CacheItem.Status.QUEUED);
        // Touching URL makes it newer than b, so adding c evicts b; d then evicts URL, the oldest
        // left, and its file goes with it.
        service.getCacheItem(URL);
        service.setItemStatus("http://127.0.0.1:1/c.wav", CacheItem.Status.QUEUED);
        assertTrue("a recently used entry stays", service.isCached(URL));
        assertFalse(service.isCached("http://127.0.0.1:1/b.wav"));

        service.setItemStatus("http://127.0.0.1:1/d.wav", CacheItem.Status.QUEUED);
        Intent deleted = host.waitFor(events, DELETED);
        assertNotNull(deleted);
        // The eviction's DELETED broadcast carries the evicted URL in FROM_URI.
        assertEquals(URL, deleted.getStringExtra("com.mitetro.murottal30juz.extra.FROM_URI"));
        assertFalse(service.isCached(URL));
        assertFalse(file.exists());
    }

    @Test
    public void switchesCacheFilesAndMergesAnOldOneOnce() throws IOException {
        List<Intent> events = host.record(LOADED, SAVED);
        service.switchCache("first-cache");
        service.setItemSize(URL, 1234);
        // Switching away saves the first map: the SAVED broadcast and a fresh read of first-cache
        // with size 1234 confirm it, and the second map starts without URL.
        service.switchCache("second-cache");
        assertNotNull(host.waitFor(events, SAVED));
        assertFalse(service.isCached(URL));
        assertEquals(1234, AudioCacheMap.read(app, "first-cache").getCacheItem(URL).size);

        String oldUrl = "http://127.0.0.1:1/old.wav";
        writeCacheFile("old-cache", oldUrl, track("old.wav"));
        // Merging loads old-cache's entry into the current map and then removes its file, so the
        // file check waits instead of asserting at once.
        service.mergeAndDelete("old-cache");
        assertNotNull(host.waitFor(events, LOADED));
        assertTrue(service.hasCachedFile(oldUrl));
        assertTrue(host.waitFor(() -> !app.getFileStreamPath("old-cache").exists()));

        writeCacheFile("old-cache", "http://127.0.0.1:1/other.wav", track("other.wav"));
        // A second merge under the same filename starts no service, even though a new file with
        // another entry was written.
        service.mergeAndDelete("old-cache");
        assertNull("a merged file is not loaded again", shadowOf(app).peekNextStartedService());
    }

    @Test
    public void startsNoDownloadOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the shadowed ConnectivityManager report the device as
        // offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(URL, false, false, null));
        assertNull(shadowOf(app).peekNextStartedService());
        assertFalse("no download notification is left showing", notificationShown());
    }
}
