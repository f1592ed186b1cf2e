/*
 * Drives the Audio492174 screen under Robolectric through the AndroidHost and Screen helpers. Each
 * test creates its host in try-with-resources, so the host is closed even when an assertion fails.
 * open waits until the list shows three rows and the AudioService holds a playlist. After that the
 * tests tap a row or pick a context item or dialog, then check the screen, the service and the
 * latest toast.
 */
package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

/** Audio492174 is Audio492161's code with its own number: it opens with its own tracks, plays them and looks up their tags. */
@RunWith(RobolectricTestRunner.class)
public class Audio492174Test {
	/**
	 * Folder of this screen's assets; host.asset and host.tag take paths under it.
	 */
	private static final String FOLDER = "Audio492174/playlist_926550_532887_492174/";

	/** Opens the screen once its fixed playlist is in the list and the player. */
	private static Screen<Audio492174> open(AndroidHost host) throws Exception {
		// Checking the service as well as the three rows keeps a test from acting before the
		// service has its playlist.
		return Screen.open(host, Audio492174.class, "the playlist", list -> list.getChildCount() == 3 && host.service(AudioService.class).getPlaylist() != null);
	}

	@Test
	public void opensWithItsTracksAndATappedRowPlays() throws Exception {
		try (AndroidHost host = new AndroidHost()) {
			// Registered before opening, this gives Track Two 122000 ms, shown as 2:02 because 122
			// s is 2 min 2 s.
			ShadowMediaPlayer.addMediaInfo(host.asset(FOLDER + "track2.ogg"), new MediaInfo(122000, 0));
			Screen<Audio492174> opened = open(host);
			Audio492174 screen = opened.activity;
			assertEquals(screen.getString(R.string.Audio492174_activity_title), screen.getTitle().toString());
			assertEquals("Track Three", opened.item(2).title);
			// Rows count from 0, so child 1 is Track Two.
			opened.list.getChildAt(1).performClick();
			// The checks below need the work started by the click to have run.
			host.pump();
			assertTrue(host.service(AudioService.class).isPlaying());
			assertEquals("Track Two", opened.text(R.id.track_title));
			assertEquals("2:02", opened.text(R.id.time_total));
			opened.close();
		}
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndAFailedLookupSaysSo() throws Exception {
		try (AndroidHost host = new AndroidHost()) {
			host.tag(FOLDER + "track1.mp3", "Test Artist", "Test Album", "2020");
			Screen<Audio492174> opened = open(host);
			Audio492174 screen = opened.activity;
			// Context item 6 on row 0 leads to the info dialog for Track One, whose tags were set
			// before opening.
			opened.contextItem(0, 6);
			Dialog dialog = opened.infoDialog();
			// Progress dialog 3 must already be gone once the info dialog is up.
			assertNull(shadowOf(screen).getDialogById(3));
			assertEquals("Track One", Screen.text(dialog, R.id.title_text));
			assertEquals("Test Artist", Screen.text(dialog, R.id.artist_text));
			assertEquals("Test Album", Screen.text(dialog, R.id.album_text));
			assertEquals("2020", Screen.text(dialog, R.id.year_text));
			dialog.cancel();
			// a lookup with no track asked for closes progress dialog 3 and says so
			screen.showDialog(3);
			// Pumping lets the lookup finish before checking that dialog 3 has closed and the
			// toast has appeared.
			host.pump();
			assertNull(shadowOf(screen).getDialogById(3));
			assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			opened.close();
		}
	}
}
