package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Playback through Audio492161 as a user drives it: rows, buttons, seek bar, menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio492161PlaybackTest {
	private AndroidHost host;
	private ActivityController<Audio492161> controller;
	private Audio492161 screen;
	private AudioService service;
	private ShadowMediaPlayer lastPlayer;

	@Before
	public void open() throws Exception {
		// an asset's source is the app package at the asset's offset: name it by that offset
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
		host = new AndroidHost();
		String[] tracks = {"track1.mp3", "track2.ogg", "track3.wav"};
		for (int i = 0; i < tracks.length; ++i) {
			AssetFileDescriptor fd = host.app.getAssets().openFd("Audio492161/playlist_926550_532887_492161/" + tracks[i]);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), new MediaInfo(61000 * (i + 1), 0));
			fd.close();
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.baseUrl + "remote/track4.mp3"), new MediaInfo(5000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.baseUrl + "live/stream"), new MediaInfo(-1, -1));
		host.pump();
		controller = Robolectric.buildActivity(Audio492161.class).setup();
		screen = controller.get();
		service = host.service(AudioService.class);
		RecyclerView list = screen.findViewById(R.id.recycler);
		host.waitFor("the expanded playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5
				&& service.getPlaylist() != null && list.getChildCount() > 0);
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
		host.close();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shows(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.pump();
	}

	private void contextItem(int group, int position) throws Exception {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.pump();
	}

	private void playFor(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void tappingARowPlaysItAndTheTimesFollow() throws Exception {
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
		host.pump();
		assertTrue(service.isPlaying());
		assertEquals("Track Two", text(R.id.track_title));
		assertTrue(shows(R.id.pause) && !shows(R.id.play));
		assertEquals("2:02", text(R.id.time_total));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals(122000, seekBar.getMax());
		// the time shown moves each second; redrawing the screen takes the clock a few ms on
		playFor(3500);
		assertEquals("0:03", text(R.id.time_current));
		assertEquals(3, seekBar.getProgress() / 1000);
	}

	@Test
	public void buttonsPauseResumeStopAndStep() throws Exception {
		// play starts the list's first track
		click(R.id.play);
		assertEquals("Track One", text(R.id.track_title));
		playFor(2500);
		click(R.id.pause);
		assertTrue(service.isPaused() && shows(R.id.play) && !shows(R.id.pause));
		// the paused time blinks
		playFor(600);
		assertFalse(shows(R.id.time_current));
		playFor(2400);
		// play resumes the paused track where it was
		click(R.id.play);
		assertTrue(service.isPlaying() && shows(R.id.pause) && shows(R.id.time_current));
		assertEquals("0:02", text(R.id.time_current));

		click(R.id.next);
		assertEquals("Track Two", text(R.id.track_title));
		assertEquals("2:02", text(R.id.time_total));
		click(R.id.prev);
		assertEquals("Track One", text(R.id.track_title));

		shadowOf(screen).clickMenuItem(R.id.stop);
		host.pump();
		assertTrue(service.isStopped() && shows(R.id.play) && !shows(R.id.pause));
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void draggingTheSeekBarSeeks() throws Exception {
		click(R.id.play);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// each key step moves a twentieth of the track
		seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		host.pump();
		assertEquals("0:03", text(R.id.time_current));
		assertEquals("0:03", TimeFormat.format(service.getCurrentPosition()));
	}

	@Test
	public void contextMenuPlaysStreamsPausesRestartsAndStops() throws Exception {
		contextItem(14, 2);
		assertEquals("Track Three", text(R.id.track_title));
		contextItem(15, 3);
		assertTrue(service.isPlaying() && service.isStreaming());
		assertEquals("Remote Track", text(R.id.track_title));
		playFor(2000);
		contextItem(16, 3);
		assertTrue(service.isPaused() && shows(R.id.play));
		contextItem(18, 3);
		assertEquals(0, service.getCurrentPosition());
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:00", text(R.id.time_current));
		contextItem(17, 3);
		assertTrue(service.isStopped());
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatReachTheServiceAndPreferences() throws Exception {
		SharedPreferences preferences = screen.getSharedPreferences("com.dev.app.malham.barrakat.AudioActivity", 0);
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
		// repeat cycles off, current track, all tracks
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals("SEQUENTIAL", preferences.getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
	}

	@Test
	public void aStreamThatFailsToPrepareShowsTheError() throws Exception {
		host.listen("broadcast.ERROR");
		contextItem(15, 4);
		assertEquals(AudioService.PlayerState.Preparing, service.getPlayerState());
		assertEquals("Live Radio", text(R.id.track_title));
		lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		host.pump();
		assertNotNull(host.heard("broadcast.ERROR"));
		assertTrue(service.isStopped() && shows(R.id.play));
		assertEquals(screen.getString(R.string.unable_to_play_track, "Live Radio"), text(R.id.track_title));
	}
}
