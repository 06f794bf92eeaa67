/*
 * Runs one load request at a time on the IntentService worker thread. It hands the parsed map to
 * AudioCacheService's registry and reports the outcome on the local broadcast bus. The reply
 * always carries the request's FILENAME and its MERGE_AND_DELETE flag (false when absent), so the
 * receiver can match the reply to what it asked for.
 */
package com.mitetro.murottal30juz;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME, registers the map with AudioCacheService under that name and
 * answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // FILENAME names both the private file that is read and the key that the map is registered
        // under.
        String filename = intent.getStringExtra("com.mitetro.murottal30juz.extra.FILENAME");
        Intent msg = new Intent();
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mitetro.murottal30juz.extra.FILENAME", filename);
        msg.putExtra("com.mitetro.murottal30juz.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mitetro.murottal30juz.extra.MERGE_AND_DELETE", false));
        // The map is registered only after the whole file has parsed. FileNotFoundException is
        // caught before IOException, its superclass, so a missing file gets its own answer instead
        // of ERROR.
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
            msg.setAction("com.mitetro.murottal30juz.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            msg.setAction("com.mitetro.murottal30juz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            e.printStackTrace();
            msg.setAction("com.mitetro.murottal30juz.AudioCacheLoader.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}
