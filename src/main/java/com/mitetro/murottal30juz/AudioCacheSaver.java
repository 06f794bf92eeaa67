package com.mitetro.murottal30juz;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name and answers SAVED
 * or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that AudioCacheSaver and AudioCacheUpdater show while they work, on the
     * channel that AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        // This channel id must match the one AudioCacheService creates.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true).setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This runs before the null check, so every start of this foreground service shows the
        // notification.
        startForeground(R.id.audio_cache_notification, createNotification(this));
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mitetro.murottal30juz.extra.FILENAME");
        // ERROR is the default; only a successful write turns it into SAVED, so an unregistered
        // name also answers ERROR.
        Intent msg = new Intent("com.mitetro.murottal30juz.AudioCacheSaver.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mitetro.murottal30juz.extra.FILENAME", filename);
        AudioCacheMap map = AudioCacheService.getRegisteredCacheMap(filename);
        if (map != null) {
            try {
                map.write(this, filename);
                msg.setAction("com.mitetro.murottal30juz.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}
