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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio492172 through the screen: the jobs on its fixed list of three assets. */
@RunWith(RobolectricTestRunner.class)
public class Audio492172Test {
	private AndroidHost host;
	private ActivityController<Audio492172> controller;
	private Audio492172 screen;

	@Before
	public void open() throws Exception {
		// an asset's source is the app package at the asset's offset: name it by that offset
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(122000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new AndroidHost();
		host.pump();
		controller = Robolectric.buildActivity(Audio492172.class).setup();
		screen = controller.get();
		RecyclerView list = screen.findViewById(R.id.recycler);
		host.waitFor("the list and the service's playlist", () -> list.getChildCount() == 3 && host.service(AudioService.class).getPlaylist() != null);
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
		host.close();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.pump();
	}

	/** The row's context-menu entry of a group. */
	private void select(int position, int group) throws Exception {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		assertTrue(screen.onContextItemSelected(item));
		host.pump();
	}

	private void clickOk() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	@Test
	public void opensWithTheTracksOfItsArraysAndPlaysPausesAndSteps() throws Exception {
		assertEquals(screen.getString(R.string.Audio492172_activity_title), screen.getTitle().toString());
		RecyclerView list = screen.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getItemCount(); ++i) {
			titles.add(((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i)).title);
		}
		assertEquals(Arrays.asList("Track One", "Track Two", "Track Three"), titles);

		AudioService service = host.service(AudioService.class);
		list.getChildAt(1).performClick();
		host.pump();
		assertTrue(service.isPlaying());
		assertEquals("Track Two", text(R.id.track_title));
		assertEquals("2:02", text(R.id.time_total));
		click(R.id.pause);
		assertTrue(service.isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
		click(R.id.next);
		assertTrue(service.isPlaying());
		assertEquals("Track Three", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatReachTheServiceAndPreferencesAndARowIsShared() throws Exception {
		AudioService service = host.service(AudioService.class);
		SharedPreferences preferences = screen.getSharedPreferences("com.dev.app.malham.barrakat.AudioActivity", 0);
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));

		select(2, 4);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Track Three"), intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndAFailedLookupSaysSo() throws Exception {
		try (AssetFileDescriptor file = host.app.getAssets().openFd("Audio492172/playlist_926550_532887_492172/track1.mp3")) {
			DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		}
		select(0, 6);
		host.waitFor("dialog 2", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals("Track One", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Test Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Test Album", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
		assertEquals("2020", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		dialog.cancel();

		// an asset that can't be opened, then a lookup with no track asked for
		((AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1)).uri = "missing.ogg";
		RoboMenuItem item = new RoboMenuItem(1);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
		host.pump();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		screen.showDialog(3);
		host.pump();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsAnAssetAsTheNotificationSoundAfterThePermissionSteps() throws Exception {
		shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		// as installed: the write-settings op at its default, and the permission behind it not granted
		shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_DEFAULT);
		select(1, 2);
		clickOk();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(50, settings.requestCode);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		// then the storage rationale, whose OK asks for the permission with the menu group as code
		clickOk();
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		host.listen("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR");
		screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		host.waitFor("the service's answer", () -> !host.heard.isEmpty());
		assertTrue(host.heard.get(0).getAction().endsWith("RINGTONE_SET"));
		try (Cursor row = screen.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION), null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("Track Two", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)));
		}
	}
}
