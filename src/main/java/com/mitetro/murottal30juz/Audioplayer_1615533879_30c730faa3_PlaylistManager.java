/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts that carry a filename, a playlist id or a
 * status name. onHandleIntent dispatches on the action. Load reads a playlist file and checks its
 * age, expand builds a new playlist from the current one plus string-array resources, and save
 * writes the current playlist to a file. Every status change is kept in a volatile field and in
 * private SharedPreferences, so the static isLoading, isExpanding and isSavingOrExpanding helpers
 * can check progress from any context. The static currentPlaylist is shared between requests, and
 * cancel requests reach the running work through onStartCommand.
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

public class Audioplayer_1615533879_30c730faa3_PlaylistManager extends IntentService {
    /**
     * Prefix for actions and broadcast names, and the base of PREFS_NAME below; extras are
     * prefixed with the package name instead.
     */
    private static String ACTION_PREFIX = "com.mitetro.murottal30juz.Audioplayer_1615533879_30c730faa3.PlaylistManager.";
    private static String OUR_PACKAGE_NAME = "com." + "mitetro" + "." + "murottal30juz";

    public static String getActionPrefix() { return ACTION_PREFIX; }

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String EXTRA_FILENAME = OUR_PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = OUR_PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_PLAYLIST_ID = OUR_PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = OUR_PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = OUR_PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = OUR_PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = OUR_PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = OUR_PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATUS = OUR_PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The file operation of the current request, volatile because onStartCommand and onDestroy run
     * on the main thread and mark it cancelled while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Set only by ACTION_CANCEL, and nothing in this class clears it, so every later request on
     * this service instance sees it as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The expander of the most recent expand request; it stays on the instance afterwards, so a
     * later load also checks whether it was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the loaded or expanded playlist outlives a single service instance; load and
     * expand replace it, while save and expand read it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1615533879_30c730faa3_PlaylistManager() {
        super("Audioplayer_1615533879_30c730faa3_PlaylistManager");
    }

    private LocalBroadcastManager broadcaster;

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist only compares ages when
     * maxAgeMillis is greater than 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1615533879_30c730faa3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * The action prefix without its trailing dot serves as the preferences file name.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";

    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Updates the field and the stored value together; commit writes synchronously, so getStatus
     * in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    /**
     * Returns UNKNOWN when no status was ever stored; the stored string is a constant name written
     * by saveStatus and is mapped back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * EXPANDING counts as loading as well, so callers treat an expand as an ongoing load.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist only when the file loaded without cancel or failure and is fresh
     * enough; otherwise it returns null with the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistFile();
        Playlist newPlaylist = null;

        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request. Example: maxAgeMillis 86,400,000 and a file written 25 hours earlier
                // gives an age of 90,000,000, which is larger, so the status becomes STALE and
                // null is returned.
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long playlistAge = currentTimeMillis - playlistFile.timestamp;
                    // A negative age, meaning a timestamp later than now, is also treated as
                    // stale.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        newPlaylist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the new playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
                else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces playlistFile with the save operation; while the status is SAVING, onDestroy
            // leaves it running.
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile == null) return;

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Always includes the current status name; the filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                edit.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, so every broadcast helper can rely on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // Cancel a running file operation unless a save is in progress, and
        // stop the expander if it is still working.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default (86,400,000 ms) applies only when the extra is absent;
                // createLoadIntent always sets it to 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if ((filename == null || "".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loading and can come from the cancel flag, the
                    // file operation or a leftover expander; any of them turns the result into
                    // CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (loadedPlaylist == null) {
                            Intent failedIntent = new Intent();
                            failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            failedIntent.putExtra(EXTRA_STATUS, status.name());
                            failedIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(failedIntent);
                        }
                        else {
                            if (loadedPlaylist != null) {
                                Intent finishedIntent = new Intent();
                                finishedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only after a successful, uncancelled
                                // load.
                                currentPlaylist = loadedPlaylist;
                                finishedIntent.putExtra(EXTRA_FILENAME, filename);
                                finishedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                                broadcaster.sendBroadcast(finishedIntent);
                            }
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;
                // The playlist is read into a local once, so the rest of this request uses a
                // single playlist even if another component calls setCurrentPlaylist.
                Playlist oldPlaylist = currentPlaylist;

                String playlistId = null;
                int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                boolean saveAfterExpanding = false;
                String filename = null;

                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;

                    // Each resource id defaults to 0 when its extra is missing.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this check, and
                    // savePlaylist then reports it as ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expanding starts is reported with the old
                    // playlist's id, and no expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                    else {
                        if (oldPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

                                if (expander != null) {
                                    // The four arrays are passed in the order files, titles,
                                    // descriptions, track types.
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // The new playlist takes over the old playlist's artist,
                                    // category, description and artwork URL.
                                    expander.artist = oldPlaylist.artist;
                                    expander.category = oldPlaylist.category;
                                    expander.description = oldPlaylist.description;
                                    expander.artworkUrl = oldPlaylist.artworkUrl;

                                    newPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).expand();
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a current playlist there is nothing to expand, so the request ends
                    // here with an error broadcast that has no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Catches a cancel that onStartCommand delivered through expander.cancel() while
                // expand() was running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the old playlist, before currentPlaylist is replaced
                    // by the expanded one.
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    if (newPlaylist != null) {
                        Intent finishedIntent = new Intent();
                        finishedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        finishedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcaster.sendBroadcast(finishedIntent);
                    }

                    // Saving runs after the expanded broadcast, and savePlaylist sends its own
                    // saved or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }

                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist validates its arguments, which may then change
                // the status to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
     * cancel can reach the work already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also runs onDestroy, which cancels any file operation or
                // expander that is still pending or running, unless a save is in progress.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, and a cancel intent is queued as
        // well.
        return super.onStartCommand(intent, flags, startId);
    }
}
