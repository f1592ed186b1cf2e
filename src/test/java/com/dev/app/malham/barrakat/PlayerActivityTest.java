/*
 * Tests PlayerActivity through the same Screen and AndroidHost helpers. open() waits until
 * AudioService holds a playlist and the list has at least one row. The tests then check the
 * screen's tracks and title, playback of a tapped row, and its track info dialog. close() shuts
 * the screen before the host.
 */
package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertEquals;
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

/** PlayerActivity (item 492179), a fixed screen written as a copy of Audio492161, with its own helpers joined. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	/**
	 * Asset folder of this screen's tracks, used to key durations and tags to a track.
	 */
	private static final String FOLDER = "Audio492179/playlist_926550_532887_492179/";
	private AndroidHost host;
	private Screen<PlayerActivity> opened;
	private PlayerActivity screen;

	@Before
	public void open() throws Exception {
		host = new AndroidHost();
		opened = Screen.open(host, PlayerActivity.class, "the playlist", list -> host.service(AudioService.class).getPlaylist() != null && list.getChildCount() > 0);
		screen = opened.activity;
	}

	@After
	public void close() {
		opened.close();
		host.close();
	}

	@Test
	public void opensWithTheTracksOfItsArraysAndATappedRowPlays() throws Exception {
		assertEquals("[Track One, Track Two, Track Three]", opened.titles().toString());
		assertEquals(screen.getString(R.string.Audio492179_activity_title), screen.getTitle().toString());
		// 183000 ms is 183 s, shown as 3:03; it is registered before the click so it is in place
		// when the source is set.
		ShadowMediaPlayer.addMediaInfo(host.asset(FOLDER + "track3.wav"), new ShadowMediaPlayer.MediaInfo(183000, 0));
		opened.list.getChildAt(2).performClick();
		host.pump();
		assertTrue(host.service(AudioService.class).isPlaying());
		assertEquals("Track Three", opened.text(R.id.track_title));
		assertEquals("3:03", opened.text(R.id.time_total));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsAndAFailedLookupSaysSo() throws Exception {
		host.tag(FOLDER + "track1.mp3", "Test Artist", "Test Album", "2020");
		// The tags are set first; contextItem(0, 6) then brings up the info dialog for row 0.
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
		// A lookup with no track leaves dialog 3 dismissed after pumping and shows the failure
		// toast.
		host.pump();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
