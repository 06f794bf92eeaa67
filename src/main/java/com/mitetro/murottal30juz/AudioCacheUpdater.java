package com.mitetro.murottal30juz;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for another cache file than the current one: SET_DOWNLOADED
 * marks KEY as downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered map, else the
 * one in its file), writes that file and answers SAVED or ERROR with the request's extras. It is
 * started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // As in AudioCacheSaver, the notification is shown before any check, so every start puts
        // the service in the foreground.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
        if (intent == null || !"com.mitetro.murottal30juz.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mitetro.murottal30juz.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mitetro.murottal30juz.extra.KEY");
        Intent msg = new Intent("com.mitetro.murottal30juz.AudioCacheUpdater.broadcast.SAVED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied, so the answer carries KEY, PATH and the filename
        // back.
        msg.putExtras(intent);
        try {
            // The registered map is preferred, so the live cache sees the change. A missing file
            // starts an empty map, and the write then creates a file holding only this entry.
            AudioCacheMap map = AudioCacheService.getRegisteredCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            // Each setter takes the lock on its own. On a registered map, setItemStatus also
            // notifies its status listener.
            map.setCachePath(key, intent.getStringExtra("com.mitetro.murottal30juz.extra.PATH"));
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            // A bad line in the file fails the read, so nothing is written and the answer is
            // ERROR.
            map.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            msg.setAction("com.mitetro.murottal30juz.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}
