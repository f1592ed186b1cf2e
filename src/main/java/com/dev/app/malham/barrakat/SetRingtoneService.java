package com.dev.app.malham.barrakat;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/*
    Sets a track as the ringtone, notification or alarm sound: adds it to the media store in the
    public folder of that sound type, copies the track there and makes it the default. The result
    is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.dev.app.malham.barrakat.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.dev.app.malham.barrakat.SetRingtoneService.AUDIO_FOLDER");
        // RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
        int type = intent.getIntExtra("com.dev.app.malham.barrakat.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent("com.dev.app.malham.barrakat.SetRingtoneService.RINGTONE_SET");
        try {
            String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // scoped storage: the media store makes the file in the public folder of the sound type
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
            } else {
                File publicDir = Environment.getExternalStoragePublicDirectory(dir);
                publicDir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(publicDir, name).getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // copy an asset of the playlist folder, the cached download, or the remote file
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                    : cache != null && cache.isCached(item.uri) ? new FileInputStream(cache.getFilePath(item.uri))
                    : new URL(item.uri).openStream();
                 OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            result = new Intent("com.dev.app.malham.barrakat.SetRingtoneService.ERROR")
                    .putExtra("com.dev.app.malham.barrakat.extra.ERROR_MESSAGE", e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
