/*
 * Holds a playlist's fields and tracks and moves them between JSON files and memory.
 * PlaylistFile.load reads a file from the app's files folder in 8 KB chunks, parses it and only
 * then swaps the parsed playlist in. PlaylistFile.save writes the held playlist back with a fresh
 * timestamp. PlaylistExpander instead builds a playlist from parallel string arrays, one track per
 * index. Both report progress through a volatile State that another thread may set to CANCELLED,
 * and their loops check it between steps, so a cancel takes effect at the next chunk or track.
 */
package com.mitetro.murottal30juz;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its own fields and its tracks.
 */
public class Playlist {

    public String id;
    public String title;
    public String description;
    public String category;
    public String artist;
    public String artworkUrl;
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads and writes a playlist as JSON in a file of the app's files folder. The state field
     * lets another thread cancel a load.
     */
    public static class PlaylistFile {

        public enum State {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the read loop in load;
         * load and save each set RUNNING on entry.
         */
        public volatile State state = State.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Null after the no-argument constructor until a load reaches DONE; save reads its fields
         * and tracks.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist throws
         * IOException.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check runs after each read, so at most one more 8 KB chunk is read
                // before stopping. Decoding waits until all bytes are in, so a UTF-8 character
                // split across two reads stays whole.
                while ((count = in.read(buffer)) != -1 && state != State.CANCELLED) {
                    bytes.write(buffer, 0, count);
                }
                // A cancelled load returns without parsing and leaves playlist and timestamp as
                // they were; finally keeps CANCELLED because it only replaces RUNNING.
                if (state == State.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                // Optional fields fall back to null. Save leaves null fields out, because
                // org.json's put removes a key whose value is null, so they come back as null.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                loaded.artist = json.optString("artist", null);
                loaded.artworkUrl = json.optString("artworkUrl", null);
                // The tracks array, each track's url and the timestamp are required: a missing one
                // throws JSONException, which becomes the IOException below.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("title", null), track.getString("url"),
                            track.optString("description", null), track.optString("type", null)));
                }
                timestamp = json.getLong("timestamp");
                // The new playlist replaces the held one only after every field parsed, so a
                // failed load leaves the previous playlist in place.
                playlist = loaded;
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } finally {
                // State is still RUNNING here only when an IOException escapes the try, such as
                // the missing file from openFileInput; the load is then marked FAILED as the
                // exception propagates.
                if (state == State.RUNNING) {
                    state = State.FAILED;
                }
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The timestamp is stored in the field before writing and stays there even if the
                // write then fails.
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("url", item.url)
                            .put("description", item.description).put("type", item.type));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("category", playlist.category).put("artist", playlist.artist)
                        .put("artworkUrl", playlist.artworkUrl).put("tracks", tracks);
                // The whole JSON text is built in memory and written in one call; MODE_PRIVATE
                // replaces any earlier file of that name.
                out.write(json.toString().getBytes("UTF-8"));
                state = State.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == State.RUNNING) {
                    state = State.FAILED;
                }
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds the full playlist from an abbreviated one's fields and four string arrays: one track
     * per file, with its title, description and type at the same index.
     */
    public static class PlaylistExpander {

        public final String id;
        public String title;
        public String description;
        public String category;
        public String artist;
        public String artworkUrl;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        /**
         * Volatile so that cancel, called from another thread, stops the loop in expand.
         */
        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Keeps the four arrays themselves, not copies, and returns this so it can chain after the
         * constructor; expand, not this method, checks their lengths.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Returns null when the arrays do not line up or the expansion was cancelled.
         */
        public Playlist expand() {
            // A cancel before expand starts wins: state stays CANCELLED and no work is done.
            if (state == PlaylistFile.State.CANCELLED) {
                return null;
            }
            state = PlaylistFile.State.RUNNING;
            // All four arrays must exist and share one length. For example, three files with two
            // titles sets FAILED and returns null. Empty arrays pass and give a playlist with no
            // tracks.
            if (files == null || titles == null || descriptions == null || trackTypes == null
                    || titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                state = PlaylistFile.State.FAILED;
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.artist = artist;
            playlist.artworkUrl = artworkUrl;
            // Each file string becomes the track's URL, paired with the title, description and
            // type at the same index; a cancel seen between tracks drops the partly built
            // playlist.
            for (int i = 0; i < files.length; i++) {
                if (state == PlaylistFile.State.CANCELLED) {
                    return null;
                }
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            state = PlaylistFile.State.DONE;
            return playlist;
        }

        public void cancel() {
            state = PlaylistFile.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.State.RUNNING;
        }
    }
}
