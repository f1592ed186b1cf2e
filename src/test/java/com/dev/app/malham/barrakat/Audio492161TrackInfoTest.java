package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio492161TrackInfoTest {

	private static ActivityController<Audio492161> open(AndroidHost host) throws Exception {
		host.pump();
		ActivityController<Audio492161> controller = Robolectric.buildActivity(Audio492161.class).setup();
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		host.waitFor("the expanded playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
		return controller;
	}

	/**
	 * Picks "Track info" (group 6) for a row, checks progress dialog 3, and waits for dialog 2.
	 * Robolectric keeps the managed dialogs itself: its removeDialog forgets the dialog without
	 * dismissing it, and its showDialog prepares a dialog only when it creates it.
	 */
	private static Dialog trackInfo(AndroidHost host, Audio492161 screen, int row) throws Exception {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		Dialog dialog = infoDialog(host);
		assertNull(shadowOf(screen).getDialogById(3));
		return dialog;
	}

	private static Dialog infoDialog(AndroidHost host) throws Exception {
		host.waitFor("dialog 2", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void assetShowsItsTagsAndHidesEmptySections() throws Exception {
		// the task reads the asset through its file descriptor, offset and length
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AndroidHost host = new AndroidHost();
				AssetFileDescriptor file = host.app.getAssets().openFd("Audio492161/playlist_926550_532887_492161/track1.mp3")) {
			DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
			ActivityController<Audio492161> controller = open(host);
			Dialog dialog = trackInfo(host, controller.get(), 0);
			assertEquals("Track One", text(dialog, R.id.title_text));
			assertEquals("Test Artist", text(dialog, R.id.artist_text));
			assertEquals("Test Album", text(dialog, R.id.album_text));
			assertEquals("2020", text(dialog, R.id.year_text));
			assertNull(text(dialog, R.id.shoutcast_text));
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
			assertEquals("A tone in MP3", text(dialog, R.id.description_text));
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void liveStreamShowsItsStatusPageAndKeepsItAcrossARecreate() throws Exception {
		try (AndroidHost host = new AndroidHost()) {
			ActivityController<Audio492161> controller = open(host);
			Dialog dialog = trackInfo(host, controller.get(), 4);
			String le = System.getProperty("line.separator");
			String title = "Live Radio" + le + le + "Song Of The Hour";
			String status = "Status: online" + le + "Listeners: 3 (7 unique)" + le + "Peak listeners: 9" + le
					+ "Maximum listeners: 50" + le + "Bitrate: 128 kbps";
			assertEquals(title, text(dialog, R.id.title_text));
			assertEquals(status, text(dialog, R.id.shoutcast_text));
			assertNull(text(dialog, R.id.artist_text));

			// Robolectric saves no managed dialog, so the new screen is asked to show dialog 2 as
			// Android does when it restores one
			Audio492161 screen = controller.recreate().get();
			assertTrue(screen.showingTrackInfo);
			screen.showDialog(2);
			dialog = ShadowDialog.getLatestDialog();
			assertEquals(title, text(dialog, R.id.title_text));
			assertEquals(status, text(dialog, R.id.shoutcast_text));
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void unreadableStatusPageIsRememberedAndNotAskedAgain() throws Exception {
		try (AndroidHost host = new AndroidHost()) {
			AtomicInteger requests = new AtomicInteger();
			host.server.removeContext("/live/7.html");
			host.server.createContext("/live/7.html", exchange -> {
				requests.incrementAndGet();
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			});
			ActivityController<Audio492161> controller = open(host);
			for (int i = 0; i < 2; ++i) {
				Dialog dialog = trackInfo(host, controller.get(), 4);
				assertEquals("Live Radio", text(dialog, R.id.title_text));
				assertNull(text(dialog, R.id.shoutcast_text));
				dialog.cancel();
				host.pump();
			}
			assertEquals(1, requests.get());
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void failedLookupClosesTheProgressDialogAndSaysSo() throws Exception {
		try (AndroidHost host = new AndroidHost()) {
			ActivityController<Audio492161> controller = open(host);
			Audio492161 screen = controller.get();
			// no item asked for
			screen.showDialog(3);
			host.pump();
			assertNull(shadowOf(screen).getDialogById(3));
			assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			// an asset that can't be opened
			ShadowToast.reset();
			AudioItem item = (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1);
			item.uri = "missing.ogg";
			RoboMenuItem menuItem = new RoboMenuItem(1);
			menuItem.setGroupId(6);
			screen.onContextItemSelected(menuItem);
			assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
			host.pump();
			assertNull(shadowOf(screen).getDialogById(3));
			assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			controller.pause().stop().destroy();
		}
	}
}
