package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

/**
 * Job 8 on Audio492161: download "Remote Track" (row 3, served by AndroidHost at
 * remote/track4.mp3) from the row's context menu, with or without playing it when done, cancel
 * the download and delete the cached file; the row's icon shows each state.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio492161CacheTest {
	private static final int ROW = 3;

	private static ActivityController<Audio492161> open(AndroidHost host) throws Exception {
		host.pump();
		ActivityController<Audio492161> controller = Robolectric.buildActivity(Audio492161.class).setup();
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		host.waitFor("the expanded playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
		return controller;
	}

	private static View row(Audio492161 screen) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(ROW).itemView;
	}

	/** The row's state icon, 0 when none shows. */
	private static int icon(Audio492161 screen) {
		ImageView icon = row(screen).findViewById(R.id.status_icon);
		return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
	}

	/** Long press on the row: picks the entry of the group from the context menu it offers. */
	private static void choose(Audio492161 screen, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen).createContextMenu(menu);
		for (int i = 0; i < menu.size(); ++i) {
			if (menu.getItem(i).getGroupId() == group) {
				assertTrue(screen.onContextItemSelected(menu.getItem(i)));
				return;
			}
		}
		fail("no entry " + group + " in the row's menu");
	}

	private static String cachedPath(AndroidHost host) {
		return AudioCacheService.getCacheMap("audio_cache.dat").getFilePath(host.baseUrl + "remote/track4.mp3");
	}

	@Test
	public void downloadsATrackKeepsItInTheCacheFileAndDeletesIt() throws Exception {
		try (AndroidHost host = new AndroidHost()) {
			host.listen("AudioCache.broadcast.SAVED");
			ActivityController<Audio492161> controller = open(host);
			Audio492161 screen = controller.get();
			choose(screen, 12);
			host.waitFor("the track downloaded", () -> icon(screen) == R.drawable.ic_status_downloaded);
			String path = cachedPath(host);
			assertArrayEquals(host.app.getAssets().open("Audio492161/playlist_926550_532887_492161/track1.mp3").readAllBytes(), Files.readAllBytes(new File(path).toPath()));
			// AudioCacheServiceTest loads the saved cache file back
			host.waitFor("the cache file saved", () -> host.heard("SAVED") != null);

			choose(screen, 19);
			host.waitFor("the file deleted", () -> icon(screen) == 0);
			assertFalse(new File(path).exists());
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void downloadsAndPlaysTheTrackOnceWhenDone() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		try (AndroidHost host = new AndroidHost()) {
			host.listen("broadcast.TRACK_CHANGED", "AudioCache.broadcast.SAVED");
			ActivityController<Audio492161> controller = open(host);
			Audio492161 screen = controller.get();
			choose(screen, 11);
			host.waitFor("the track playing", () -> icon(screen) == R.drawable.ic_status_playing);
			AudioService player = host.service(AudioService.class);
			assertTrue(player.isPlaying());
			assertEquals("Remote Track", player.getCurrentItem().title);
			assertFalse("plays the downloaded file", player.isStreaming());
			assertTrue(new File(cachedPath(host)).exists());
			host.waitFor("the cache file saved", () -> host.heard("SAVED") != null);
			assertEquals("played once", 1, host.heard.stream().filter(i -> i.getAction().endsWith("TRACK_CHANGED")).count());
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void cancelsADownload() throws Exception {
		try (AndroidHost host = new AndroidHost()) {
			host.serve("remote/track4.mp3", "audio/mpeg", new byte[1 << 20], 50);
			ActivityController<Audio492161> controller = open(host);
			Audio492161 screen = controller.get();
			choose(screen, 12);
			host.waitFor("the download running", () -> icon(screen) == R.drawable.ic_status_downloading);
			choose(screen, 13);
			host.waitFor("the download cancelled", () -> icon(screen) == 0);
			assertEquals(CacheItem.CacheState.CANCELLED, AudioCacheService.getCacheMap("audio_cache.dat").getStatus(host.baseUrl + "remote/track4.mp3"));
			assertFalse(new File(cachedPath(host)).exists());
			controller.pause().stop().destroy();
		}
	}
}
