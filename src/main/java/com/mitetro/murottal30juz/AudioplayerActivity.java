/*
 * Starts and binds AudioCacheService, then asks AudioplayerPlaylistManager to load the saved
 * playlist. A PLAYLIST_NOT_LOADED answer leads to expanding the playlist from resource arrays and
 * saving it, and PLAYLIST_SAVED triggers the load again. Once the playlist is loaded and the cache
 * is bound, whichever comes first, each track's size is fetched and stored in the cache. Rows read
 * their CacheItem from the bound cache on every bind, so cache broadcasts only need to redraw the
 * list. Track tags are read on a worker thread with MediaMetadataRetriever and shown in dialogs 3
 * and 2.
 */
package com.mitetro.murottal30juz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;

/**
 * The player screen: the playlist's tracks with their cache state and size, and a button per
 * track that downloads, cancels or deletes its file. A long press shows the track's info.
 */
public class AudioplayerActivity extends Activity {

    /**
     * Both are names of files in the app's private storage: the playlist that the manager loads
     * and saves, and the name passed to switchCache.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    static final String CACHE_FILENAME = "audio_cache";
    /**
     * Prefix of the manager's extras, used both for those sent with EXPAND and for STATUS read
     * from an ERROR broadcast.
     */
    private static final String EXTRA_PREFIX = "com.mitetro.murottal30juz.PlaylistManager.extra.";
    /**
     * Prefix of the cache service's broadcasts; onCreate subscribes to STATUS_CHANGE, DELETED and
     * ERROR under it.
     */
    private static final String CACHE_BROADCAST_PREFIX = "com.mitetro.murottal30juz.AudioCache.broadcast.";

    /**
     * Shown in the status line when applyTrackDetails gets no details.
     */
    String lastErrorMessage;
    /**
     * These fields fill the seven arguments of R.string.track_info. The title also heads dialog 2.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoYear;
    String trackInfoComment;
    String trackInfoUrl;
    /**
     * Tells removeTrackInfoDialog whether dialog 2 may already exist.
     */
    boolean trackInfoDialogShown;
    private String trackInfoText = "";
    /**
     * volatile because readTrackInfo sets it on a worker thread, while releaseRetriever may take
     * and clear it on the UI thread.
     */
    private volatile MediaMetadataRetriever retriever;

    private AudioCacheController cache;
    private Playlist playlist;
    private TextView statusView;
    private TrackAdapter adapter;
    private LocalBroadcastManager broadcastManager;

    /**
     * LocalBroadcastManager delivers these on the main thread. Any cache broadcast other than
     * ERROR only redraws the rows, since each row reads its state from the cache when bound.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";
            if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist exists yet, so one is built from the app's arrays. The manager
                // saves it and answers PLAYLIST_SAVED.
                expandPlaylist();
            } else if ((prefix + "PLAYLIST_SAVED").equals(action)) {
                // Loading the file that was just saved brings the expanded playlist to the screen
                // the same way as a stored one, through PLAYLIST_LOADED.
                startService(AudioplayerPlaylistManager.createLoadIntent(AudioplayerActivity.this, PLAYLIST_FILENAME));
            } else if ((prefix + "PLAYLIST_LOADED").equals(action)) {
                // The playlist is not in the broadcast; it is read from AudioService. Track sizes
                // are then requested, which happens only if the cache is already bound.
                playlist = AudioService.getPlaylist();
                statusView.setText(playlist.title);
                adapter.notifyDataSetChanged();
                requestTrackDetails();
            } else if ((prefix + "ERROR").equals(action)) {
                statusView.setText(intent.getStringExtra(EXTRA_PREFIX + "STATUS"));
            } else if ((CACHE_BROADCAST_PREFIX + "ERROR").equals(action)) {
                String message = intent.getStringExtra("com.mitetro.murottal30juz.extra.ERROR_MESSAGE");
                // Falls back to the FILE extra when the error carries no message.
                statusView.setText(message != null ? message : intent.getStringExtra("com.mitetro.murottal30juz.extra.FILE"));
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands over the service object itself, so cache calls are direct method
            // calls in this process. The cache file is chosen before the rows are redrawn from it.
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            cache.switchCache(CACHE_FILENAME);
            adapter.notifyDataSetChanged();
            requestTrackDetails();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Until the service connects again, rows show empty items and clicks do nothing.
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        statusView = (TextView) findViewById(R.id.status);
        RecyclerView tracks = (RecyclerView) findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        adapter = new TrackAdapter();
        tracks.setAdapter(adapter);

        String prefix = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_SAVED");
        filter.addAction(prefix + "ERROR");
        filter.addAction(CACHE_BROADCAST_PREFIX + "STATUS_CHANGE");
        filter.addAction(CACHE_BROADCAST_PREFIX + "DELETED");
        filter.addAction(CACHE_BROADCAST_PREFIX + "ERROR");
        // The broadcasts sent in this code carry CATEGORY_DEFAULT, and a broadcast matches only a
        // filter that lists each of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(receiver, filter);

        // The service is started as well as bound, so the unbind in onDestroy does not by itself
        // end it.
        startService(new Intent("com.mitetro.murottal30juz.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        // The playlist load runs alongside the binding, and either may finish first.
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps broadcasts from reaching a finished screen. The retriever is
        // released in case a track info read still holds it.
        broadcastManager.unregisterReceiver(receiver);
        unbindService(connection);
        releaseRetriever(this);
        super.onDestroy();
    }

    /**
     * Hands the manager the abbreviated playlist and asks it to expand that from the app's arrays
     * and save the result.
     */
    private void expandPlaylist() {
        // Only id and title are set here; the tracks come from the four array resources passed
        // below.
        Playlist abbreviated = new Playlist();
        abbreviated.id = getString(R.string.playlist_id);
        abbreviated.title = getString(R.string.playlist_title);
        AudioplayerPlaylistManager.setCurrentPlaylist(abbreviated);
        Intent intent = new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
                AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Once the playlist shows and the cache is bound, asks each track's server for its size.
     */
    private void requestTrackDetails() {
        // This is called from both the playlist load and the service connection. It acts only when
        // both are in place, so sizes are fetched once the later of the two arrives.
        if (cache != null && playlist != null) {
            for (AudioItem item : playlist.tracks) {
                new TrackDetailsLoader(this, new TrackDetailsCallback(this, item)).execute(item.url);
            }
        }
    }

    /**
     * Stores the server's size under the track's URL and redraws only that row; a null result
     * shows lastErrorMessage instead. It reads cache and playlist directly, and
     * requestTrackDetails checked that both were set when the loaders started.
     */
    static void applyTrackDetails(AudioplayerActivity activity, AudioItem item, TrackDetails details) {
        if (details != null) {
            activity.cache.setItemSize(item.url, details.size);
            // AudioItem does not override equals, so indexOf matches this exact object.
            activity.adapter.notifyItemChanged(activity.playlist.tracks.indexOf(item));
        } else {
            activity.statusView.setText(activity.lastErrorMessage);
        }
    }

    /**
     * Puts the track info fields into dialog 2's text.
     */
    static void buildTrackInfoText(AudioplayerActivity activity) {
        // The format string receives title, artist, album, genre, year, comment and URL, in that
        // order.
        activity.trackInfoText = activity.getString(R.string.track_info, activity.trackInfoTitle,
                activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoGenre, activity.trackInfoYear,
                activity.trackInfoComment, activity.trackInfoUrl);
    }

    /**
     * Releases the retriever that the track info fetch held.
     */
    static void releaseRetriever(AudioplayerActivity activity) {
        // The field is cleared before release, so a second call finds nothing to release. release
        // can throw IOException, which is ignored because the retriever is no longer used.
        MediaMetadataRetriever held = activity.retriever;
        activity.retriever = null;
        if (held != null) {
            try {
                held.release();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Removes an earlier dialog 2, so that it is built again with the new text.
     */
    static void removeTrackInfoDialog(AudioplayerActivity activity) {
        if (activity.trackInfoDialogShown) {
            activity.removeDialog(2);
        }
    }

    /**
     * Shows dialog 3 while the tags of the track's cached file are read off the UI thread, then
     * dialog 2; an uncached track shows only its title and URL.
     */
    private void showTrackInfo(final AudioItem item) {
        // Dialog 3 is the progress dialog from onCreateDialog and is shown on both paths.
        showDialog(3);
        if (cache != null && cache.hasCachedFile(item.url)) {
            // The path is read on the UI thread before the worker starts, while the cache is known
            // to be bound.
            final String path = cache.getCachePath(item.url);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Tag reads go to the file, so they run on a plain thread and post their
                    // results back to the UI thread.
                    readTrackInfo(item, path);
                }
            }).start();
        } else {
            // Called here on the UI thread, runOnUiThread runs the task at once.
            runOnUiThread(new NoTrackInfoTask(this, item));
        }
    }

    private void readTrackInfo(final AudioItem item, String path) {
        try {
            // Kept in the field so releaseRetriever can free it from onDestroy or from the error
            // path below.
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            // Only artist, album, genre and year are read; readTag turns a missing tag into an
            // empty string.
            final TrackInfo info = new TrackInfo(readTag(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    readTag(MediaMetadataRetriever.METADATA_KEY_ALBUM), readTag(MediaMetadataRetriever.METADATA_KEY_GENRE),
                    readTag(MediaMetadataRetriever.METADATA_KEY_YEAR));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new TrackInfoDialogCallback(AudioplayerActivity.this, item).onTrackInfo(info);
                }
            });
        } catch (RuntimeException e) {
            releaseRetriever(this);
            runOnUiThread(new TrackInfoErrorTask(this));
        }
    }

    private String readTag(int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 takes its title and text when it is created, and showDialog reuses a dialog
        // once built. New text therefore needs removeTrackInfoDialog first.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(trackInfoTitle).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The word of a track's button: Cancel while its download waits or runs, Delete when its file
     * is cached, else Download.
     */
    private static int actionOf(CacheItem cached) {
        // QUEUED and DOWNLOADING take precedence over the downloaded flag, so a row whose file
        // exists but is being fetched again shows Cancel.
        if (cached.status == CacheItem.Status.QUEUED || cached.status == CacheItem.Status.DOWNLOADING) {
            return R.string.cancel;
        }
        return cached.downloaded ? R.string.delete : R.string.download;
    }

    private CacheItem cacheItemOf(AudioItem item) {
        // Without a bound cache, every row shows an empty READY item with no size and a Download
        // button.
        return cache != null ? cache.getCacheItem(item.url) : CacheItem.empty();
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Called only while getItemCount is above zero, which needs a playlist.
            holder.bind(playlist.tracks.get(position));
        }

        @Override
        public int getItemCount() {
            return playlist != null ? playlist.tracks.size() : 0;
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        final TextView title;
        final TextView state;
        final Button action;
        AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_title);
            state = (TextView) view.findViewById(R.id.track_state);
            action = (Button) view.findViewById(R.id.track_action);
            action.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        void bind(AudioItem item) {
            this.item = item;
            CacheItem cached = cacheItemOf(item);
            title.setText(item.title);
            String text = cached.status.name();
            // A size of 0, the default for an item that was never sized, shows the status name
            // alone.
            if (cached.size > 0) {
                text += " · " + Formatter.formatShortFileSize(AudioplayerActivity.this, cached.size);
            }
            state.setText(text);
            action.setText(actionOf(cached));
        }

        @Override
        public void onClick(View view) {
            // The word is worked out again from the cache at click time, not taken from the
            // button, so a status change since the last bind still picks the matching call.
            int word = actionOf(cacheItemOf(item));
            if (cache == null) {
                return;
            } else if (word == R.string.cancel) {
                cache.cancelDownload(item.url);
            } else if (word == R.string.delete) {
                cache.deleteCachedFile(item.url);
            } else {
                cache.downloadAudio(item.url);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so no click follows it.
            showTrackInfo(item);
            return true;
        }
    }
}
