/*
 * Tests the download menu on row 3 of the Audio492161 screen. Each test opens its own AndroidHost
 * in try-with-resources, so the served files and broadcast listeners are shut down even when an
 * assertion fails. A test picks context menu items through Screen.choose and then polls the row's
 * status icon with host.waitFor, because downloads run in the background. The file on disk and the
 * cache map stored under "audio_cache.dat" are checked as well.
 */
package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

/**
 * Downloads on Audio492161: download "Remote Track" (row 3, served by AndroidHost at
 * remote/track4.mp3) from the row's context menu, with or without playing it when done, cancel
 * the download and delete the cached file, also with no network; the row's icon shows each state.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio492161CacheTest {
	/**
	 * Row index into the list, counted from 0, so index 3 is the fourth title, "Remote Track".
	 */
	private static final int ROW = 3;

	/**
	 * Looks the file up in the cache map by the full remote URL, so the key holds only while
	 * host.baseUrl matches the address the screen downloaded from.
	 */
	private static String cachedPath(AndroidHost host) {
		return AudioCacheService.getCacheMap("audio_cache.dat").getFilePath(host.baseUrl + "remote/track4.mp3");
	}

	@Test
	public void downloadsATrackKeepsItInTheCacheFileAndDeletesIt() throws Exception {
		try (AndroidHost host = new AndroidHost()) {
			// The listener is registered before the screen opens, so a SAVED broadcast sent while
			// the download finishes cannot be missed.
			host.listen("AudioCache.broadcast.SAVED");
			Screen<Audio492161> opened = Screen.open(host, Audio492161.class);
			opened.choose(ROW, 12);
			// The icon changes only once the background download is done, so the cache map is read
			// after this wait and never before it.
			host.waitFor("the track downloaded", () -> opened.icon(ROW) == R.drawable.ic_status_downloaded);
			String path = cachedPath(host);
			// The cached copy must match asset track1.mp3 byte for byte, since that is the body
			// served at remote/track4.mp3 in this test.
			assertArrayEquals(host.app.getAssets().open("Audio492161/playlist_926550_532887_492161/track1.mp3").readAllBytes(), Files.readAllBytes(new File(path).toPath()));
			// AudioCacheServiceTest loads the saved cache file back
			host.waitFor("the cache file saved", () -> host.heard("SAVED") != null);

			opened.choose(ROW, 19);
			// An icon of 0 means the row shows no status drawable at all, and the file check below
			// confirms it is gone.
			host.waitFor("the file deleted", () -> opened.icon(ROW) == 0);
			assertFalse(new File(path).exists());
			opened.close();
		}
	}

	@Test
	public void deletesTheCachedFileOffline() throws Exception {
		try (AndroidHost host = new AndroidHost()) {
			Screen<Audio492161> opened = Screen.open(host, Audio492161.class);
			opened.choose(ROW, 12);
			host.waitFor("the track downloaded", () -> opened.icon(ROW) == R.drawable.ic_status_downloaded);
			String path = cachedPath(host);
			// A null active network makes the device look offline, and deleting the cached file
			// must still work without a connection.
			shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			opened.choose(ROW, 19);
			host.waitFor("the file deleted", () -> opened.icon(ROW) == 0);
			assertFalse(new File(path).exists());
			opened.close();
		}
	}

	@Test
	public void downloadsAndPlaysTheTrackOnceWhenDone() throws Exception {
		// Every data source gets a 60-second length, so the shadow player can also prepare the
		// cached file path, which has no media info of its own.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		try (AndroidHost host = new AndroidHost()) {
			host.listen("broadcast.TRACK_CHANGED", "AudioCache.broadcast.SAVED");
			Screen<Audio492161> opened = Screen.open(host, Audio492161.class);
			opened.choose(ROW, 11);
			host.waitFor("the track playing", () -> opened.icon(ROW) == R.drawable.ic_status_playing);
			AudioService player = host.service(AudioService.class);
			assertTrue(player.isPlaying());
			assertEquals("Remote Track", player.getCurrentItem().title);
			// False here shows the player took the downloaded file rather than streaming the URL.
			assertFalse("plays the downloaded file", player.isStreaming());
			assertTrue(new File(cachedPath(host)).exists());
			host.waitFor("the cache file saved", () -> host.heard("SAVED") != null);
			// Exactly one TRACK_CHANGED broadcast shows that finishing the download did not start
			// the track a second time.
			assertEquals("played once", 1, host.heard.stream().filter(i -> i.getAction().endsWith("TRACK_CHANGED")).count());
			opened.close();
		}
	}

	@Test
	public void cancelsADownload() throws Exception {
		try (AndroidHost host = new AndroidHost()) {
			// Replaces the track with 1 << 20 = 1048576 zero bytes, so the download is still
			// running when the cancel item is picked.
			host.serve("remote/track4.mp3", "audio/mpeg", new byte[1 << 20], 50);
			Screen<Audio492161> opened = Screen.open(host, Audio492161.class);
			opened.choose(ROW, 12);
			host.waitFor("the download running", () -> opened.icon(ROW) == R.drawable.ic_status_downloading);
			opened.choose(ROW, 13);
			host.waitFor("the download cancelled", () -> opened.icon(ROW) == 0);
			// Cancelling leaves a CANCELLED entry in the cache map rather than removing the URL
			// from it.
			assertEquals(CacheItem.CacheState.CANCELLED, AudioCacheService.getCacheMap("audio_cache.dat").getStatus(host.baseUrl + "remote/track4.mp3"));
			assertFalse(new File(cachedPath(host)).exists());
			opened.close();
		}
	}
}
