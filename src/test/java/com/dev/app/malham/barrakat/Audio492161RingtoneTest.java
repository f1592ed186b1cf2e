/*
 * Tests the ringtone, notification, alarm and share menus of Audio492161 through Robolectric
 * shadows. Each test opens the screen with external storage mounted. It then changes one condition
 * at a time, such as permission grants, the phone type or the storage state, and checks the
 * resulting dialog, intent, toast or broadcast. The full path for the notification sound steps
 * through the write-settings screen and then the storage permission. After that it reads the
 * copied file back through MediaStore.
 */
package com.dev.app.malham.barrakat;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Set as ringtone, notification or alarm sound, and share, through the screen's menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio492161RingtoneTest {

	private static Screen<Audio492161> open(AndroidHost host) throws Exception {
		// Storage is mounted before every open. The refusal test later removes it to reach the
		// no-storage message.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Screen.open(host, Audio492161.class);
	}

	@Test
	public void setsAnAssetAsTheNotificationSoundAfterThePermissionSteps() throws Exception {
		try (AndroidHost host = new AndroidHost()) {
			Screen<Audio492161> opened = open(host);
			Audio492161 screen = opened.activity;
			// With a rationale due, the storage step shows a confirm dialog before it asks for the
			// permission.
			shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
			// as installed: the write-settings op at its default, and the permission behind it not granted
			shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_DEFAULT);
			// Group 2 on row 0, "Track One", sets the notification sound, as the TYPE_NOTIFICATION
			// lookup below confirms.
			opened.contextItem(0, 2);
			// write settings is not allowed yet: the confirm dialog's OK opens the system screen
			opened.clickOk();
			ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
			// The screen starts the write-settings screen with request code 50.
			assertEquals(50, settings.requestCode);
			// Write-settings is granted before the result is delivered, so the screen sees it as
			// allowed when it handles the result.
			shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
			shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
			// then the storage rationale, whose OK asks for the permission with the menu group as code
			opened.clickOk();
			ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
			// The permission request uses the menu group, 2, as its request code, so the grant can
			// be routed back to the same action.
			assertEquals(2, request.requestCode);
			shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
			// Listening starts before the grant is fed back, because the grant is what starts the
			// ringtone service.
			host.listen("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR");
			screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
			host.waitFor("the service's answer", () -> !host.heard.isEmpty());
			assertTrue(host.heard.get(0).getAction().endsWith("RINGTONE_SET"));

			// The default notification sound now points at a MediaStore row that holds the copied
			// file's path.
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
			File copy;
			try (Cursor row = screen.getContentResolver().query(uri, null, null, null, null)) {
				assertTrue(row.moveToFirst());
				assertEquals("Track One", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
				assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)));
				copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
			}
			// The copy is written into a folder named for notifications.
			assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
			try (InputStream asset = screen.getAssets().open("Audio492161/playlist_926550_532887_492161/track1.mp3")) {
				// The copied file matches the asset byte for byte.
				assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
			}
			opened.close();
		}
	}

	@Test
	public void refusesALiveStreamARingtoneWithNoPhoneAndNoStorage() throws Exception {
		try (AndroidHost host = new AndroidHost()) {
			Screen<Audio492161> opened = open(host);
			Audio492161 screen = opened.activity;
			// Storage is granted up front, so each refusal below comes only from the condition
			// that test changes.
			shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
			// Row 4 is the live stream, which cannot be set as a sound, and the toast names the
			// notification sound.
			opened.contextItem(4, 2);
			assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
			// With no phone, group 1 is refused as a ringtone with the Wi-Fi message.
			shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
			opened.contextItem(0, 1);
			assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
			// With storage removed, group 3 is refused, and the message names the alarm sound.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			opened.contextItem(0, 3);
			assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
			opened.close();
		}
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() throws Exception {
		try (AndroidHost host = new AndroidHost()) {
			Screen<Audio492161> opened = open(host);
			Audio492161 screen = opened.activity;
			opened.contextItem(3, 4);
			// Group 4 shares a row as its title, a space and its URL, all inside the "listening
			// to" text.
			assertShared(screen, screen.getString(R.string.listening_to, "Remote Track " + host.baseUrl + "remote/track4.mp3"));
			shadowOf(screen).clickMenuItem(R.id.share);
			// With nothing playing, the share item uses AppTitles.getTitle for index 0.
			assertShared(screen, screen.getString(R.string.listening_to, AppTitles.getTitle(screen, 0)));
			// Any source gets a 60-second length, so the shadow player can load Track One.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
			screen.onItemClick(0);
			host.waitFor("the track playing", () -> host.service(AudioService.class).isTrackLoaded());
			// Once a track is loaded, sharing uses that track's title.
			shadowOf(screen).clickMenuItem(R.id.share);
			assertShared(screen, screen.getString(R.string.listening_to, "Track One"));
			opened.close();
		}
	}

	private static void assertShared(Audio492161 screen, String text) {
		// Each call takes the next started activity, so shares must be checked in the order they
		// were made.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
