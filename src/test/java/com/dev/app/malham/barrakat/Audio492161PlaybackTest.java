/*
 * Drives playback on Audio492161 the way a user would, then checks both the AudioService state and
 * the views on screen. Before each test, every known data source gets a fixed length in
 * ShadowMediaPlayer, so players prepare without any real media. The test then waits until the
 * playlist is expanded and its rows are laid out. Time is moved forward by idling the main looper,
 * which runs the screen's timers, so every shown time follows from the milliseconds passed to
 * playFor. The last created player shadow is kept, so a test can inject an error into it.
 */
package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Playback through Audio492161 as a user drives it: rows, buttons, seek bar, menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio492161PlaybackTest {
	private AndroidHost host;
	private Screen<Audio492161> opened;
	private Audio492161 screen;
	private AudioService service;
	/**
	 * Set by the create listener each time a MediaPlayer is built, so it always points at the
	 * newest player the service made.
	 */
	private ShadowMediaPlayer lastPlayer;

	@Before
	public void open() throws Exception {
		// Registered before the host exists, so even the first player the service creates is
		// captured.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
		host = new AndroidHost();
		String[] tracks = {"track1.mp3", "track2.ogg", "track3.wav"};
		// Lengths are 61000 * (i + 1) ms: track1 is 61 s (1:01), track2 is 122 s (2:02) and track3
		// is 183 s (3:03).
		for (int i = 0; i < tracks.length; ++i) {
			ShadowMediaPlayer.addMediaInfo(host.asset("Audio492161/playlist_926550_532887_492161/" + tracks[i]), new MediaInfo(61000 * (i + 1), 0));
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.baseUrl + "remote/track4.mp3"), new MediaInfo(5000, 0));
		// A length of -1 gives the live stream no known duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.baseUrl + "live/stream"), new MediaInfo(-1, -1));
		service = host.service(AudioService.class);
		// Five items in the adapter, a playlist in the service and at least one laid-out child are
		// all needed before a test can click a row.
		opened = Screen.open(host, Audio492161.class, "the expanded playlist", list -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5
				&& service.getPlaylist() != null && list.getChildCount() > 0);
		screen = opened.activity;
	}

	@After
	public void close() {
		// The screen is closed before the host, so it can still reach the service and server while
		// it shuts down.
		opened.close();
		host.close();
	}

	private boolean shows(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void playFor(int millis) {
		// Advances the main looper's clock by the given milliseconds and runs every callback that
		// falls due within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void tappingARowPlaysItAndTheTimesFollow() throws Exception {
		// Child 1 of the list is the second row, "Track Two", whose 122000 ms length gives the
		// 2:02 total checked below.
		opened.list.getChildAt(1).performClick();
		host.pump();
		assertTrue(service.isPlaying());
		assertEquals("Track Two", opened.text(R.id.track_title));
		assertTrue(shows(R.id.pause) && !shows(R.id.play));
		assertEquals("2:02", opened.text(R.id.time_total));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals(122000, seekBar.getMax());
		// the time shown moves each second; redrawing the screen takes the clock a few ms on
		playFor(3500);
		assertEquals("0:03", opened.text(R.id.time_current));
		// 3500 ms of play leaves the progress at 3500, and 3500 / 1000 = 3 whole seconds.
		assertEquals(3, seekBar.getProgress() / 1000);
	}

	@Test
	public void buttonsPauseResumeStopAndStep() throws Exception {
		// play starts the list's first track
		opened.click(R.id.play);
		assertEquals("Track One", opened.text(R.id.track_title));
		playFor(2500);
		opened.click(R.id.pause);
		assertTrue(service.isPaused() && shows(R.id.play) && !shows(R.id.pause));
		// the paused time blinks
		playFor(600);
		assertFalse(shows(R.id.time_current));
		playFor(2400);
		// play resumes the paused track where it was
		opened.click(R.id.play);
		assertTrue(service.isPlaying() && shows(R.id.pause) && shows(R.id.time_current));
		// The position stays at the 2500 ms played before the pause, even though 3000 more ms
		// passed while paused, so it reads 0:02.
		assertEquals("0:02", opened.text(R.id.time_current));

		opened.click(R.id.next);
		assertEquals("Track Two", opened.text(R.id.track_title));
		assertEquals("2:02", opened.text(R.id.time_total));
		opened.click(R.id.prev);
		assertEquals("Track One", opened.text(R.id.track_title));

		shadowOf(screen).clickMenuItem(R.id.stop);
		host.pump();
		assertTrue(service.isStopped() && shows(R.id.play) && !shows(R.id.pause));
		assertEquals(screen.getString(R.string.no_track), opened.text(R.id.track_title));
		assertEquals("0:00", opened.text(R.id.time_current));
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		opened.click(R.id.play);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// each key step moves a twentieth of the track
		seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		host.pump();
		// Track One lasts 61000 ms, so one twentieth is 3050 ms, which shows as 0:03 on screen and
		// in the service.
		assertEquals("0:03", opened.text(R.id.time_current));
		assertEquals("0:03", TimeFormat.format(service.getCurrentPosition()));
	}

	@Test
	public void contextMenuPlaysStreamsPausesRestartsAndStops() throws Exception {
		// select takes a row and a menu group. Row 2 with group 14 plays "Track Three", and the
		// later calls use groups 15, 16, 18 and 17 on row 3.
		opened.select(2, 14);
		assertEquals("Track Three", opened.text(R.id.track_title));
		opened.select(3, 15);
		assertTrue(service.isPlaying() && service.isStreaming());
		assertEquals("Remote Track", opened.text(R.id.track_title));
		playFor(2000);
		opened.select(3, 16);
		assertTrue(service.isPaused() && shows(R.id.play));
		opened.select(3, 18);
		// Restarting sets the position back to 0 while the track stays loaded, and the seek bar
		// and time follow it.
		assertEquals(0, service.getCurrentPosition());
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:00", opened.text(R.id.time_current));
		opened.select(3, 17);
		assertTrue(service.isStopped());
		assertEquals(screen.getString(R.string.no_track), opened.text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatReachTheServiceAndPreferences() throws Exception {
		// The modes are stored in the preferences file named after AudioActivity, not the one
		// named after this screen.
		SharedPreferences preferences = screen.getSharedPreferences("com.dev.app.malham.barrakat.AudioActivity", 0);
		opened.click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
		// repeat cycles off, current track, all tracks
		opened.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		opened.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));

		// The options menu sets the modes directly instead of cycling them, and it overwrites both
		// stored values.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals("SEQUENTIAL", preferences.getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
	}

	@Test
	public void aStreamThatFailsToPrepareShowsTheError() throws Exception {
		// Listening starts before the stream is picked, so the ERROR broadcast is recorded.
		host.listen("broadcast.ERROR");
		opened.select(4, 15);
		// The live stream stays in Preparing until the injected error below, because its shadow
		// player is never made to finish preparing.
		assertEquals(AudioService.PlayerState.Preparing, service.getPlayerState());
		assertEquals("Live Radio", opened.text(R.id.track_title));
		// Simulates a failed prepare on the stream's player with an IO error as the extra code.
		lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		host.pump();
		assertNotNull(host.heard("broadcast.ERROR"));
		assertTrue(service.isStopped() && shows(R.id.play));
		// The title view now shows the error text, formatted with the failed track's title.
		assertEquals(screen.getString(R.string.unable_to_play_track, "Live Radio"), opened.text(R.id.track_title));
	}
}
