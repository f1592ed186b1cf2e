package com.dev.app.malham.barrakat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the app file FILENAME into a new map, registers it with AudioCacheService.putCacheMap
 * before replying AudioCacheLoader.broadcast.LOADED, or replies FILE_NOT_FOUND or ERROR; every
 * reply carries FILENAME and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.dev.app.malham.barrakat.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            // unreadable or malformed file
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dev.app.malham.barrakat.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dev.app.malham.barrakat.extra.FILENAME", fileName)
                .putExtra("com.dev.app.malham.barrakat.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("com.dev.app.malham.barrakat.extra.MERGE_AND_DELETE", false)));
    }
}
