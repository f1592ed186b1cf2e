/*
 * Tests the "Track info" dialog of Audio492161. trackInfo opens the dialog from a row's context
 * menu and checks the progress dialog shown during the lookup, and text() reads a view only if it
 * is visible. The tests cover local tags, a live stream's status page fetched from a local HTTP
 * handler, and keeping that dialog across a recreate. They also check that a failed status page is
 * not asked for again, and that failed lookups end with a toast and no progress dialog.
 */
package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio492161TrackInfoTest {

	/**
	 * Picks "Track info" (group 6) for a row, checks progress dialog 3, and waits for dialog 2.
	 * Robolectric keeps the managed dialogs itself: its removeDialog forgets the dialog without
	 * dismissing it, and its showDialog prepares a dialog only when it creates it.
	 */
	private static Dialog trackInfo(Screen<Audio492161> opened, int row) throws Exception {
		opened.contextItem(row, 6);
		// The newest dialog right after the menu pick is the progress dialog that runs while the
		// info loads.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		Dialog dialog = opened.infoDialog();
		// Dialog 3 is already gone by the time the info dialog appears.
		assertNull(shadowOf(opened.activity).getDialogById(3));
		return dialog;
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Returns null for a hidden view, so assertNull checks that a section was hidden, not just
		// that it was empty.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void assetShowsItsTagsAndHidesEmptySections() throws Exception {
		try (AndroidHost host = new AndroidHost()) {
			// Gives the first asset artist, album and year tags, so those sections are filled in.
			host.tag("Audio492161/playlist_926550_532887_492161/track1.mp3", "Test Artist", "Test Album", "2020");
			Screen<Audio492161> opened = Screen.open(host, Audio492161.class);
			Dialog dialog = trackInfo(opened, 0);
			assertEquals("Track One", text(dialog, R.id.title_text));
			assertEquals("Test Artist", text(dialog, R.id.artist_text));
			assertEquals("Test Album", text(dialog, R.id.album_text));
			assertEquals("2020", text(dialog, R.id.year_text));
			assertNull(text(dialog, R.id.shoutcast_text));
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
			assertEquals("A tone in MP3", text(dialog, R.id.description_text));
			opened.close();
		}
	}

	@Test
	public void liveStreamShowsItsStatusPageAndKeepsItAcrossARecreate() throws Exception {
		try (AndroidHost host = new AndroidHost()) {
			Screen<Audio492161> opened = Screen.open(host, Audio492161.class);
			Dialog dialog = trackInfo(opened, 4);
			// The dialog joins its lines with the platform line separator, so the expected text is
			// built with it too.
			String le = System.getProperty("line.separator");
			String title = "Live Radio" + le + le + "Song Of The Hour";
			String status = "Status: online" + le + "Listeners: 3 (7 unique)" + le + "Peak listeners: 9" + le
					+ "Maximum listeners: 50" + le + "Bitrate: 128 kbps";
			assertEquals(title, text(dialog, R.id.title_text));
			assertEquals(status, text(dialog, R.id.shoutcast_text));
			assertNull(text(dialog, R.id.artist_text));

			// Robolectric saves no managed dialog, so the new screen is asked to show dialog 2 as
			// Android does when it restores one
			Audio492161 screen = opened.controller.recreate().get();
			// The flag survives the recreate, which tells the new screen the info dialog was open.
			assertTrue(screen.showingTrackInfo);
			screen.showDialog(2);
			dialog = ShadowDialog.getLatestDialog();
			assertEquals(title, text(dialog, R.id.title_text));
			assertEquals(status, text(dialog, R.id.shoutcast_text));
			opened.close();
		}
	}

	@Test
	public void unreadableStatusPageIsRememberedAndNotAskedAgain() throws Exception {
		try (AndroidHost host = new AndroidHost()) {
			AtomicInteger requests = new AtomicInteger();
			// Replaces the live stream's status page with a 404 that counts every request.
			host.server.removeContext("/live/7.html");
			host.server.createContext("/live/7.html", exchange -> {
				requests.incrementAndGet();
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			});
			Screen<Audio492161> opened = Screen.open(host, Audio492161.class);
			for (int i = 0; i < 2; ++i) {
				Dialog dialog = trackInfo(opened, 4);
				assertEquals("Live Radio", text(dialog, R.id.title_text));
				assertNull(text(dialog, R.id.shoutcast_text));
				// The dialog is cancelled and the looper pumped, so the next pass opens it fresh.
				dialog.cancel();
				host.pump();
			}
			// Only one request for both passes: the failed page was remembered and not fetched
			// again.
			assertEquals(1, requests.get());
			opened.close();
		}
	}

	@Test
	public void failedLookupClosesTheProgressDialogAndSaysSo() throws Exception {
		try (AndroidHost host = new AndroidHost()) {
			Screen<Audio492161> opened = Screen.open(host, Audio492161.class);
			Audio492161 screen = opened.activity;
			// no item asked for
			screen.showDialog(3);
			host.pump();
			// With no item to look up, the progress dialog is removed at once and a toast explains
			// why.
			assertNull(shadowOf(screen).getDialogById(3));
			assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			// an asset that can't be opened
			ShadowToast.reset();
			// Points row 1 at an asset that does not exist, so opening it fails.
			opened.item(1).uri = "missing.ogg";
			opened.contextItem(1, 6);
			// The progress dialog shows first, and the failure only closes it once the looper
			// runs.
			assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
			host.pump();
			assertNull(shadowOf(screen).getDialogById(3));
			assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			opened.close();
		}
	}
}
