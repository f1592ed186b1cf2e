/*
 * Drives Audio492166 against a remote list served by the host, which expands into five rows: three
 * assets, a remote track and a live radio entry. Each test gets a fresh host and screen from open
 * and loses them in close, which ends the screen before the host. The PLAYLIST_SAVED listener is
 * registered before the screen starts, so the refresh test can wait for the save made on opening.
 * The tests play, pause and step tracks, read an asset's tags in the info dialog, and watch the
 * refresh action view.
 */
package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Audio492166, an expandable screen written as a copy of Audio492161, with its own helpers joined. */
@RunWith(RobolectricTestRunner.class)
public class Audio492166Test {
	/**
	 * Asset folder of this screen's tracks, used to register tags and media info by path.
	 */
	private static final String FOLDER = "Audio492166/playlist_926550_532887_492166/";
	private AndroidHost host;
	private Screen<Audio492166> opened;
	private Audio492166 screen;

	@Before
	public void open() throws Exception {
		host = new AndroidHost();
		// The remote list must be served before the screen opens, since opening already expands
		// it.
		host.serveRemoteList("Audio492166");
		// Listening begins before the screen starts, so the first save cannot be missed.
		host.listen("Audio492166.PlaylistManager.broadcast.PLAYLIST_SAVED");
		// Five adapter items, a service playlist and at least one laid-out child are all needed,
		// because tests click child views right away.
		opened = Screen.open(host, Audio492166.class, "the expanded playlist", list -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5
				&& host.service(AudioService.class).getPlaylist() != null && list.getChildCount() > 0);
		screen = opened.activity;
	}

	@After
	public void close() {
		// The screen is closed before the host it runs in.
		opened.close();
		host.close();
	}

	@Test
	public void opensWithItsExpandedTracksAndATappedRowPlays() throws Exception {
		assertEquals("[Track One, Track Two, Track Three, Remote Track, Live Radio]", opened.titles().toString());
		assertEquals(screen.getString(R.string.Audio492166_activity_title), screen.getTitle().toString());
		// Registered after opening but before the click: 122000 ms shows as 2:02 for Track Two,
		// and 3000 ms gives Track Three a length once next moves to it.
		ShadowMediaPlayer.addMediaInfo(host.asset(FOLDER + "track2.ogg"), new ShadowMediaPlayer.MediaInfo(122000, 0));
		ShadowMediaPlayer.addMediaInfo(host.asset(FOLDER + "track3.wav"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		opened.list.getChildAt(1).performClick();
		host.pump();
		AudioService service = host.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Track Two", opened.text(R.id.track_title));
		assertEquals("2:02", opened.text(R.id.time_total));
		// Next moves from Track Two to Track Three even though playback was paused just before.
		opened.click(R.id.pause);
		assertTrue(service.isPaused());
		opened.click(R.id.next);
		assertEquals("Track Three", opened.text(R.id.track_title));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsAndAFailedLookupSaysSo() throws Exception {
		host.tag(FOLDER + "track1.mp3", "Test Artist", "Test Album", "2020");
		// Context item 6 on row 0 leads to the info dialog for the tagged Track One.
		opened.contextItem(0, 6);
		Dialog dialog = opened.infoDialog();
		assertEquals("Track One", Screen.text(dialog, R.id.title_text));
		assertEquals("Test Artist", Screen.text(dialog, R.id.artist_text));
		assertEquals("Test Album", Screen.text(dialog, R.id.album_text));
		assertEquals("2020", Screen.text(dialog, R.id.year_text));
		assertNull(shadowOf(screen).getDialogById(3));
		dialog.cancel();
		// no item asked for
		screen.showDialog(3);
		host.pump();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshShowsItsProgressUntilExpanded() throws Exception {
		// The save made on opening is awaited first, then heard is cleared, so the next save heard
		// belongs to the refresh.
		host.waitFor("the first save", () -> host.heard("PLAYLIST_SAVED") != null);
		host.heard.clear();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The refresh item's action view stays expanded while the refresh runs and collapses once
		// the refresh has saved.
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
		host.waitFor("the refresh", () -> host.heard("PLAYLIST_SAVED") != null);
		assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
		// After the refresh the list still holds the same five items.
		assertEquals(5, opened.list.getAdapter().getItemCount());
	}
}
