package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Test
    public void setsAnAssetAsTheNotificationSound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.dev.app.malham.barrakat.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.dev.app.malham.barrakat.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);

        String folder = "Audio492161/playlist_926550_532887_492161";
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra("com.dev.app.malham.barrakat.SetRingtoneService.AUDIO_ITEM", new AudioItem("track1.mp3", "Track One", "", AudioItem.Type.ASSET))
                .putExtra("com.dev.app.malham.barrakat.SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra("com.dev.app.malham.barrakat.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();

        assertEquals("com.dev.app.malham.barrakat.SetRingtoneService.RINGTONE_SET", results.get(0));
        // the default notification sound is the media store row of the file copied to Notifications
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        File copy;
        try (Cursor row = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Track One", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)));
            copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
        }
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
        try (InputStream asset = context.getAssets().open(folder + "/track1.mp3")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }
}
