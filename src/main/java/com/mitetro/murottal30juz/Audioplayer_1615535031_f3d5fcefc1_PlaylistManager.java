/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist file, expanding
 * the current short playlist into a full one from string-array resources, and saving the current
 * playlist to a file. Each step records its progress as a PlaylistStatus, both in a field and in
 * shared preferences, and reports its outcome through local broadcasts. A loaded or expanded
 * playlist becomes the static current playlist, and the save and expand actions then work from it.
 * Cancel requests are handled in onStartCommand on the main thread. They flag the running loader
 * or expander through volatile fields, which the worker thread checks once the step has returned.
 */
package com.mitetro.murottal30juz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1615535031_f3d5fcefc1_PlaylistManager extends IntentService {

    /**
     * Prefix for both the action names and the broadcast names. Extras use their own, different
     * prefix.
     */
    private static final String ACTION_PREFIX = "com.mitetro.murottal30juz.Audioplayer_1615535031_f3d5fcefc1.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Tag for the extras sent with the action intent
    private static final String EXTRA_PREFIX = "com.mitetro.murottal30juz.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Tag for the extras sent with the broadcast intent
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Shared preferences holding the last status
    private static final String PREFS_NAME = "com.mitetro.murottal30juz.Audioplayer_1615535031_f3d5fcefc1.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 24*60*60*1000 = 86,400,000, which still fits in an int before it is widened to long. This is
     * the limit a load uses when the intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // milliseconds in a day

    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the file helper for a load or a save. It is volatile because the worker thread assigns
     * it while onStartCommand and onDestroy read it and set its state on the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the persisted status. broadcastError and the not-loaded broadcast copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent on the main thread. The load and expand branches read it on the
     * worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance. Expand and save read it, and loading
     * or expanding replaces it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1615535031_f3d5fcefc1_PlaylistManager() {
        super("Audioplayer_1615535031_f3d5fcefc1_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before super queues the intent, so a cancel acts right away instead of waiting
        // behind the request being handled. The cancel intent is still queued and later reaches an
        // empty branch.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving, so a write in progress is not marked cancelled. A
        // pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Creates an intent that loads the playlist from the given file, whatever the age of the file.
     */
    static Intent newLoadIntent(Context c, String filename) {
        // Max age 0 turns off the age check in loadPlaylist, because that check runs only when the
        // value is greater than 0.
        Intent i = new Intent(ACTION_LOAD, null, c, Audioplayer_1615535031_f3d5fcefc1_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename).
                putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null and sets a status when the file is stale, missing, failed or cancelled.
     * Example: with a max age of 86,400,000 and a file timestamp 90,000,000 ms before loading
     * began, age > max, so the status is STALE and null is returned. A negative age, from a
     * timestamp later than now, is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist pl = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before load(), so the time spent reading the file does not count toward
                // the age.
                long timeOfLoading = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    if (maxAgeMilliseconds > 0) {
                        long age = timeOfLoading - loader.timestamp;
                        if (age < 0 || age > maxAgeMilliseconds) {
                            setStatus(PlaylistStatus.STALE);
                            return pl;
                        }
                    }
                    // create the Playlist object and hand it to AudioService
                    pl = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(pl);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Reads the last status any instance persisted, or UNKNOWN if none. valueOf expects a
     * PlaylistStatus name, which setStatus is the code shown here writing.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the short playlist that a later expand action works from.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            Playlist pl;

            if (ACTION_LOAD.equals(action)) {
                // Loads a playlist from a prior saved playlist file
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // -  loadPlaylist will return null if something went wrong during loading
                    // -  returns the playlist if loaded successfully
                    pl = loadPlaylist(
                            filename,
                            maxAgeMilliseconds
                    );

                    // A cancel may have come from the flag, the loader's own state or the
                    // expander, and any of them turns the outcome into CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (pl != null) {
                            if (pl != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // set this object as the currentPlaylist
                                currentPlaylist = pl;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename).
                                        putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded, for example STALE for
                            // a file older than the max age.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name()).
                                    putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the current abbreviated playlist into a full-length playlist.

                setStatus(PlaylistStatus.EXPANDING);

                // Holds the expanded playlist
                pl = null;

                // This variable is set to true if the playlist should be saved to the provided filename
                // after it has been expanded.
                boolean saveAfterExpanding = false;

                // Get the parameters from the input data
                String abbrPlaylistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;

                filename = null;

                // Expansion works from the static current playlist. Without one, the else branch
                // reports ERROR_EXPANDING with no filename or id.
                Playlist abbrPlaylist = currentPlaylist;
                if (abbrPlaylist != null) {
                    abbrPlaylistId = abbrPlaylist.id;

                    // Each of the four extras must hold an existing string-array resource id.
                    // Resources.getStringArray throws NotFoundException for an id such as the
                    // default 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is true and the filename is not empty. A
                    // null filename still passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, abbrPlaylist.id);
                    } else if (abbrPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // create the expander
                            this.expander = new Playlist.PlaylistExpander(abbrPlaylist.id, abbrPlaylist.title);
                            if (this.expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                // sets additional values for the expander
                                expander.description = abbrPlaylist.description;
                                expander.category = abbrPlaylist.category;
                                expander.artist = abbrPlaylist.artist;
                                expander.artworkUrl = abbrPlaylist.artworkUrl;

                                // Expand the playlist here
                                pl = expander.setTracks(files, titles, descriptions, trackTypes).expand();
                            }
                        }
                    }
                    // Checked after expand() returns, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if a playlist came back.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, abbrPlaylistId);
                    } else {
                        if (pl != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(abbrPlaylist);

                            if (pl != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // set this object as the currentPlaylist
                                currentPlaylist = pl;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            if (saveAfterExpanding) {
                                // Runs right away on the same worker thread, so the status moves
                                // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(pl, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, abbrPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the current playlist to the provided file name
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. If there is none, savePlaylist reports
                // ERROR_SAVING.
                pl = currentPlaylist;
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist, or a null or empty filename, fails before any file is touched.
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field. While the status is SAVING, onDestroy does not cancel it.
            loader = new Playlist.PlaylistFile(pl);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the field and the preference in step. Every status change goes through here, so the
     * static helpers see the same value without a service instance.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatusPreference(PREF_STATUS, s);
    }

    private void putStatusPreference(String key, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                // commit() writes synchronously on the worker thread, so the new status is stored
                // before the broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Copies the current status field, so callers set the error status before calling this.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it can be used from any context even when the service is not
     * running.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or an expansion is in progress, based on the last persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Groups EXPANDING with SAVING, because an expansion may go on to save its result.
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
}
