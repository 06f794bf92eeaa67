/*
 * Starts AudioplayerActivity under Robolectric against a local AudioServer and checks what the
 * screen shows. It covers a first start without a playlist file expanding and saving tracks, and a
 * second start loading them. It also covers a row's button downloading a track, the track-info
 * dialog and its failure toast, and a failed track details request's message in the status line.
 * Playlists are written with Playlist.PlaylistFile.save before start, and results are awaited with
 * Host.waitFor because they arrive after start returns.
 */
package com.mitetro.murottal30juz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * The player screen as the app starts it, with Host in the Android system's place.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    /**
     * Broadcast actions are this prefix plus names such as PLAYLIST_LOADED.
     */
    private static final String PREFIX = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server per test, on its own port; stopServer closes it after each test.
     */
    private final AudioServer server = new AudioServer();
    /**
     * Not final: the first test replaces it so the second start's broadcasts are recorded alone.
     */
    private Host host = new Host();

    public AudioplayerActivityTest() throws IOException {
        // A new process has no cache map registered.
        AudioCacheService.registerCacheMap(AudioplayerActivity.CACHE_FILENAME, null);
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void writePlaylist(String... paths) throws IOException {
        Playlist playlist = new Playlist();
        playlist.id = "test";
        playlist.title = "Test playlist";
        for (int i = 0; i < paths.length; i++) {
            // Each track's title is its 1-based position and its URL points at the local server;
            // for example, /track1.wav and /track2.wav give Track 1 and Track 2.
            playlist.tracks.add(new AudioItem("Track " + (i + 1), server.url(paths[i]), "", "audio/wav"));
        }
        // Saved under the activity's playlist file name, so start loads it instead of expanding
        // its own list.
        new Playlist.PlaylistFile(playlist).save(app, AudioplayerActivity.PLAYLIST_FILENAME);
    }

    private static AudioplayerActivity start() {
        return Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
    }

    /**
     * Lays the track list out, as a frame would, and returns its row at the index.
     */
    private static View row(AudioplayerActivity activity, int index) {
        RecyclerView tracks = (RecyclerView) activity.findViewById(R.id.tracks);
        // Robolectric draws no frames, so the list is measured and laid out at a fixed 1080 by
        // 1920 to create its rows; getChildAt counts only rows that were laid out.
        tracks.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        tracks.layout(0, 0, 1080, 1920);
        return tracks.getChildAt(index);
    }

    private static String text(AudioplayerActivity activity, int index, int id) {
        View row = row(activity, index);
        // Returning an empty string while the row does not exist yet, instead of throwing, lets
        // waitFor keep trying.
        return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String status(AudioplayerActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private static String latestTrackInfo() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The waiting ProgressDialog and a dismissed dialog both count as no info yet.
        return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() ? ""
                : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void firstStartExpandsAndSavesTheTracksAndASecondStartLoadsThem() {
        List<Intent> events = host.record(PREFIX + "PLAYLIST_NOT_LOADED", PREFIX + "PLAYLIST_SAVED");
        AudioplayerActivity first = start();
        assertTrue(host.waitFor(() -> "Juz 3".equals(text(first, 2, R.id.track_title))));
        // A first start finds no playlist file and then saves the expanded one, giving exactly
        // those two broadcasts.
        assertEquals(2, events.size());
        assertTrue(app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());

        host = new Host();
        List<Intent> again = host.record(PREFIX + "PLAYLIST_NOT_LOADED", PREFIX + "PLAYLIST_LOADED");
        AudioplayerActivity second = start();
        assertTrue(host.waitFor(() -> "Juz 1".equals(text(second, 0, R.id.track_title))));
        // The saved file now loads, so PLAYLIST_LOADED is the only broadcast.
        assertEquals(PREFIX + "PLAYLIST_LOADED", again.get(0).getAction());
        assertEquals(1, again.size());
    }

    @Test
    public void aRowsButtonDownloadsItsTrackAndTurnsToDelete() throws IOException {
        writePlaylist("/track1.wav", "/track2.wav");
        AudioplayerActivity activity = start();
        assertTrue(host.waitFor(() -> text(activity, 1, R.id.track_state).startsWith("READY")));
        assertEquals("Download", text(activity, 0, R.id.track_action));

        row(activity, 0).findViewById(R.id.track_action).performClick();
        assertTrue(host.waitFor(() -> "Delete".equals(text(activity, 0, R.id.track_action))));
        assertTrue(text(activity, 0, R.id.track_state).startsWith("DOWNLOADED"));
        // The download lands under audio/ in the files folder as TRACK byte for byte, while the
        // other row still offers Download.
        assertArrayEquals(AudioServer.TRACK, Files.readAllBytes(new File(app.getFilesDir(), "audio/track1.wav").toPath()));
        assertEquals("Download", text(activity, 1, R.id.track_action));
    }

    @Test
    public void trackInfoShowsTheTagsOfACachedFileOrTheTitleAndUrlOrAToast() throws IOException {
        writePlaylist("/track1.wav", "/track2.wav");
        String url = server.url("/track1.wav");
        File file = new File(app.getFilesDir(), "track1.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(AudioServer.TRACK);
        }
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        cache.setCachePath(url, file.getAbsolutePath());
        cache.setItemFlag(url, true);
        // The cache map written before start makes track 1 count as cached, which the Delete
        // button then shows; the shadow metadata gives its file tags to read.
        cache.write(app, AudioplayerActivity.CACHE_FILENAME);
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz Amma");
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Quran");
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        AudioplayerActivity activity = start();
        assertTrue(host.waitFor(() -> "Delete".equals(text(activity, 0, R.id.track_action))));

        row(activity, 0).performLongClick();
        assertTrue(host.waitFor(() -> latestTrackInfo().contains("Artist: Reciter")));
        assertEquals("Title: Track 1\nArtist: Reciter\nAlbum: Juz Amma\nGenre: Quran\nYear: 2020\nComment: \nURL: " + url,
                latestTrackInfo());

        row(activity, 1).performLongClick();
        // An uncached track has no file to read, so its info shows the title and URL with an empty
        // artist.
        assertTrue(host.waitFor(() -> latestTrackInfo().startsWith("Title: Track 2\nArtist: \n")));
        assertTrue(latestTrackInfo().endsWith("URL: " + server.url("/track2.wav")));

        // Making the retriever throw for the cached file turns the next long click into a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getAbsolutePath()),
                new IllegalArgumentException("not audio"));
        row(activity, 0).performLongClick();
        assertTrue(host.waitFor(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast())));
        assertNull("the waiting dialog is gone", shadowOf(activity).getDialogById(3));
    }

    @Test
    public void aFailedTrackDetailsRequestShowsItsMessage() throws IOException {
        writePlaylist("/missing.wav");
        AudioplayerActivity activity = start();
        // The server answers 404 for this path, and TrackDetailsLoader's message, with the status
        // code and URL, ends up in the status line.
        assertTrue(host.waitFor(() -> status(activity).contains("HTTP 404")));
        assertTrue(status(activity).contains(server.url("/missing.wav")));
    }
}
