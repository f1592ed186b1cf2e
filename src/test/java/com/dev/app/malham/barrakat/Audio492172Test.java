/*
 * Drives Audio492172, whose fixed list holds three assets, with every media source reported as
 * 122000 ms long and external storage marked as mounted. open waits for three rows and a service
 * playlist, and close ends the screen before the host. The tests cover playback controls, shuffle
 * and repeat modes, and sharing a row. They also cover track info together with two failed
 * lookups, and a recreate while the lookup is open and the list is still loading. The last test
 * sets a track as the notification sound after the write-settings and storage permission steps.
 */
package com.dev.app.malham.barrakat;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Audio492172 through the screen, on its fixed list of three assets. */
@RunWith(RobolectricTestRunner.class)
public class Audio492172Test {
	private AndroidHost host;
	private Screen<Audio492172> opened;
	private Audio492172 screen;

	@Before
	public void open() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(122000, 0));
		// Storage is marked mounted before the screen opens, so every test starts with external
		// storage available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new AndroidHost();
		// Three laid-out rows and a playlist in the service must both be present before a test
		// acts.
		opened = Screen.open(host, Audio492172.class, "the list and the service's playlist", list -> list.getChildCount() == 3 && host.service(AudioService.class).getPlaylist() != null);
		screen = opened.activity;
	}

	@After
	public void close() {
		opened.close();
		host.close();
	}

	@Test
	public void opensWithTheTracksOfItsArraysAndPlaysPausesAndSteps() throws Exception {
		assertEquals(screen.getString(R.string.Audio492172_activity_title), screen.getTitle().toString());
		assertEquals(Arrays.asList("Track One", "Track Two", "Track Three"), opened.titles());

		AudioService service = host.service(AudioService.class);
		// Row 1 is Track Two, which plays for 122000 ms, shown as 2:02.
		opened.list.getChildAt(1).performClick();
		host.pump();
		assertTrue(service.isPlaying());
		assertEquals("Track Two", opened.text(R.id.track_title));
		assertEquals("2:02", opened.text(R.id.time_total));
		opened.click(R.id.pause);
		assertTrue(service.isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
		opened.click(R.id.next);
		assertTrue(service.isPlaying());
		assertEquals("Track Three", opened.text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatReachTheServiceAndPreferencesAndARowIsShared() throws Exception {
		AudioService service = host.service(AudioService.class);
		SharedPreferences preferences = screen.getSharedPreferences("com.dev.app.malham.barrakat.AudioActivity", 0);
		// The modes are stored in the preferences file named after AudioActivity, by their enum
		// names.
		opened.click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
		opened.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// The menu items set the modes directly, overriding what the indicator taps set just
		// before.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));

		// select reports whether the item was handled; item 4 on row 2 shares an asset row, whose
		// text is its title alone with no URL after it.
		assertTrue(opened.select(2, 4));
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Track Three"), intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndAFailedLookupSaysSo() throws Exception {
		host.tag("Audio492172/playlist_926550_532887_492172/track1.mp3", "Test Artist", "Test Album", "2020");
		// Item 6 on row 0 leads to the info dialog for the tagged Track One.
		assertTrue(opened.select(0, 6));
		Dialog dialog = opened.infoDialog();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals("Track One", Screen.text(dialog, R.id.title_text));
		assertEquals("Test Artist", Screen.text(dialog, R.id.artist_text));
		assertEquals("Test Album", Screen.text(dialog, R.id.album_text));
		assertEquals("2020", Screen.text(dialog, R.id.year_text));
		dialog.cancel();

		// an asset that can't be opened, then a lookup with no track asked for
		opened.item(1).uri = "missing.ogg";
		// Track Two's uri now names a missing file, so dialog 3 appears at once and, after
		// pumping, closes with the failure toast instead of an info dialog.
		opened.contextItem(1, 6);
		assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
		host.pump();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// Resetting the toasts makes the next check see a new toast rather than the one just
		// shown.
		ShadowToast.reset();
		screen.showDialog(3);
		host.pump();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRotationWithTheInfoLookupOpenWhileTheListLoadsEndsItWithAToast() throws Exception {
		// The lookup is left open, with progress dialog 3 showing, when the screen is recreated.
		opened.contextItem(0, 6);
		assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
		// the playlist manager is reading the saved list, so the new screen waits for its broadcast
		screen.getSharedPreferences("com.dev.app.malham.barrakat.Audio492172.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		// recreate rebuilds the activity as a rotation does, and get returns the new instance that
		// the checks below use.
		Audio492172 rotated = opened.controller.recreate().get();
		// Robolectric saves no managed dialog: show dialog 3 as Android does when it restores one
		rotated.showDialog(3);
		host.pump();
		// The new screen has no track to look up, so dialog 3 closes and the failure toast is
		// shown.
		assertNull(shadowOf(rotated).getDialogById(3));
		assertEquals(rotated.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsAnAssetAsTheNotificationSoundAfterThePermissionSteps() throws Exception {
		shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		// as installed: the write-settings op at its default, and the permission behind it not granted
		shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_DEFAULT);
		// Item 2 on row 1 starts setting Track Two as the notification sound, and the first OK
		// leads to the write-settings screen.
		assertTrue(opened.select(1, 2));
		opened.clickOk();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		// The settings screen is started for a result with request code 50; WRITE_SETTINGS is
		// granted before that result is delivered.
		assertEquals(50, settings.requestCode);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		// then the storage rationale, whose OK asks for the permission with the menu group as code
		opened.clickOk();
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// Listening begins before the grant so the service's answer is caught; either broadcast
		// ends the wait, and the check after it demands success.
		host.listen("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR");
		screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		host.waitFor("the service's answer", () -> !host.heard.isEmpty());
		assertTrue(host.heard.get(0).getAction().endsWith("RINGTONE_SET"));
		// The default notification URI must lead to a media row titled Track Two with
		// IS_NOTIFICATION set to 1; try-with-resources closes the cursor.
		try (Cursor row = screen.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION), null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("Track Two", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)));
		}
	}
}
