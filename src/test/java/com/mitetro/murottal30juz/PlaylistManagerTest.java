/*
 * Starts AudioplayerPlaylistManager as a service through Host and checks loads, expansions, saves
 * and cancels. Results are read from recorded local broadcasts and their STATUS extra, from the
 * status the manager persists, and from AudioService's static playlist. The recorder is registered
 * as each test instance is built, so the events list keeps every broadcast of the five actions in
 * the order it arrived.
 */
package com.mitetro.murottal30juz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Playlists through AudioplayerPlaylistManager as a started service.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = AudioplayerPlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.mitetro.murottal30juz.PlaylistManager.extra.";
    private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Registered before any intent is started, so the first broadcast of a test is also recorded.
     */
    private final List<Intent> events = host.record(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);

    /**
     * The four resource arrays supply the full track data. SAVE_AFTER_EXPANDING makes an expansion
     * end with a SAVED broadcast after the EXPANDED one.
     */
    private Intent expandIntent(String filename) {
        return new Intent(PREFIX + "action.EXPAND", null, app, AudioplayerPlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * The playlist has only an id and a title; expansion has to fill in its tracks from the
     * resource arrays.
     */
    private static Playlist abbreviated() {
        Playlist playlist = new Playlist();
        playlist.id = "test-playlist";
        playlist.title = "Test playlist";
        return playlist;
    }

    /**
     * Writes a one-track playlist file whose timestamp the caller chooses, so its age can be set.
     */
    private void writeFile(String filename, long timestamp) throws IOException {
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(("{\"timestamp\":" + timestamp + ",\"id\":\"old\",\"title\":\"Old\",\"tracks\":"
                    + "[{\"title\":\"One\",\"url\":\"http://127.0.0.1:1/one.wav\"}]}").getBytes("UTF-8"));
        }
    }

    /**
     * Throws NullPointerException if no broadcast of the action came within ten seconds, since
     * Host.waitFor then returns null.
     */
    private String statusOf(String action) {
        return host.waitFor(events, action).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void aMissingFileIsNotFound() {
        app.startService(AudioplayerPlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals("NOT_FOUND", statusOf(NOT_LOADED));
        // loadStatus reads the status the manager persisted, not the broadcast.
        assertEquals(PlaylistStatus.NOT_FOUND, AudioplayerPlaylistManager.loadStatus(app));
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() {
        Playlist abbreviated = abbreviated();
        AudioplayerPlaylistManager.setCurrentPlaylist(abbreviated);
        // The abbreviated playlist is also handed to AudioService, so the test can see expansion
        // clear it.
        AudioService.onPlaylistLoaded(abbreviated);
        app.startService(expandIntent("expanded.json"));
        assertNotNull(host.waitFor(events, SAVED));
        // The first recorded event is EXPANDED, which shows that expansion came before the save.
        assertEquals(EXPANDED, events.get(0).getAction());
        assertEquals("the abbreviated playlist is dropped", null, AudioService.getPlaylist());

        // The file written by the save is loaded back, so the checks below test what was saved.
        app.startService(AudioplayerPlaylistManager.createLoadIntent(app, "expanded.json"));
        assertNotNull(host.waitFor(events, LOADED));
        Playlist loaded = AudioService.getPlaylist();
        assertEquals("test-playlist", loaded.id);
        assertEquals("Test playlist", loaded.title);
        String[] urls = new String[loaded.tracks.size()];
        String[] titles = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = loaded.tracks.get(i).url;
            titles[i] = loaded.tracks.get(i).title;
        }
        // Track URLs and titles must match the resource arrays in the same order.
        assertArrayEquals(app.getResources().getStringArray(R.array.playlist_files), urls);
        assertArrayEquals(app.getResources().getStringArray(R.array.playlist_titles), titles);
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.loadStatus(app));
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws IOException {
        // The file is 2 × 60 × 60 × 1000 = 7,200,000 ms old, while the maximum age is 3,600,000
        // ms, so the load reports STALE.
        writeFile("old.json", System.currentTimeMillis() - 2 * 60 * 60 * 1000);
        app.startService(AudioplayerPlaylistManager.createLoadIntent(app, "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60 * 60 * 1000L));
        assertEquals("STALE", statusOf(NOT_LOADED));
    }

    @Test
    public void expandingWithoutAPlaylistFails() {
        // With no current playlist there is nothing to expand, so the manager reports
        // ERROR_EXPANDING.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        app.startService(expandIntent("never.json"));
        assertEquals("ERROR_EXPANDING", statusOf(ERROR));
        // A failed expansion must not write the target file.
        assertFalse(app.getFileStreamPath("never.json").exists());
    }

    @Test
    public void aCancelEndsLoadsAndExpansions() throws IOException {
        writeFile("cancelled.json", System.currentTimeMillis());
        // The cancel is started first; Host.step hands both intents over in the order they were
        // started, so the load sees the cancel.
        app.startService(new Intent(PREFIX + "action.CANCEL", null, app, AudioplayerPlaylistManager.class));
        app.startService(AudioplayerPlaylistManager.createLoadIntent(app, "cancelled.json"));
        assertEquals("CANCELLED_LOADING", statusOf(ERROR));

        // Clearing the events makes statusOf find the expansion's ERROR and not the load's.
        events.clear();
        AudioplayerPlaylistManager.setCurrentPlaylist(abbreviated());
        app.startService(expandIntent("cancelled.json"));
        assertEquals("CANCELLED_EXPANDING", statusOf(ERROR));
    }

    @Test
    public void statusHelpersReadThePersistedStatus() {
        // Nothing has been persisted yet in this test, so the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, AudioplayerPlaylistManager.loadStatus(app));
        // Writes EXPANDING straight into the preferences file and key that the status helpers
        // read.
        app.getSharedPreferences("com.mitetro.murottal30juz.Audioplayer_1615171514_0ff9313629.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(AudioplayerPlaylistManager.isExpanding(app));
        assertTrue(AudioplayerPlaylistManager.isLoadingOrExpanding(app));
        assertTrue(AudioplayerPlaylistManager.isSavingOrExpanding(app));

        // A load that ends in NOT_LOADED overwrites the persisted status, so all three helpers
        // turn false.
        app.startService(AudioplayerPlaylistManager.createLoadIntent(app, "missing.json"));
        assertNotNull(host.waitFor(events, NOT_LOADED));
        assertFalse(AudioplayerPlaylistManager.isExpanding(app));
        assertFalse(AudioplayerPlaylistManager.isLoadingOrExpanding(app));
        assertFalse(AudioplayerPlaylistManager.isSavingOrExpanding(app));
    }
}
