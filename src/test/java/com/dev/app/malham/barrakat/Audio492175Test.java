package com.dev.app.malham.barrakat;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Audio492175, a fixed screen of three assets, joined to the library under Audio492161's names. */
@RunWith(RobolectricTestRunner.class)
public class Audio492175Test {
	private static final String FOLDER = "Audio492175/playlist_926550_532887_492175/";
	private AndroidHost host;
	private ActivityController<Audio492175> controller;
	private Audio492175 screen;
	private RecyclerView list;
	private AudioService service;

	@Before
	public void open() throws Exception {
		// an asset's source is the app package at the asset's offset: name it by that offset
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		host = new AndroidHost();
		host.pump();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(Audio492175.class).setup();
		screen = controller.get();
		service = host.service(AudioService.class);
		list = screen.findViewById(R.id.recycler);
		host.waitFor("the playlist", () -> list.getAdapter() != null && list.getChildCount() == 3 && service.getPlaylist() != null);
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
		host.close();
	}

	private DataSource asset(String name) throws Exception {
		try (AssetFileDescriptor fd = host.app.getAssets().openFd(FOLDER + name)) {
			return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
	}

	private String text(Dialog dialog, int id) {
		return ((TextView) (dialog == null ? screen.findViewById(id) : dialog.findViewById(id))).getText().toString();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.pump();
	}

	private void select(int group, int position) throws Exception {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.pump();
	}

	@Test
	public void opensWithItsTracksAndATappedRowPlays() throws Exception {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getItemCount(); ++i) {
			titles.add(((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i)).title);
		}
		assertEquals("[Track One, Track Two, Track Three]", titles.toString());
		assertEquals(screen.getString(R.string.Audio492175_activity_title), screen.getTitle().toString());
		ShadowMediaPlayer.addMediaInfo(asset("track2.ogg"), new MediaInfo(122000, 0));
		ShadowMediaPlayer.addMediaInfo(asset("track3.wav"), new MediaInfo(3000, 0));
		list.getChildAt(1).performClick();
		host.pump();
		assertTrue(service.isPlaying());
		assertEquals("Track Two", text(null, R.id.track_title));
		assertEquals("2:02", text(null, R.id.time_total));
		click(R.id.pause);
		assertTrue(service.isPaused());
		click(R.id.next);
		assertEquals("Track Three", text(null, R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatReachTheServiceAndPreferencesAndATrackIsShared() throws Exception {
		SharedPreferences preferences = screen.getSharedPreferences("com.dev.app.malham.barrakat.AudioActivity", 0);
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));

		select(4, 2);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Track Three"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsAndAFailedLookupSaysSo() throws Exception {
		DataSource source = asset("track1.mp3");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		select(6, 0);
		host.waitFor("dialog 2", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Track One", text(dialog, R.id.title_text));
		assertEquals("Test Artist", text(dialog, R.id.artist_text));
		assertEquals("Test Album", text(dialog, R.id.album_text));
		assertEquals("2020", text(dialog, R.id.year_text));
		assertNull(shadowOf(screen).getDialogById(3));
		dialog.cancel();
		// no item asked for
		screen.showDialog(3);
		host.pump();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsAnAssetAsTheNotificationSound() throws Exception {
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, WRITE_EXTERNAL_STORAGE);
		host.listen("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR");
		select(2, 0);
		host.waitFor("the service's answer", () -> !host.heard.isEmpty());
		assertTrue(host.heard.get(0).getAction().endsWith("RINGTONE_SET"));
		try (Cursor row = screen.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION), null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("Track One", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)));
		}
	}
}
