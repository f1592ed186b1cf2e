package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Job 9 through Audio492161: its playlist manager expands the remote list, saves it, loads it
 * back while fresh, expands again when stale or on refresh, and reports a list it can't reach.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio492161PlaylistTest {
	private static final String BROADCAST = "com.dev.app.malham.barrakat.Audio492161.PlaylistManager.broadcast.";
	private static final String FILE = "Audio492161_playlist.json";

	private AndroidHost host;
	private final AtomicInteger listRequests = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost();
		host.listen("Audio492161.PlaylistManager.broadcast.PLAYLIST_LOADED", "Audio492161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
				"Audio492161.PlaylistManager.broadcast.PLAYLIST_EXPANDED", "Audio492161.PlaylistManager.broadcast.PLAYLIST_SAVED",
				"Audio492161.PlaylistManager.broadcast.ERROR");
		serveList(200, "Remote Track");
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** The manager's broadcasts heard, each as its name and the status it carries. */
	private List<String> heard() {
		List<String> heard = new ArrayList<String>();
		for (Intent intent : host.heard) {
			String status = intent.getStringExtra("com.dev.app.malham.barrakat.PlaylistManager.extra.STATUS");
			heard.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
		}
		return heard;
	}

	/** Serves Audio492161's remote list with the given status and first title, counting requests. */
	private void serveList(int code, String title) throws Exception {
		final byte[] body = ("#EXTM3U\n#EXTINF:2," + title + "\n" + host.baseUrl + "remote/track4.mp3\n#EXTINF:-1,Live Radio\n"
				+ host.baseUrl + "live/stream\n").getBytes("UTF-8");
		host.server.removeContext("/Audio492161/remote.m3u");
		host.server.createContext("/Audio492161/remote.m3u", exchange -> {
			listRequests.incrementAndGet();
			exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
			if (code == 200) exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	/** Opens the screen and waits until the manager has said what. */
	private ActivityController<Audio492161> open(String what) throws Exception {
		host.heard.clear();
		ActivityController<Audio492161> controller = Robolectric.buildActivity(Audio492161.class).setup();
		host.waitFor(what, () -> heard().contains(what));
		return controller;
	}

	/** Closes the screen, which saves its playlist on the way. */
	private void close(ActivityController<Audio492161> controller) throws Exception {
		host.heard.clear();
		controller.pause().stop().destroy();
		host.waitFor("the save on stop", () -> heard().contains("PLAYLIST_SAVED"));
	}

	private static String titles(Audio492161 screen) {
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getItemCount(); ++i) {
			titles.add(((AudioItem) adapter.getItem(i)).title);
		}
		return String.join(", ", titles);
	}

	private static MenuItem refreshItem(Audio492161 screen) {
		return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
	}

	@Test
	public void expandsAndSavesThenTheNextStartLoadsTheFreshFile() throws Exception {
		ActivityController<Audio492161> controller = open("PLAYLIST_SAVED");
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
		assertEquals("Track One, Track Two, Track Three, Remote Track, Live Radio", titles(controller.get()));
		assertTrue(host.app.getFileStreamPath(FILE).exists());
		close(controller);

		controller = open("PLAYLIST_LOADED");
		assertEquals("PLAYLIST_LOADED", heard().get(0));
		assertEquals(PlaylistStatus.FRESH, Audio492161_PlaylistManager.getStatus(host.app));
		assertEquals("Track One, Track Two, Track Three, Remote Track, Live Radio", titles(controller.get()));
		assertEquals(1, listRequests.get());
		close(controller);
	}

	@Test
	public void aFileOlderThanADayIsExpandedAgain() throws Exception {
		close(open("PLAYLIST_SAVED"));
		File file = host.app.getFileStreamPath(FILE);
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		serveList(200, "Newer Track");

		ActivityController<Audio492161> controller = open("PLAYLIST_SAVED");
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
		assertEquals("Track One, Track Two, Track Three, Newer Track, Live Radio", titles(controller.get()));
		assertEquals(2, listRequests.get());
		close(controller);
	}

	@Test
	public void refreshShowsItsProgressUntilExpanded() throws Exception {
		ActivityController<Audio492161> controller = open("PLAYLIST_SAVED");
		Audio492161 screen = controller.get();
		assertFalse(refreshItem(screen).isActionViewExpanded());
		serveList(200, "Newer Track");
		host.heard.clear();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refreshItem(screen).isActionViewExpanded());
		host.waitFor("the refresh", () -> heard().contains("PLAYLIST_SAVED"));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
		assertFalse(refreshItem(screen).isActionViewExpanded());
		assertEquals("Track One, Track Two, Track Three, Newer Track, Live Radio", titles(screen));
		close(controller);
	}

	@Test
	public void anUnreachableListEndsInErrorExpandingWithTheProgressHidden() throws Exception {
		ActivityController<Audio492161> controller = open("PLAYLIST_SAVED");
		Audio492161 screen = controller.get();
		serveList(404, null);
		host.heard.clear();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refreshItem(screen).isActionViewExpanded());
		host.waitFor("the failed refresh", () -> !host.heard.isEmpty());
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), heard());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio492161_PlaylistManager.getStatus(screen));
		assertFalse(refreshItem(screen).isActionViewExpanded());
		assertEquals("Track One, Track Two, Track Three, Remote Track, Live Radio", titles(screen));
		close(controller);
	}
}
