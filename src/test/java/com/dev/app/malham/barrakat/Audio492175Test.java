/*
 * Drives the Audio492175 screen under Robolectric through the AndroidHost and Screen helpers. It
 * checks the list, the playback controls, the mode indicators and menu, sharing, track info and
 * setting the notification sound, against the shared AudioService and the screen's preferences.
 * Each test starts from open(), which waits until the list has its three rows and the service
 * holds a playlist. Each test ends with close(), which closes the screen before the host.
 * Durations are registered with ShadowMediaPlayer per asset path, so the times the screen shows
 * follow from those figures.
 */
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
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

/** Audio492175, a fixed screen of three assets, joined to the library under Audio492161's names. */
@RunWith(RobolectricTestRunner.class)
public class Audio492175Test {
	/**
	 * Asset folder of the screen's tracks; host.asset and host.tag take paths under it to key a
	 * duration or tags to one track.
	 */
	private static final String FOLDER = "Audio492175/playlist_926550_532887_492175/";
	private AndroidHost host;
	private Screen<Audio492175> opened;
	private Audio492175 screen;
	private AudioService service;

	@Before
	public void open() throws Exception {
		host = new AndroidHost();
		// External storage is reported as mounted before the screen opens, so the screen starts
		// with storage available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		service = host.service(AudioService.class);
		// Screen.open waits on this predicate: an adapter, exactly three child rows and a playlist
		// already handed to the service, so no test runs against a half-built list.
		opened = Screen.open(host, Audio492175.class, "the playlist", list -> list.getAdapter() != null && list.getChildCount() == 3 && service.getPlaylist() != null);
		screen = opened.activity;
	}

	@After
	public void close() {
		opened.close();
		host.close();
	}

	@Test
	public void opensWithItsTracksAndATappedRowPlays() throws Exception {
		assertEquals("[Track One, Track Two, Track Three]", opened.titles().toString());
		assertEquals(screen.getString(R.string.Audio492175_activity_title), screen.getTitle().toString());
		// Durations are registered before the click so they are in place when the player sets each
		// source. 122000 ms is 122 s, which the screen shows as 2:02. Track three gets 3000 ms so
		// the later next step has a known source.
		ShadowMediaPlayer.addMediaInfo(host.asset(FOLDER + "track2.ogg"), new MediaInfo(122000, 0));
		ShadowMediaPlayer.addMediaInfo(host.asset(FOLDER + "track3.wav"), new MediaInfo(3000, 0));
		opened.list.getChildAt(1).performClick();
		// Lets the posted playback work run before the service state is read.
		host.pump();
		assertTrue(service.isPlaying());
		assertEquals("Track Two", opened.text(R.id.track_title));
		assertEquals("2:02", opened.text(R.id.time_total));
		opened.click(R.id.pause);
		assertTrue(service.isPaused());
		opened.click(R.id.next);
		assertEquals("Track Three", opened.text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatReachTheServiceAndPreferencesAndATrackIsShared() throws Exception {
		// Mode 0 opens the private preferences file under that name, which is where the screen
		// stores its shuffle and repeat choices.
		SharedPreferences preferences = screen.getSharedPreferences("com.dev.app.malham.barrakat.AudioActivity", 0);
		opened.click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
		opened.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// The menu path is checked apart from the indicator: after the indicator gave ONE_TRACK,
		// the repeat_mode_all item sets ALL_TRACKS, and that value is what REPEAT_MODE holds.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));

		opened.select(2, 4);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Row 2 is the third track, so the shared text is listening_to formatted with Track Three.
		assertEquals(screen.getString(R.string.listening_to, "Track Three"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsAndAFailedLookupSaysSo() throws Exception {
		// Tags are set before the info request, since the dialog shows what is read for that
		// asset.
		host.tag(FOLDER + "track1.mp3", "Test Artist", "Test Album", "2020");
		opened.select(0, 6);
		Dialog dialog = opened.infoDialog();
		assertEquals("Track One", Screen.text(dialog, R.id.title_text));
		assertEquals("Test Artist", Screen.text(dialog, R.id.artist_text));
		assertEquals("Test Album", Screen.text(dialog, R.id.album_text));
		assertEquals("2020", Screen.text(dialog, R.id.year_text));
		// Dialog 3 is absent while the info dialog is up, so the lookup left nothing open behind
		// it.
		assertNull(shadowOf(screen).getDialogById(3));
		dialog.cancel();
		// no item asked for
		screen.showDialog(3);
		// After pumping, a lookup with no track leaves dialog 3 dismissed and reports through a
		// toast instead.
		host.pump();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsAnAssetAsTheNotificationSound() throws Exception {
		// Both permissions are granted up front so the ringtone request can take its success path.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, WRITE_EXTERNAL_STORAGE);
		// Listening starts before the request, so whichever answer comes back, set or error, is
		// recorded.
		host.listen("SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR");
		opened.select(0, 2);
		// Waits for any answer, then checks that the first one is the success action rather than
		// the error.
		host.waitFor("the service's answer", () -> !host.heard.isEmpty());
		assertTrue(host.heard.get(0).getAction().endsWith("RINGTONE_SET"));
		// The default notification URI must resolve to a media row whose title is Track One and
		// whose IS_NOTIFICATION column is 1.
		try (Cursor row = screen.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION), null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("Track One", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)));
		}
	}
}
