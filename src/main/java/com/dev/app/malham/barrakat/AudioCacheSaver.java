package com.dev.app.malham.barrakat;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME into that app file, and replies
 * AudioCacheSaver.broadcast.SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    // the notification the saver and the updater show while they work
    static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started by startForegroundService, so it enters the foreground at once.
     */
    static Notification notification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.dev.app.malham.barrakat.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (null != map) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                // replied as ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dev.app.malham.barrakat.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dev.app.malham.barrakat.extra.FILENAME", fileName));
    }
}
