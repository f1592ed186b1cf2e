package com.dev.app.malham.barrakat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its map
 * in memory if there is one, else the file) and saves that file. The reply,
 * AudioCacheUpdater.broadcast.SAVED or ERROR, carries the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT), so AudioCacheService autoplays from SAVED.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started by startForegroundService
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.dev.app.malham.barrakat.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.dev.app.malham.barrakat.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (null == map) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilePath(key, intent.getStringExtra("com.dev.app.malham.barrakat.extra.PATH"));
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, fileName);
        } catch (Exception e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dev.app.malham.barrakat.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
