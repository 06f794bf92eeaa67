/*
 * Drives AudioCacheService and the workers it starts through Host, which does the Android system's
 * part, against an AudioServer on the loopback address. Each test switches to its own cache name,
 * so the maps and files of one test do not mix with another's. Outcomes are read from the
 * service's cache items, from files on disk, from recorded local broadcasts and from Robolectric's
 * list of sent broadcasts. JUnit builds a new instance for each test, so every test gets its own
 * server and Host, and the server is closed after it.
 */
package com.mitetro.murottal30juz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * The cache's worker services, FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater, as AudioCacheService starts them, with a loopback track host.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * The prefix of the cache's action and broadcast names, as the intents below spell them out.
     */
    private static final String PREFIX = "com.mitetro.murottal30juz.AudioCache.";
    private static final String EXTRA = "com.mitetro.murottal30juz.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioServer server = new AudioServer();
    private final Host host = new Host();
    /**
     * Taken from the same Host, so this is the instance that receives the started intents and that
     * a bindService reaches.
     */
    private final AudioCacheService service = host.service(AudioCacheService.class);

    /**
     * Declares IOException so that the field initializers above are allowed to throw it.
     */
    public FileDownloaderTest() throws IOException {
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Returns false when the status has not been reached within Host.waitFor's ten seconds.
     */
    private boolean waitForStatus(String url, CacheItem.Status status) {
        return host.waitFor(() -> service.getCacheItem(url).status == status);
    }

    @Test
    public void downloadsATrackAndSavesTheCache() throws IOException {
        String url = server.url("/track.wav");
        // The receiver is registered before the download starts, so a SAVED broadcast sent early
        // is not missed.
        List<Intent> events = host.record(PREFIX + "broadcast.SAVED");
        service.switchCache("download-cache");
        assertTrue(service.downloadAudio(url));
        // Host.waitFor returns null on timeout, which fails this assertion.
        assertNotNull(host.waitFor(events, PREFIX + "broadcast.SAVED"));

        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        File file = new File(service.getCachePath(url));
        assertEquals(new File(app.getFilesDir(), "audio/track.wav"), file);
        assertArrayEquals(AudioServer.TRACK, Files.readAllBytes(file.toPath()));
        // The map is read back from its file, so this shows that the save reached disk and not
        // only the in-memory map.
        assertTrue(AudioCacheMap.read(app, "download-cache").hasCachedFile(url));
    }

    @Test
    public void refusesHttpErrorsAndHtmlAndLeavesNoFile() {
        service.switchCache("refuse-cache");
        // One request gets a 404 and the other returns a text/html body; both must end in ERROR.
        for (String path : new String[] {"/missing.wav", "/page.html"}) {
            String url = server.url(path);
            List<Intent> events = host.record(PREFIX + "broadcast.ERROR");
            // The call returns true as soon as the download is queued; the refusal only shows
            // later as the ERROR status.
            assertTrue(service.downloadAudio(url));
            // The path is taken before the failure, so the test can check that no file is left at
            // it.
            String file = service.getCachePath(url);
            assertTrue(path, waitForStatus(url, CacheItem.Status.ERROR));
            assertFalse(path, new File(file).exists());
            assertNotNull(host.waitFor(events, PREFIX + "broadcast.ERROR"));
            // Each pass of the loop registers a new recorder, so this list holds only broadcasts
            // sent after that pass began, and the last one is this path's error.
            String message = events.get(events.size() - 1).getStringExtra(EXTRA + "FILE");
            assertTrue(message, message.contains(path.endsWith(".html") ? "text/html" : "404"));
        }
    }

    @Test
    public void cancelsARunningDownloadAndLeavesNoFile() {
        String url = server.url("/slow.wav");
        service.switchCache("cancel-cache");
        assertTrue(service.downloadAudio(url));
        File file = new File(service.getCachePath(url));
        // Waiting for the first bytes makes the cancel hit a download that is still running.
        assertTrue(host.waitFor(() -> file.length() > 0));
        assertEquals(CacheItem.Status.DOWNLOADING, service.getCacheItem(url).status);

        service.cancelDownload(url);
        assertTrue(waitForStatus(url, CacheItem.Status.CANCELLED));
        assertFalse(file.exists());
    }

    @Test
    public void savedCacheComesBackInANewService() throws IOException {
        String url = server.url("/track.wav");
        List<Intent> events = host.record(PREFIX + "broadcast.SAVED");
        service.switchCache("saved-cache");
        // The size of 1234 can only reach the next service by way of the saved file.
        service.setItemSize(url, 1234);
        app.startService(new Intent(PREFIX + "action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "saved-cache"));
        assertNotNull(host.waitFor(events, PREFIX + "broadcast.SAVED"));

        // A new process: no map is registered, and a new service reads the file.
        AudioCacheService.registerCacheMap("saved-cache", null);
        // The new Host clears LocalBroadcastManager and builds its own services, as a new process
        // would.
        Host next = new Host();
        AudioCacheService nextService = next.service(AudioCacheService.class);
        app.startService(new Intent(PREFIX + "action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "saved-cache"));
        // LOAD_CACHE registers the map under its file name once it has been read, which is the
        // sign that loading is done.
        assertTrue(next.waitFor(() -> AudioCacheService.getRegisteredCacheMap("saved-cache") != null));
        nextService.switchCache("saved-cache");
        assertEquals(1234, nextService.getCacheItem(url).size);
    }

    @Test
    public void sendsTheAutoplayIntentWhenDownloaded() {
        String url = server.url("/track.wav");
        service.switchCache("autoplay-cache");
        // The autoplay intent is a broadcast PendingIntent, so when it is sent it shows up in the
        // application's recorded broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("com.mitetro.murottal30juz.test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(PREFIX + "action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        assertTrue(host.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.mitetro.murottal30juz.test.PLAY".equals(intent.getAction()))));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
    }

    @Test
    public void recordsADownloadForAnotherCacheFileInThatFile() throws IOException {
        String url = server.url("/slow.wav");
        List<Intent> events = host.record(PREFIX + "broadcast.DOWNLOADED");
        service.switchCache("earlier-cache");
        assertTrue(service.downloadAudio(url));
        // The cache is switched while /slow.wav is still downloading, so the result must go to the
        // earlier cache's file.
        service.switchCache("later-cache");
        assertNotNull(host.waitFor(events, PREFIX + "broadcast.DOWNLOADED"));

        assertFalse(service.isCached(url));
        AudioCacheMap earlier = AudioCacheMap.read(app, "earlier-cache");
        assertTrue(earlier.hasCachedFile(url));
        assertEquals(CacheItem.Status.DOWNLOADED, earlier.getItemStatus(url));
        // The file holds the whole body, 20 × 1024 = 20480 bytes, so it was completed and not cut
        // short by the switch.
        assertEquals(20 * 1024, new File(earlier.getCachePath(url)).length());
    }
}
