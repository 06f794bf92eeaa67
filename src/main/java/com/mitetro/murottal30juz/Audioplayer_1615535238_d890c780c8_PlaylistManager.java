/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome to in-app listeners through LocalBroadcastManager.
 * onHandleIntent dispatches on the intent action to loadPlaylist, the expander or savePlaylist.
 * Each step records its progress with setStatus, which also writes the status to SharedPreferences
 * so that the static query methods can read it without a service instance. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which later EXPAND and SAVE requests work on, so
 * a load must come first. onStartCommand handles cancellation on the main thread.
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

public class Audioplayer_1615535238_d890c780c8_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; the same applies to loader, expander and cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static so that it outlives the service instance, which stops itself once its queue is empty,
	 * and so that callers can reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Used as the SharedPreferences file name, not as a key prefix; the status is stored in that
	 * file under KEY_STATUS.
	 */
	private static String KEY_PREFIX = "com.mitetro.murottal30juz.Audioplayer_1615535238_d890c780c8.PlaylistManager.";

	private static final String KEY_STATUS = "STATUS";

	public static final String ACTION_LOAD = "com.mitetro.murottal30juz.Audioplayer_1615535238_d890c780c8.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mitetro.murottal30juz.Audioplayer_1615535238_d890c780c8.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mitetro.murottal30juz.Audioplayer_1615535238_d890c780c8.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mitetro.murottal30juz.Audioplayer_1615535238_d890c780c8.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mitetro.murottal30juz.Audioplayer_1615535238_d890c780c8.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mitetro.murottal30juz.Audioplayer_1615535238_d890c780c8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mitetro.murottal30juz.Audioplayer_1615535238_d890c780c8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mitetro.murottal30juz.Audioplayer_1615535238_d890c780c8.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mitetro.murottal30juz.Audioplayer_1615535238_d890c780c8.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILES_RES_ID = "com.mitetro.murottal30juz.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mitetro.murottal30juz.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mitetro.murottal30juz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mitetro.murottal30juz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mitetro.murottal30juz.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mitetro.murottal30juz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mitetro.murottal30juz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mitetro.murottal30juz.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mitetro.murottal30juz.PlaylistManager.extra.STATUS";

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1615535238_d890c780c8_PlaylistManager() {
		super(Audioplayer_1615535238_d890c780c8_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so the file loads however old
	 * it is. Without this extra, onHandleIntent would use its one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1615535238_d890c780c8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// See if the intent is to cancel an operation. If so, record that we've
		// been cancelled, cancel any running loader or expander, and stop the
		// service immediately.
		if (intent != null) {
			String action = intent.getAction();
			// This runs before the intent is queued, so it can stop a load or expansion that is
			// still running on the worker thread. The CANCEL intent is still passed to super and
			// queued, and onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000*60*60*24 = 86,400,000 ms, or one day, used when the intent
				// has no max-age extra.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// A result counts only if nothing was cancelled during the load. Cancellation
					// can come through the flag, the loader's state or the expander.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// Send a message to anyone who is listening, indicating
						// whether load was successful or not
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Send an intent indicating there was an error
							// with the load operation.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left, such as NOT_FOUND, STALE
							// or ERROR_LOADING, so listeners can tell why the load failed.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							// Publish the error
							broadcastManager.sendBroadcast(broadcastIntent);
						}

					} else {
						// Load was cancelled, so set status accordingly and
						// send an error broadcast
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						sendErrorBroadcast(filename, null);
					}

				} else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus( PlaylistStatus.EXPANDING );
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;

					// Each id defaults to 0 when its extra is missing. getStringArray needs a
					// valid string-array resource id, so callers must supply all four.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this test. savePlaylist then rejects it and
					// reports ERROR_SAVING after the playlist has been expanded.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlaylist = null;
					// A cancel that came in before this request was handled skips the expansion
					// and reports CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						sendErrorBroadcast(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while expand() runs.
                            expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );

							if (expander != null) {
								// Get the arrays that we need to pass to the
								// Playlist expander
								String[] filenameArray = resources.getStringArray(filesResourceId);
								String[] titleArray = resources.getStringArray(titlesResourceId);
								String[] descriptionArray = resources.getStringArray(descriptionsResourceId);
								String[] trackTypeArray = resources.getStringArray(trackTypesResourceId);

								// Copy property values to the expander from the
								// loaded playlist
								expander.artworkUrl = playlist.artworkUrl;
								expander.description = playlist.description;
								expander.title = playlist.title;
								expander.artist = playlist.artist;

								// If the expansion failed, this is null, so
								// we'll send an error broadcast.
								expandedPlaylist = expander.setTracks(filenameArray, titleArray, descriptionArray, trackTypeArray).expand();
							}
						}
					}

					// Cancellation is checked before the result, so an expansion that was
					// cancelled is reported as cancelled even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						sendErrorBroadcast(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus( PlaylistStatus.EXPANDED );
						// AudioService is told before currentPlaylist is replaced and before
						// listeners get the EXPANDED broadcast.
						AudioService.onPlaylistExpanded(playlist);
						
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs on the same worker thread, so SAVED or ERROR_SAVING
						// follows the EXPANDED broadcast.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);

					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						sendErrorBroadcast(null, playlistId);
					}

				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					sendErrorBroadcast(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus( PlaylistStatus.SAVING );
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Works on whatever playlist is current; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// This action is handled by onStartCommand
			}

		}

	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus( PlaylistStatus.SAVING );

			// Stored in the field so that onDestroy can see the save; it does not cancel the
			// loader while the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {

				try {
					loader.save(this, filename);
					setStatus( PlaylistStatus.SAVED );
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					sendErrorBroadcast(filename, null);
				}

			}
		} else {
			setStatus( PlaylistStatus.ERROR_SAVING );
			sendErrorBroadcast(filename, null);
		}
		
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
		
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		// Send an intent indicating there was an error with the operation.
		Intent broadcastIntent = new Intent();
		// Use the ERROR broadcast action
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status already set by the caller, so each call site sets its status before it
		// sends the error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// Publish the error
		broadcastManager.sendBroadcast(broadcastIntent);
		
	}

	/**
	 * Keeps the in-memory field and the stored copy in step. Code in other components reads only
	 * the stored copy.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		saveStatus( KEY_STATUS, status );
		
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistFile();
		
		if( loader != null ) {
			try {
				// The time is read before the load, so the time spent reading the file does not
				// count toward its age.
				long currentTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if( !loader.isCancelled() && !loader.isFailed() ) {
					long fileTimeMillisecs = loader.timestamp;
					long fileAgeMillisecs = currentTimeMillisecs - fileTimeMillisecs;
					// If maxAgeMillisecs is 0, the playlist always loads no matter how old it is.
					// If not, load it only if it's fresh enough.
					if( maxAgeMillisecs <= 0 || ( fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs ) ) {
						newPlaylist = loader.getPlaylist(this);
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( newPlaylist );
					} else {
						setStatus( PlaylistStatus.STALE );
					}
				} else if( loader.isFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			} catch (FileNotFoundException exception) {
				// This catch must come before the IOException catch, since FileNotFoundException
				// is a subclass of IOException.
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return newPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// obtain a local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	
	@Override
	public void onDestroy() {

		// Stop the loader and/or expander if they're running
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences( getKeyPrefix(), Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes at once rather than in the background, so a getStatus call that
				// follows sees the new value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences( getKeyPrefix(), Context.MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getKeyPrefix() {
		return KEY_PREFIX;
		
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Like the other static checks, this reads the stored status, which stays at its last value
	 * even after the service is destroyed.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

	}
}
