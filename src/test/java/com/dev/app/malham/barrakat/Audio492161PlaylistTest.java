/*
 * Tests how Audio492161's playlist manager gets its list, using a local HTTP handler for the
 * remote M3U that counts every request. Each start of the screen is judged by the broadcasts the
 * manager sends. These are cleared before the step under test and rewritten by heard() as "NAME
 * STATUS" strings. Closing the screen waits for its save, so the next start finds the file that
 * was written. The request count and the file's modification time show whether a start loaded the
 * saved file or fetched the list again.
 */
package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Refresh through Audio492161: its playlist manager expands the remote list, saves it, loads it
 * back while fresh, expands again when stale or on refresh, and reports a list it can't reach.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio492161PlaylistTest {
	/**
	 * heard() strips this prefix from each recorded action, so every broadcast collected here must
	 * start with it.
	 */
	private static final String BROADCAST = "com.dev.app.malham.barrakat.Audio492161.PlaylistManager.broadcast.";
	private static final String FILE = "Audio492161_playlist.json";

	private AndroidHost host;
	/**
	 * Kept as a field, so the count carries across every handler that serveList installs within
	 * one test.
	 */
	private final AtomicInteger listRequests = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost();
		host.listen("Audio492161.PlaylistManager.broadcast.PLAYLIST_LOADED", "Audio492161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
				"Audio492161.PlaylistManager.broadcast.PLAYLIST_EXPANDED", "Audio492161.PlaylistManager.broadcast.PLAYLIST_SAVED",
				"Audio492161.PlaylistManager.broadcast.ERROR");
		// A list must already be served before any test opens the screen, because the first start
		// fetches it.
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
			// For example, PLAYLIST_NOT_LOADED with status NOT_FOUND becomes "PLAYLIST_NOT_LOADED
			// NOT_FOUND", and a broadcast with no status is just its name.
			heard.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
		}
		return heard;
	}

	/** Serves Audio492161's remote list with the given status and first title, counting requests. */
	private void serveList(int code, String title) throws Exception {
		// Two entries are served: the remote track, with the given title and a length of 2, and
		// "Live Radio", with a length of -1.
		final byte[] body = ("#EXTM3U\n#EXTINF:2," + title + "\n" + host.baseUrl + "remote/track4.mp3\n#EXTINF:-1,Live Radio\n"
				+ host.baseUrl + "live/stream\n").getBytes("UTF-8");
		// The old handler is removed first, so a test can swap the served list partway through and
		// keep the same path.
		host.server.removeContext("/Audio492161/remote.m3u");
		host.server.createContext("/Audio492161/remote.m3u", exchange -> {
			listRequests.incrementAndGet();
			// A length of -1 sends headers with no body, which is why a non-200 reply writes
			// nothing.
			exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
			if (code == 200) exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	/** Opens the screen and waits until the manager has said what. */
	private Screen<Audio492161> open(String what) throws Exception {
		// Cleared first, so the wait only matches broadcasts from this start.
		host.heard.clear();
		Screen<Audio492161> opened = new Screen<Audio492161>(host, Audio492161.class);
		host.waitFor(what, () -> heard().contains(what));
		return opened;
	}

	/** Closes the screen, which saves its playlist on the way. */
	private void close(Screen<Audio492161> opened) throws Exception {
		host.heard.clear();
		opened.close();
		host.waitFor("the save on stop", () -> heard().contains("PLAYLIST_SAVED"));
	}

	private static MenuItem refreshItem(Audio492161 screen) {
		return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
	}

	@Test
	public void expandsAndSavesThenTheNextStartLoadsTheFreshFile() throws Exception {
		Screen<Audio492161> opened = open("PLAYLIST_SAVED");
		// On a first start there is no saved file, so loading reports NOT_FOUND before the list is
		// expanded and saved.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
		assertEquals("Track One, Track Two, Track Three, Remote Track, Live Radio", String.join(", ", opened.titles()));
		assertTrue(host.app.getFileStreamPath(FILE).exists());
		close(opened);

		opened = open("PLAYLIST_LOADED");
		assertEquals("PLAYLIST_LOADED", heard().get(0));
		assertEquals(PlaylistStatus.FRESH, Audio492161_PlaylistManager.getStatus(host.app));
		assertEquals("Track One, Track Two, Track Three, Remote Track, Live Radio", String.join(", ", opened.titles()));
		// Still one request: the second start loaded the fresh file and did not fetch the list.
		assertEquals(1, listRequests.get());
		close(opened);
	}

	@Test
	public void aFileOlderThanADayIsExpandedAgain() throws Exception {
		close(open("PLAYLIST_SAVED"));
		File file = host.app.getFileStreamPath(FILE);
		// The file's time is set back 2 * 86400000 = 172800000 ms, which is two days and more than
		// the one-day limit.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		serveList(200, "Newer Track");

		Screen<Audio492161> opened = open("PLAYLIST_SAVED");
		// The old file is reported STALE, and the list is fetched again, bringing the new title.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
		assertEquals("Track One, Track Two, Track Three, Newer Track, Live Radio", String.join(", ", opened.titles()));
		assertEquals(2, listRequests.get());
		close(opened);
	}

	@Test
	public void refreshShowsItsProgressUntilExpanded() throws Exception {
		Screen<Audio492161> opened = open("PLAYLIST_SAVED");
		Audio492161 screen = opened.activity;
		assertFalse(refreshItem(screen).isActionViewExpanded());
		serveList(200, "Newer Track");
		host.heard.clear();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The progress view is expanded right after the click, before the background refresh
		// answers.
		assertTrue(refreshItem(screen).isActionViewExpanded());
		host.waitFor("the refresh", () -> heard().contains("PLAYLIST_SAVED"));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
		// The progress view collapses once the refresh is done.
		assertFalse(refreshItem(screen).isActionViewExpanded());
		assertEquals("Track One, Track Two, Track Three, Newer Track, Live Radio", String.join(", ", opened.titles()));
		close(opened);
	}

	@Test
	public void anUnreachableListEndsInErrorExpandingWithTheProgressHidden() throws Exception {
		Screen<Audio492161> opened = open("PLAYLIST_SAVED");
		Audio492161 screen = opened.activity;
		// A 404 reply carries no body, so the null title never reaches the wire.
		serveList(404, null);
		host.heard.clear();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refreshItem(screen).isActionViewExpanded());
		// Waits for any broadcast, since a failed refresh sends a single ERROR.
		host.waitFor("the failed refresh", () -> !host.heard.isEmpty());
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), heard());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio492161_PlaylistManager.getStatus(screen));
		assertFalse(refreshItem(screen).isActionViewExpanded());
		// The titles are unchanged, so a failed refresh keeps the list already shown.
		assertEquals("Track One, Track Two, Track Three, Remote Track, Live Radio", String.join(", ", opened.titles()));
		close(opened);
	}
}
