/*
 * Keeps an in-memory map of audio download items for one named cache file at a time, and
 * coordinates the helper services that load, save, update and download it. Callers act through the
 * public methods or onStartCommand actions. FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater report back by local broadcast to four inner receivers, and the service
 * re-broadcasts the outcomes under its own AudioCache actions. A static registry of maps keyed by
 * cache filename is shared beyond one instance, and savingFilename, loadingFilename and
 * queuedFilename track the most recent save and load. onCreate must run before any broadcast or
 * download, because it creates the LocalBroadcastManager, registers the receivers and initializes
 * ConnectivityChecker.
 */
package com.mitetro.murottal30juz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public item accessors all delegate to cacheMap and return defaults when it is null, which is
 * the state onDestroy leaves behind.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Passed to each new AudioCacheMap this class creates. It is static so the field initializer
     * of cacheMap can call it before any instance state exists.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * A registry shared by every instance and reachable through the static methods, keyed by cache
     * filename. registerCacheMap creates it lazily as a ConcurrentHashMap, so it can be read from
     * other threads while this one writes.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Holds the URLs whose end broadcasts release one foregroundCount. It is reset to null
     * whenever it empties, so every reader checks for null first, as isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * Holds the name of the cache file that cacheMap belongs to. It stays empty until
     * selectCurrentFile sets it, and each download is tagged with it so the receivers can tell
     * current downloads from others.
     */
    private String currentFilename = "";
    /**
     * Holds a cache file to load once the running save ends. The saver receiver starts it and
     * clears it, and startLoader clears it when that same name is loaded.
     */
    private String queuedFilename = "";
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Counts foreground notification starts that a later end broadcast has not yet balanced. It is
     * clamped at zero, so a surplus end broadcast cannot push it negative.
     */
    private int foregroundCount;

    /**
     * lastChangeTime and lastSaveTime are compared by isSaveNeeded. Changes are stamped by
     * statusListener and by the loader receiver, and saves are stamped only on a SAVED broadcast
     * for the file being saved.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Handles AudioCacheSaver results. It acts only when the reported name equals savingFilename,
     * so a result for an earlier save that has since been replaced is ignored. Each of the three
     * outcomes clears savingFilename and starts the queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mitetro.murottal30juz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mitetro.murottal30juz.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    // lastSaveTime is stamped here only, so isSaveNeeded turns false until the
                    // next change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastCache(file);
                    savingFilename = "";
                    // A load that waited on this save starts now. The CANCELLED and ERROR branches
                    // do the same, whatever the save's outcome.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mitetro.murottal30juz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mitetro.murottal30juz.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    broadcastCancelled(file);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mitetro.murottal30juz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mitetro.murottal30juz.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    private String savingFilename;

    /**
     * Handles AudioCacheLoader results in two modes. A normal load installs the map for the
     * current file. With MERGE_AND_DELETE set, the map loaded for another file is combined with
     * the current one, and that other file is deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mitetro.murottal30juz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mitetro.murottal30juz.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // This branch expects the loaded map in the static registry under file. If the
                    // map is absent, or file is the current file, nothing changes and no LOADED
                    // broadcast is sent.
                    if (intent.getBooleanExtra("com.mitetro.murottal30juz.extra.MERGE_AND_DELETE", false)) {
                        boolean mergedAndDeleted = false;
                        if (!file.equals(currentFilename)) {
                            AudioCacheMap map = getRegisteredCacheMap(file);
                            if (map != null) {
                                map.removalListener = removalListener;
                                map.statusListener = statusListener;
                                // The current entries are merged into the loaded map. That map
                                // then becomes cacheMap and is registered under currentFilename,
                                // so the current cache now holds both sets of entries.
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                registerCacheMap(currentFilename, map);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. FileDeleteTask deletes the file in the background,
                                // and its result is ignored.
                                File f = getFileStreamPath(file);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // The name is recorded as not found so mergeAndDelete never asks
                                // the loader for it again, and it is dropped from the registry.
                                markNotFound(AudioCacheService.this, file);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(file);
                                }
                                mergedAndDeleted = true;
                            }
                        }
                        if (mergedAndDeleted) {
                            // Stamping a change makes the next saveCurrentCache write the merged
                            // map under the current filename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentFilename)) {
                        selectCurrentFile(file, true);
                        if (file.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        // Clearing loadingFilename lets a later startLoader for the same name go
                        // through, since startLoader skips a name that is already loading.
                        loadingFilename = "";
                    }
                }
            } else if ("com.mitetro.murottal30juz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mitetro.murottal30juz.extra.FILENAME");
                if (file != null && file.equals(loadingFilename)) {
                    broadcastCancelled(file);
                    loadingFilename = "";
                }
            } else if ("com.mitetro.murottal30juz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.mitetro.murottal30juz.extra.FILENAME");
                if (intent.getBooleanExtra("com.mitetro.murottal30juz.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mitetro.murottal30juz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mitetro.murottal30juz.extra.FILENAME");
                if (!intent.getBooleanExtra("com.mitetro.murottal30juz.extra.MERGE_AND_DELETE", false)) {
                    if (file != null && file.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFilename;

    /**
     * Handles AudioCacheUpdater results for downloads that finished under a cache file other than
     * the current one. DOWNLOADED is always re-broadcast, and a URL still pending here also
     * releases its foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mitetro.murottal30juz.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mitetro.murottal30juz.extra.KEY");
                if (fileUrl != null && fileUrl.length() > 0) {
                    String filePath = intent.getStringExtra("com.mitetro.murottal30juz.extra.PATH");
                    // The autoplay PendingIntent is fired if present. A CanceledException is
                    // ignored so the bookkeeping below still runs.
                    if (intent.getBooleanExtra("com.mitetro.murottal30juz.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.mitetro.murottal30juz.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only URLs in pendingDownloads decrement foregroundCount, which matches the
                    // single increment made by startDownload.
                    if (isPending(fileUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fileUrl, filePath);
                        // Example: two downloads raise the count to 2. The first to end drops it
                        // to 1 and the notification stays. The second drops it to 0, saves the
                        // cache if it changed, and stopForeground(true) removes the notification.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fileUrl, filePath);
                    }
                }
            } else if ("com.mitetro.murottal30juz.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mitetro.murottal30juz.extra.KEY");
                if (fileUrl != null && fileUrl.length() > 0 && isPending(fileUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.mitetro.murottal30juz.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mitetro.murottal30juz.extra.KEY");
                if (fileUrl != null && fileUrl.length() > 0 && isPending(fileUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles FileDownloader progress and results. isCurrent compares the download's tag with
     * currentFilename at the time the broadcast arrives, so a download started before switchCache
     * counts as foreign.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.mitetro.murottal30juz.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = filename != null && filename.equals(currentFilename);

            if ("com.mitetro.murottal30juz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fileUrl = intent.getStringExtra("com.mitetro.murottal30juz.extra.FROM_URI");
                // A broadcast is handled only when it was started for the current cache file or
                // its URL already has an entry in the current map. Broadcasts for other cache
                // files with unknown URLs are ignored here. Only the current file's downloads are
                // counted, so only they are marked pending.
                if (fileUrl != null && fileUrl.length() > 0 && (isCurrent || cacheMap.isCached(fileUrl))) {
                    String filePath = intent.getStringExtra("com.mitetro.murottal30juz.extra.TO_PATH");
                    cacheMap.setItemStatus(fileUrl, CacheItem.Status.DOWNLOADING);
                    if (isCurrent) {
                        // addPending uses a set, so the second add from startDownload for the same
                        // URL changes nothing.
                        addPending(fileUrl);
                    }
                    broadcastDownloading(fileUrl, filePath);
                }
            } else if ("com.mitetro.murottal30juz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fileUrl = intent.getStringExtra("com.mitetro.murottal30juz.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && (isCurrent || cacheMap.isCached(fileUrl))) {
                    String filePath = intent.getStringExtra("com.mitetro.murottal30juz.extra.TO_PATH");
                    cacheMap.setItemFlag(fileUrl, true);
                    cacheMap.setItemStatus(fileUrl, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.mitetro.murottal30juz.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.mitetro.murottal30juz.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // counted must be taken before the URL leaves pendingDownloads, because
                    // isPending would return false afterwards and the foreground count would never
                    // be released.
                    boolean counted = isCurrent || isPending(fileUrl);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fileUrl, filePath);
                    if (counted) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                // Downloads belonging to another cache file are recorded by AudioCacheUpdater
                if (!isCurrent) {
                    // This forwarding also runs when the block above handled the broadcast because
                    // the URL was in the current map. The copied extras carry AUTOPLAY and
                    // AUTOPLAY_INTENT along, and the three extras put after them override any
                    // copied values.
                    String filePath = intent.getStringExtra("com.mitetro.murottal30juz.extra.TO_PATH");
                    if (filename != null && !filename.isEmpty() && fileUrl != null
                            && !fileUrl.isEmpty() && filePath != null && !filePath.isEmpty()) {
                        Intent updaterIntent = new Intent("com.mitetro.murottal30juz.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.mitetro.murottal30juz.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.mitetro.murottal30juz.extra.KEY", fileUrl);
                        updaterIntent.putExtra("com.mitetro.murottal30juz.extra.PATH", filePath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.mitetro.murottal30juz.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fileUrl = intent.getStringExtra("com.mitetro.murottal30juz.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && (isCurrent || cacheMap.isCached(fileUrl))) {
                    // Missing extras default to 0. Both byte counts are narrowed to int for
                    // setProgress, so for example 512000 of 1024000 draws a half-full bar.
                    long done = intent.getLongExtra("com.mitetro.murottal30juz.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mitetro.murottal30juz.extra.TOTAL_BYTES", 0L);
                    String filePath = intent.getStringExtra("com.mitetro.murottal30juz.extra.TO_PATH");
                    // Only the last path segment is shown, using getFileName.
                    String filteredFilename = filePath != null ? getFileName(filePath) : "";
                    // The shared builder keeps this text until startDownload resets it to empty
                    // for the next notification.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filteredFilename)
                            .setProgress((int) total, (int) done, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mitetro.murottal30juz.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fileUrl = intent.getStringExtra("com.mitetro.murottal30juz.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && (isCurrent || cacheMap.isCached(fileUrl))) {
                    // The status is set for any handled URL, but the foreground count is released
                    // only for current or pending downloads, as in the DOWNLOADED branch.
                    cacheMap.setItemStatus(fileUrl, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(fileUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mitetro.murottal30juz.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fileUrl = intent.getStringExtra("com.mitetro.murottal30juz.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && (isCurrent || cacheMap.isCached(fileUrl))) {
                    cacheMap.setItemStatus(fileUrl, CacheItem.Status.ERROR);
                    String msg = intent.getStringExtra("com.mitetro.murottal30juz.extra.ERROR_MESSAGE");
                    // A non-empty message travels in the FILE extra here, whereas
                    // broadcastErrorMessage puts its message under ERROR_MESSAGE and the URL under
                    // FILE.
                    if (msg != null && msg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mitetro.murottal30juz.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mitetro.murottal30juz.extra.FILE", msg);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(fileUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every call raises foregroundCount by one. Reusing the same notification id makes
     * startForeground replace the visible notification rather than add another.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty key is ignored, and a null map removes the key's entry. Later puts under the
     * same key replace the earlier map.
     */
    public static void registerCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an empty key, for a registry not yet created, or for an unknown key.
     */
    public static AudioCacheMap getRegisteredCacheMap(String key) {
        AudioCacheMap map = null;
        if (key != null && key.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(key);
        }
        return map;
    }

    /**
     * Writes the flag "notfound_" plus the key into the private preferences file that
     * mergeAndDelete reads. apply() queues the write asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Always saves cacheMap under the given name, without checking isSaveNeeded.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * A save is skipped when the same name is already marked as saving. The intent carries only
     * the filename, and the map itself is placed in the static registry under that name.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra("com.mitetro.murottal30juz.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A load is skipped when the same name is already loading. Unlike the saver, the loader is
     * started with startService.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mitetro.murottal30juz.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * With no registered map, a fresh empty map is registered under the name and a load is
     * started. With a map found, its listeners are reattached, and the old cacheMap is merged into
     * it only when requestData is true.
     */
    private void selectCurrentFile(String filename, boolean requestData) {
        AudioCacheMap map = getRegisteredCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(getCacheCapacity(), removalListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            map.removalListener = removalListener;
            map.statusListener = statusListener;
            if (requestData && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Writes only when a change has been stamped since the last confirmed save.
     */
    private void saveCurrentCache() {
        if (isSaveNeeded()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Example: lastChangeTime 5000 and lastSaveTime 3000 give true. After SAVED arrives at 6000,
     * the result is false until the next change.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    public final void setItemSize(String fileUrl, int size) {
        if (cacheMap != null) {
            cacheMap.setItemSize(fileUrl, size);
        }
    }

    public final void updateItem(String fileUrl, int size, CacheItem.Status status) {
        if(cacheMap != null) {
            cacheMap.updateItem(fileUrl, size, status);
        }
    }

    public final void setItemStatus(String fileUrl, CacheItem.Status status) {
        if(cacheMap != null) {
            cacheMap.setItemStatus(fileUrl, status);
        }
    }

    public final void setItemFlag(String fileUrl, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(fileUrl, flag);
        }
    }

    /**
     * Returns an empty string when there is no map, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        String directory = "";
        if (cacheMap != null) {
            directory = cacheMap.getCacheDirectory();
        }
        return directory;
    }

    /**
     * Built once and reused, so text and progress set by one caller persist into the next build.
     * It posts to the audio_cache channel, which onCreate creates on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Example: "/data/audio/001.mp3" gives "001.mp3" and "a\\b.mp3" gives "b.mp3". A backslash is
     * used only when there is no '/', a path with neither separator is returned whole, and null
     * gives "".
     */
    private static String getFileName(String path) {
        String filename = "";
        if (path != null) {
            int index = path.lastIndexOf('/');
            if (index < 0) {
                index = path.lastIndexOf('\\');
            }
            if (index >= 0) {
                filename = path.substring(index + 1);
            } else {
                filename = path;
            }
        }
        return filename;
    }

    /**
     * Each change stamps lastChangeTime, so saving becomes needed. It also re-broadcasts
     * STATUS_CHANGE and forwards the change to externalListener when one is set.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(final String fileUrl, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(fileUrl, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(fileUrl, status);
            }
        }
    };

    /**
     * Turns file removals reported by the map into a DELETED broadcast, or into an error message
     * that names the path.
     */
    private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener() {
        @Override
        public void onRemoved(final String fileUrl, final String path, boolean success) {
            if (success) {
                broadcastDeleted(fileUrl, path);
            } else {
                broadcastErrorMessage(fileUrl, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Fields initialize in textual order, so removalListener above is already set here.
     * statusListener is attached later, in onCreate.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(), removalListener);

    private void addPending(String fileUrl) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileUrl);
    }

    /**
     * Returns true when the URL is already pending, already cached on disk, or queued for
     * download. It returns false when offline or the URL is empty. The foreground notification is
     * shown only when a download is started, since only then does a terminal broadcast follow to
     * decrement foregroundCount.
     */
    public final boolean startDownload(final String fileUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean success = false;

        // An early return keeps a pending URL from being queued twice and stops foregroundCount
        // from rising a second time.
        if (isPending(fileUrl)) {
            return true;
        }

        if(cacheMap != null && fileUrl != null && fileUrl.length() > 0) {
            // A cached entry counts only if its file still exists on disk. A missing file falls
            // through to a new download.
            if (!overwrite && cacheMap.hasCachedFile(fileUrl)) {
                String path = cacheMap.getCachePath(fileUrl);
                if (new File(path).exists()) {
                    cacheMap.setItemStatus(fileUrl, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fileUrl, path);
                    success = true;
                }
            }
            if (!success) {
                // When offline, the result is false and the item's status is left as it was.
                if (ConnectivityChecker.isConnected()) {
                    cacheMap.setItemStatus(fileUrl, CacheItem.Status.QUEUED);
                    // Creates the cache directory if needed before the download path is computed
                    // and stored for the URL.
                    new File(cacheMap.getCacheDirectory()).mkdirs();
                    String filePath = cacheMap.createCachePath(fileUrl);
                    cacheMap.setCachePath(fileUrl, filePath);
                    final Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mitetro.murottal30juz.extra.FROM_URI", fileUrl);
                    intent.putExtra("com.mitetro.murottal30juz.extra.TO_PATH", cacheMap.getCachePath(fileUrl));
                    intent.putExtra("com.mitetro.murottal30juz.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mitetro.murottal30juz.extra.AUTOPLAY", autoplay);
                    // Tags the download with the current cache file. If switchCache runs before
                    // the download ends, the receiver treats it as foreign and forwards it to
                    // AudioCacheUpdater.
                    intent.putExtra("com.mitetro.murottal30juz.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.mitetro.murottal30juz.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.mitetro.murottal30juz.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always receives OVERWRITE false. The overwrite argument only
                    // decides whether an existing cached file ends the call early.
                    intent.putExtra("com.mitetro.murottal30juz.extra.OVERWRITE", false);
                    ArrayList<String> types = new ArrayList<>();
                    types.add("text/html");
                    intent.putStringArrayListExtra("com.mitetro.murottal30juz.extra.UNACCEPTABLE_MIME_TYPES", types);
                    // The count is raised before the downloader starts, and the URL is marked
                    // pending, so a CANCELLED or ERROR that arrives before DOWNLOADING still
                    // releases it.
                    showForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    startService(intent);
                    addPending(fileUrl);
                    success = true;
                }
            }
        }
        return success;
    }

    public final CacheItem getCacheItem(String fileUrl) {
        // Returns CacheItem.empty() when there is no map.
        CacheItem item = CacheItem.empty();
        if(cacheMap != null) {
            item = cacheMap.getCacheItem(fileUrl);
        }
        return item;
    }

    public final boolean isCached(String fileUrl) {
        boolean cached = false;
        if(cacheMap != null) {
            cached = cacheMap.isCached(fileUrl);
        }
        return cached;
    }

    public final boolean hasCachedFile(String fileUrl) {
        boolean hasFile = false;
        if(cacheMap != null) {
            hasFile = cacheMap.hasCachedFile(fileUrl);
        }
        return hasFile;
    }

    public final String getCachePath(String fileUrl) {
        String path = "";
        if(cacheMap != null) {
            path = cacheMap.getCachePath(fileUrl);
        }
        return path;
    }

    public final String getCacheName(String fileUrl) {
        String name = "";
        if(cacheMap != null) {
            name = cacheMap.getCacheName(fileUrl);
        }
        return name;
    }

    /**
     * Each broadcast uses LocalBroadcastManager, so it stays inside this process, and adds
     * CATEGORY_DEFAULT to match filters that declare it.
     */
    final void broadcastLoaded(String filename) {
        Intent msg = new Intent();
        msg.setAction("com.mitetro.murottal30juz.AudioCache.broadcast.LOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mitetro.murottal30juz.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(msg);
    }

    void broadcastStatusChanged(String fileUrl, CacheItem.Status status) {
        Intent msg = new Intent();
        msg.setAction("com.mitetro.murottal30juz.AudioCache.broadcast.STATUS_CHANGE");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mitetro.murottal30juz.extra.STATUS", status.name());
        msg.putExtra("com.mitetro.murottal30juz.extra.FILE", fileUrl);
        localBroadcastManager.sendBroadcast(msg);
    }

    /**
     * Callers pass cache filenames here, and the name goes in the FILENAME extra.
     */
    final void broadcastCancelled(String fileUrl) {
        Intent msg = new Intent();
        msg.setAction("com.mitetro.murottal30juz.AudioCache.broadcast.CANCELLED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mitetro.murottal30juz.extra.FILENAME", fileUrl);
        localBroadcastManager.sendBroadcast(msg);
    }

    final void broadcastError() {
        Intent msg = new Intent();
        msg.setAction("com.mitetro.murottal30juz.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mitetro.murottal30juz.extra.FILE", "");
        localBroadcastManager.sendBroadcast(msg);
    }

    final void broadcastErrorMessage(String fileUrl, String message) {
        Intent msg = new Intent();
        msg.setAction("com.mitetro.murottal30juz.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mitetro.murottal30juz.extra.ERROR_MESSAGE", message);
        msg.putExtra("com.mitetro.murottal30juz.extra.FILE", fileUrl);
        localBroadcastManager.sendBroadcast(msg);
    }

    final void broadcastDeleted(String fileUrl, String filePath) {
        Intent msg = new Intent();
        msg.setAction("com.mitetro.murottal30juz.AudioCache.broadcast.DELETED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mitetro.murottal30juz.extra.FROM_URI", fileUrl);
        msg.putExtra("com.mitetro.murottal30juz.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(msg);
    }

    final void broadcastDownloaded(String fileUrl, String filePath) {
        Intent msg = new Intent();
        msg.setAction("com.mitetro.murottal30juz.AudioCache.broadcast.DOWNLOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mitetro.murottal30juz.extra.FROM_URI", fileUrl);
        msg.putExtra("com.mitetro.murottal30juz.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(msg);
    }

    private void broadcastAlreadyInCache(String fileUrl, String filePath) {
        Intent msg = new Intent();
        msg.setAction("com.mitetro.murottal30juz.AudioCache.broadcast.ALREADY_IN_CACHE");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mitetro.murottal30juz.extra.FROM_URI", fileUrl);
        msg.putExtra("com.mitetro.murottal30juz.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(msg);
    }

    void broadcastDownloading(String fileUrl, String filePath) {
        Intent msg = new Intent();
        msg.setAction("com.mitetro.murottal30juz.AudioCache.broadcast.DOWNLOADING");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mitetro.murottal30juz.extra.FROM_URI", fileUrl);
        msg.putExtra("com.mitetro.murottal30juz.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(msg);
    }

    void broadcastCache(String filename) {
        Intent msg = new Intent();
        msg.setAction("com.mitetro.murottal30juz.AudioCache.broadcast.SAVED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mitetro.murottal30juz.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(msg);
    }

    /**
     * Tolerates a null set and a null URL, returning false in both cases.
     */
    final boolean isPending(String fileUrl) {
        return pendingDownloads != null && fileUrl != null
                && pendingDownloads.contains(fileUrl);
    }

    /**
     * Downloads with no overwrite and no autoplay, and returns the result of startDownload.
     */
    public final boolean downloadAudio(String fileUrl) {
        return startDownload(fileUrl, false, false, null);
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items. The status change and foreground release come
     * later, from FileDownloader's CANCELLED broadcast.
     */
    public final void cancelDownload(String fileUrl) {
        if (cacheMap != null && fileUrl != null && fileUrl.length() > 0) {
            CacheItem.Status status = cacheMap.getItemStatus(fileUrl);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent intent = new Intent("com.mitetro.murottal30juz.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mitetro.murottal30juz.extra.FROM_URI", fileUrl);
                intent.putExtra("com.mitetro.murottal30juz.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mitetro.murottal30juz.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once a deletion is scheduled or an absent file is unflagged, before the
     * background delete finishes. It also returns true when the stored path is empty. It returns
     * false when offline or when no cached file is recorded.
     */
    public final boolean deleteCachedFile(String fileUrl) {
        boolean success = false;
        if (cacheMap != null && fileUrl != null && fileUrl.length() > 0) {
            if (ConnectivityChecker.isConnected() && cacheMap.hasCachedFile(fileUrl)) {
                final String path = cacheMap.getCachePath(fileUrl);
                if (path != null && path.length() > 0) {
                    boolean fileExists = new File(path).exists();
                    if (fileExists) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean success) {
                                // On success the entry stays in the map with its flag cleared and
                                // status READY, so the URL can be downloaded again.
                                if (success) {
                                    cacheMap.setItemFlag(fileUrl, false);
                                    cacheMap.setItemStatus(fileUrl, CacheItem.Status.READY);
                                    broadcastDeleted(fileUrl, path);
                                } else {
                                    broadcastErrorMessage(fileUrl, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        cacheMap.setItemFlag(fileUrl, false);
                        cacheMap.setItemStatus(fileUrl, CacheItem.Status.READY);
                    }
                }
                success = true;
            }
        }
        return success;
    }

    /**
     * filename must be non-null. A name already flagged as not found, or the current name, is
     * skipped. The loader's reply is handled in merge mode by AudioCacheLoaderReceiver.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFoundYet = false;
            if (filename.length() > 0) {
                SharedPreferences pref = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (pref != null) {
                    notFoundYet = pref.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFoundYet && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mitetro.murottal30juz.extra.FILENAME", filename);
                intent.putExtra("com.mitetro.murottal30juz.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Switching to the current name does nothing. With a current file, its map is registered and
     * saved, and requestData becomes false so the two caches are not merged. With no current file
     * yet, requestData stays true, so entries gathered before any file was chosen are merged into
     * a map already registered under the new name.
     */
    public final void switchCache(String filename) {
        boolean requestData = false;
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                requestData = true;
                if (currentFilename != null && currentFilename.length() > 0) {
                    registerCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                    requestData = false;
                }
            }
            selectCurrentFile(filename, requestData);
        }
    }

    /**
     * statusListener forwards to this listener when it is not null.
     */
    private AudioCacheController.StatusListener externalListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.init(this);
        // The cache directory is set statically, under the app's files directory in "audio".
        AudioCacheMap.setCacheDirectory(new File(getFilesDir(), "audio"));
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel has low importance, stays hidden on the lock screen, and has no badge,
            // lights or vibration, which suits an ongoing progress notification.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a null map or the AudioCacheMap.EMPTY sentinel with a real map before
        // statusListener is attached.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getCacheCapacity(), removalListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is created and registered only once, guarded by its null field. The saving
        // and loading names start empty so the first save and load are not skipped.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mitetro.murottal30juz.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mitetro.murottal30juz.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mitetro.murottal30juz.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mitetro.murottal30juz.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mitetro.murottal30juz.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mitetro.murottal30juz.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mitetro.murottal30juz.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mitetro.murottal30juz.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mitetro.murottal30juz.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mitetro.murottal30juz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mitetro.murottal30juz.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mitetro.murottal30juz.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mitetro.murottal30juz.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mitetro.murottal30juz.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mitetro.murottal30juz.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no callback reaches the service while it is being
        // torn down. As a result, the SAVED reply to the save below is not received by this
        // instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        // Listeners are detached because the map may remain in the static registry after this
        // service is gone.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action. START and SET_ITEM take no action here.
        String action = intent.getAction();
        if (action.equals("com.mitetro.murottal30juz.AudioCache.action.START")) {
        } else if (action.equals("com.mitetro.murottal30juz.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mitetro.murottal30juz.extra.FILENAME");
            if((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when isSaveNeeded is true. A missing
            // FILENAME falls back to currentFilename.
            if (!intent.getBooleanExtra("com.mitetro.murottal30juz.extra.ONLY_IF_CHANGED", false) || isSaveNeeded()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mitetro.murottal30juz.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mitetro.murottal30juz.extra.FILENAME");
            if((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.mitetro.murottal30juz.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mitetro.murottal30juz.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.mitetro.murottal30juz.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mitetro.murottal30juz.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mitetro.murottal30juz.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mitetro.murottal30juz.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mitetro.murottal30juz.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mitetro.murottal30juz.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again later.
        return true;
    }
}
