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

/** 
 * Background service that loads, expands and saves the current playlist.
 * With the inherited IntentService behavior, the incoming Intents for these operations are queued
 * and dispatched one at a time to onHandleIntent() on a single background thread.
 * 
 * Results are reported through local broadcasts, and the last status is kept in the shared
 * preferences so other components can check it.
 */
public class
AudioplayerPlaylistManager extends IntentService
{

    // Name of the shared preferences file that holds the persisted status
    private static final String PREFS_NAME =
        "com.mitetro.murottal30juz.Audioplayer_1615171514_0ff9313629.PlaylistManager";

    // Shared beginning of the action strings of this service
    private static final String ACTION_PREFIX =
        "com.mitetro.murottal30juz.Audioplayer_1615171514_0ff9313629.PlaylistManager.";

    // Shared preferences key of the persisted status
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD =
        "com.mitetro.murottal30juz.Audioplayer_1615171514_0ff9313629.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.mitetro.murottal30juz.Audioplayer_1615171514_0ff9313629.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.mitetro.murottal30juz.Audioplayer_1615171514_0ff9313629.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.mitetro.murottal30juz.Audioplayer_1615171514_0ff9313629.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED =
        "com.mitetro.murottal30juz.Audioplayer_1615171514_0ff9313629.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.mitetro.murottal30juz.Audioplayer_1615171514_0ff9313629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
        "com.mitetro.murottal30juz.Audioplayer_1615171514_0ff9313629.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
        "com.mitetro.murottal30juz.Audioplayer_1615171514_0ff9313629.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
        "com.mitetro.murottal30juz.Audioplayer_1615171514_0ff9313629.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
        "com.mitetro.murottal30juz.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mitetro.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.mitetro.murottal30juz.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.mitetro.murottal30juz.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.mitetro.murottal30juz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.mitetro.murottal30juz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mitetro.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mitetro.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mitetro.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // This is true if either UI or the system has requested cancellation of the thread.
    private volatile boolean cancelRequested;

    // This makes the playlist easy to access across the whole application.

    private static Playlist currentPlaylist;

    // The utility classes used by PlaylistManager to load, save, and transform the current playlist
    private volatile Playlist.PlaylistFile file;
    private volatile Playlist.PlaylistExpander expander;

    // The LocalBroadcastManager instance for sending broadcasts
    private LocalBroadcastManager broadcaster;

    /**
     * Allows the constructor of the class to call the parent constructor with the correct name for
     * the worker thread's name.
     */
    public AudioplayerPlaylistManager()
    {
        super("Audioplayer_1615171514_0ff9313629_PlaylistManager");
    }

    /**
     * Creates the LocalBroadcastManager instance used to report the results of the operations.
     *
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate()
    {
        // Run the base class' version of the method as was defined by it
        super.onCreate();

        this.broadcaster = LocalBroadcastManager.getInstance(this);

    }

    /**
     * When this worker thread is stopped, cancel any load or expansion that is still running.
     */
    @Override
    public void onDestroy()
    {
        // A save in progress is left alone.
        if ( this.status != PlaylistStatus.SAVING )
        {

            if
            (
                 this.file != null && ( this.file.isPending() || this.file.isRunning() )
            )
            {
                this.file.state = Playlist.PlaylistFile.State.CANCELLED; // Cancels the file operation
            }

        }
        // Cancel an expansion that is still in progress
        if
        (
            this.expander != null
            && ( this.expander.isPending() || this.expander.isRunning() )
        )
        {
            this.expander.cancel();
        }

        // Call the parent class' version of the method by default
        super.onDestroy();
    }

    /**
     * Creates an Intent to load the current playlist from a disk file
     *
     * @param loadFileName A filename in the application files directory that holds the playlist.
     * @return The Intent that was created for the load operation.
     */
    static Intent createLoadIntent
    (
        Context context,
        String loadFileName
    )
    {
        Intent intent = new Intent
        (
            ACTION_LOAD,
            null,
            context,
            AudioplayerPlaylistManager.class
        );
        intent.putExtra
        (
            EXTRA_FILENAME, loadFileName
        );
        // A maximum age of 0 turns off the staleness check
        intent.putExtra
        (
            EXTRA_MAX_AGE_MILLISECS, 0L
        );
        return intent;
    }

    /**
     * Loads the playlist in the specified app-local filename.
     *
     * @param loadFileName The filename in the app-local storage, with no directory path, that holds
     *                     the playlist. ({@code Context.getFilesDir()}.)
     * @param freshWindowMillis The maximum age of the file in milliseconds; 0 or less accepts
     *                     any age.
     * @return The loaded playlist, or null if it was unavailable, could not be loaded, was stale,
     * or the load was cancelled.
     */
    private Playlist loadPlaylist
    (
        String loadFileName,
        long freshWindowMillis
    )
    {
        Playlist loadedPlaylist = null;

        try
        {
            this.file = new Playlist.PlaylistFile();

            if (this.file != null)
            {
                long now = System.currentTimeMillis();
                // Read the file
                this.file.load(this, loadFileName);
                // A cancelled read leaves the status at LOADING and returns null, so the caller
                // reports it as cancelled; a failed one is an ERROR_LOADING.
                if ( ! this.file.isCancelled() && ! this.file.isFailed() )
                {
                    // A file timestamp in the future gives a negative age, which fails the
                    // freshness check unless the window is 0 or less.
                    long millisSinceLoad = now - this.file.timestamp;
                    if
                    (
                        freshWindowMillis <= 0L
                        || ( millisSinceLoad >= 0L && millisSinceLoad <= freshWindowMillis )
                    )
                    {
                        // The status becomes FRESH and the audio service is told only after the
                        // playlist is read, so listeners never see FRESH without a playlist.
                        loadedPlaylist = this.file.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(loadedPlaylist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if ( this.file.isFailed() ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than as a load error, and no stack
            // trace is printed for it.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);

        }

        return loadedPlaylist;
    }

    /**
     * Reads the last status persisted by this service.
     *
     * @param context The context used to access the SharedPreferences.
     */
    static PlaylistStatus loadStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has ever been persisted.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = context
            .getSharedPreferences
            (
                PREFS_NAME,
                Context.MODE_PRIVATE
            )
        ;
        if ( settings != null && settings.contains(STATUS_KEY) ) {
            // valueOf throws IllegalArgumentException if the stored name is not a current enum
            // constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf // Converts a name to one of the enum's values
            (
                settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    /**
     * Returns the prefix that all the action strings of this service begin with.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist( Playlist currentPlaylist )
    {
        AudioplayerPlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves the given playlist to the given app-local file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName)
    {
        boolean saved = false;
        // A null or empty filename or a null playlist skips the write and falls through to the
        // ERROR_SAVING broadcast below.
        if (playlist != null && playlistFileName != null && ! "".equals(playlistFileName))
        {

            // SAVING is persisted before the write so onDestroy leaves this file operation
            // running.
            setStatus(PlaylistStatus.SAVING);
            this.file = new Playlist.PlaylistFile(playlist);
            if (this.file == null) {
                return;
            }

            try {
                if (this.file != null)
                {

                    // Write the playlist to the file
                    this.file.save(this, playlistFileName);

                    setStatus(PlaylistStatus.SAVED);
                    // The SAVED broadcast is sent only after the file write returns without an
                    // IOException.
                    broadcastPlaylistSaved(playlistFileName);
                    saved = true;

                }
            } catch
                (
                    IOException e
                    )
            {
                e.printStackTrace();
            }
        }
        // Any IOException lands here too, so every failed save ends with ERROR_SAVING and one
        // error broadcast.
        if ( ! saved ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * Sets the current status and persists it to the shared preferences.
     *
     * @param status The status to set.
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set before persisting, so broadcastError, which reads the field, reports
        // the new status.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Sends a broadcast saying that save playlist operation was completed.
     */
    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcaster.sendBroadcast(intent);
    }


    /**
     * Writes the specified status to the shared preferences.
     *
     * @param key The key name to use for storing the string.
     * @param value The value to save in the key.
     *
     */
    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences settings = getSharedPreferences
            (
                PREFS_NAME,
                Context.MODE_PRIVATE
            );
        if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so other components reading
                // the preferences see the status once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends an error broadcast that reflects the class' current status, along with the filename
     * and the playlist ID when they are given.
     */
    private void broadcastError(String filename, String playlistId)
    {

        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status field is read here, so callers must set the failure status before calling
        // this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns whether the persisted status says that a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // These checks read the persisted status, which can remain LOADING, EXPANDING or SAVING if
        // the process ended in the middle of an operation.
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Handles the load, expand and save requests, one at a time, on the worker thread.
     *
     * @param intent The intent that is passed to the IntentService.
     */
    @Override /* android.app.IntentService */
    protected void onHandleIntent(Intent intent)
    {
        // Get the kind of request this worker thread is fulfilling
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted first so that isLoadingOrExpanding reports true while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);

                // Get information about the playlist itself from the Intent that was sent
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 hours applies only when the Intent lacks the extra;
                // createLoadIntent always puts 0, so its loads accept any age.
                long age = intent.getLongExtra
                (
                    EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000)
                );
                // An empty or missing filename is rejected before any file object is created.
                if (fileName == null || "".equals(fileName) ) // Keep from creating bad playlist
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);

                }
                else
                {
                    Playlist newPlaylist = loadPlaylist(fileName, age);

                    // Check whether the load was cancelled
                    if
                    (
                        this.cancelRequested
                        || ( this.file != null && this.file.isCancelled() )
                        || ( this.expander != null && this.expander.isCancelled() )
                    )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);

                    } else if (newPlaylist != null) {

                        if (newPlaylist != null)
                        {
                            // Notify the listeners that the load has been completed.

                            Intent doneIntent = new Intent();
                            doneIntent.setAction(ACTION_PLAYLIST_LOADED);
                            doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only after a successful, uncancelled
                            // load.
                            currentPlaylist = newPlaylist;
                            doneIntent.putExtra(EXTRA_FILENAME, fileName);
                            doneIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            // Send the broadcast
                            broadcaster.sendBroadcast(doneIntent);
                        }
                        // Returning here skips nothing else; the remaining branches are exclusive.
                        return; // Exit the method and thread task
                    } else {
                        Intent doneIntent = new Intent();
                        doneIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        doneIntent.putExtra(EXTRA_STATUS, status.name());
                        doneIntent.putExtra(EXTRA_FILENAME, fileName);

                        // Send the broadcast
                        broadcaster.sendBroadcast(doneIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the shared current playlist, so a load must have completed
                // first or this reports ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String fileName = null;
                boolean saveAfterExpanding = false;

                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    playlistId = playlist.id;
                    // A resource id of 0 makes getStringArray throw Resources.NotFoundException,
                    // so every array extra must be supplied.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Save afterwards only if asked to and the filename is not empty
                    saveAfterExpanding = ! "".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }


                Resources resources = null;
                Playlist newPlaylist = null;
                // Check whether the expansion was cancelled before it started
                if (this.cancelRequested)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null && (resources = getResources()) != null) {

                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        
                        // Transferring playlist parameters to expander
                        this.expander.description = playlist.description;
                        this.expander.category = playlist.category;
                        this.expander.artist = playlist.artist;
                        this.expander.artworkUrl = playlist.artworkUrl;

                        newPlaylist = this.expander.setTracks(files, titles, descriptions, trackTypes).expand();
                    }
                }

                // Broadcast the result of the expansion
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service receives the playlist that existed before expansion,
                    // before currentPlaylist is replaced below.
                    AudioService.onPlaylistExpanded(playlist);

                    // Notify the listeners that the expansion has been completed.

                    if (newPlaylist != null) {
                        Intent doneIntent = new Intent();
                        doneIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the save, and the
                        // save writes the expanded version.
                        currentPlaylist = newPlaylist;
                        doneIntent.putExtra
                            (
                                EXTRA_PLAYLIST_ID,
                                newPlaylist.id
                            );
                        // Send the broadcast
                        broadcaster.sendBroadcast(doneIntent);
                    }
                    if (saveAfterExpanding)
                    {
                        savePlaylist(newPlaylist, fileName);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again; setting it here marks the request as started
                // even when the filename check fails.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);

            } else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled by the onStartCommand() method
            }
        } // Exit point if the passed in Intent was null
    }



    /**
     * Handles a cancel request as soon as it arrives, instead of queueing it behind the running
     * operation, and then chains to the superclass version of this method.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel right away instead of waiting in the queue
        if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
        {
            // This runs on the main thread while onHandleIntent may be running; the volatile flag
            // and the state changes on the shared file and expander let the worker see the cancel.
            this.cancelRequested = true;
            if (this.file != null)
            {
                this.file.state = Playlist.PlaylistFile.State.CANCELLED; // Cancels the file operation
            }
            if (this.expander != null)
            {
                this.expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels any pending load or expansion again, but
            // never a save.
            stopSelf();
        }

        // The cancel Intent is still queued, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

}
