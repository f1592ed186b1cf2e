/*
 * Drives Audio492173 and its playlist manager through the screen. Every media source is reported
 * as 122000 ms long, the host serves the remote list, and the manager's expanded and saved
 * broadcasts are heard. open waits for a save, five adapter items and a service playlist, and
 * close ends the screen before the host. The tests cover playback, modes and sharing, track info,
 * downloads and refresh progress. Two more check that a failed status page is fetched only once
 * and that a cancel sent before a refresh starts is reported once as CANCELLED_EXPANDING.
 */
package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio492173 and its playlist manager through the screen, on its expanded list. */
@RunWith(RobolectricTestRunner.class)
public class Audio492173Test {
	private AndroidHost host;
	private Screen<Audio492173> opened;
	private Audio492173 screen;

	@Before
	public void open() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(122000, 0));
		host = new AndroidHost();
		host.serveRemoteList("Audio492173");
		host.listen("Audio492173.PlaylistManager.broadcast.PLAYLIST_EXPANDED", "Audio492173.PlaylistManager.broadcast.PLAYLIST_SAVED");
		// The save, the five adapter items and the service playlist must all be in place before
		// any test runs.
		opened = Screen.open(host, Audio492173.class, "the expanded playlist saved", list -> host.heard("PLAYLIST_SAVED") != null && list.getAdapter().getItemCount() == 5
				&& host.service(AudioService.class).getPlaylist() != null);
		screen = opened.activity;
	}

	@After
	public void close() {
		opened.close();
		host.close();
	}

	@Test
	public void opensWithItsExpandedTracksAndPlaysPausesAndSteps() throws Exception {
		assertEquals(screen.getString(R.string.Audio492173_activity_title), screen.getTitle().toString());
		assertEquals(Arrays.asList("Track One", "Track Two", "Track Three", "Remote Track", "Live Radio"), opened.titles());

		AudioService service = host.service(AudioService.class);
		// Row 1 is Track Two; its length of 122000 ms shows as 2:02.
		opened.row(1).performClick();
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
		// The modes are stored in the preferences file named after AudioActivity, by their enum
		// names.
		SharedPreferences preferences = screen.getSharedPreferences("com.dev.app.malham.barrakat.AudioActivity", 0);
		opened.click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
		opened.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));

		// Item 4 on row 3 shares the remote track; the text is its title, a space and its URL
		// under the host's base URL.
		assertTrue(opened.select(3, 4));
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Remote Track " + host.baseUrl + "remote/track4.mp3"), intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndAFailedLookupSaysSo() throws Exception {
		host.tag("Audio492173/playlist_926550_532887_492173/track1.mp3", "Test Artist", "Test Album", "2020");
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
		// Track Two's uri now names a missing file, so the progress dialog closes with the failure
		// toast instead of an info dialog.
		opened.contextItem(1, 6);
		assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
		host.pump();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// Resetting the toasts makes the following check see a new toast.
		ShadowToast.reset();
		screen.showDialog(3);
		host.pump();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUnreadableStatusPageIsRememberedAndNotAskedAgain() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		host.server.removeContext("/live/7.html");
		// The live entry's status page is replaced by one that counts each request and answers 404
		// with no body, the -1 length.
		host.server.createContext("/live/7.html", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		for (int i = 0; i < 2; ++i) {
			// Item 6 on row 4 looks up the live stream twice.
			assertTrue(opened.select(4, 6));
			Dialog dialog = opened.infoDialog();
			assertEquals("Live Radio", Screen.text(dialog, R.id.title_text));
			// With no status page read, the shoutcast heading stays hidden and only the title is
			// shown.
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
			dialog.cancel();
			// Pumping between rounds lets the first lookup's result be stored before the second
			// lookup asks.
			host.pump();
		}
		// A single request over two lookups shows the 404 was remembered and not fetched again.
		assertEquals(1, requests.get());
	}

	@Test
	public void downloadsTheRemoteTrackAndDeletesIt() throws Exception {
		assertTrue(opened.select(3, 12));
		host.waitFor("the track downloaded", () -> opened.icon(3) == R.drawable.ic_status_downloaded);
		File file = new File(AudioCacheService.getCacheMap("audio_cache.dat").getFilePath(host.baseUrl + "remote/track4.mp3"));
		assertTrue(file.exists());
		assertTrue(opened.select(3, 19));
		host.waitFor("the file deleted", () -> opened.icon(3) == 0);
		assertFalse(file.exists());
	}

	@Test
	public void refreshShowsItsProgressUntilExpanded() throws Exception {
		android.view.MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		assertFalse(refresh.isActionViewExpanded());
		host.heard.clear();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.waitFor("the refresh", () -> host.heard("PLAYLIST_EXPANDED") != null);
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void aCancelBeforeTheRefreshStartsIsReportedOnceAsCancelled() throws Exception {
		// a manager with no expander yet, told to cancel before the refresh's expand is handled
		Audio492173_PlaylistManager manager = Robolectric.setupService(Audio492173_PlaylistManager.class);
		// The cancel arrives through onStartCommand before any expand work exists for it to stop.
		manager.onStartCommand(new Intent("com.dev.app.malham.barrakat.Audio492173.PlaylistManager.action.CANCEL"), 0, 1);
		host.listen("Audio492173.PlaylistManager.broadcast.ERROR");
		host.heard.clear();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The service intent started by the refresh is handed straight to this manager's
		// onHandleIntent, so the earlier cancel applies to it.
		manager.onHandleIntent(shadowOf(host.app).getNextStartedService());
		host.pump();
		// Exactly one ERROR broadcast is expected, so the cancel is reported once and not a second
		// time.
		assertEquals(1, host.heard.size());
		assertEquals("CANCELLED_EXPANDING", host.heard.get(0).getStringExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.STATUS"));
		// The status is also stored, and readStatus reads it back.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio492173_PlaylistManager.readStatus(screen));
	}
}
