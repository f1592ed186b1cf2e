package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Audio492166, an expandable screen written as a copy of Audio492161, with its own helpers joined. */
@RunWith(RobolectricTestRunner.class)
public class Audio492166Test {
	private static final String FOLDER = "Audio492166/playlist_926550_532887_492166/";
	private AndroidHost host;
	private ActivityController<Audio492166> controller;
	private Audio492166 screen;
	private RecyclerView list;

	@Before
	public void open() throws Exception {
		// an asset's source is the app package at the asset's offset: name it by that offset
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		host = new AndroidHost();
		host.serveRemoteList("Audio492166");
		host.listen("Audio492166.PlaylistManager.broadcast.PLAYLIST_SAVED");
		host.pump();
		controller = Robolectric.buildActivity(Audio492166.class).setup();
		screen = controller.get();
		list = screen.findViewById(R.id.recycler);
		host.waitFor("the expanded playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5
				&& host.service(AudioService.class).getPlaylist() != null && list.getChildCount() > 0);
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
		host.close();
	}

	private DataSource asset(String name) throws Exception {
		try (AssetFileDescriptor fd = host.app.getAssets().openFd(FOLDER + name)) {
			return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
	}

	private String text(Dialog dialog, int id) {
		return ((TextView) (dialog == null ? screen.findViewById(id) : dialog.findViewById(id))).getText().toString();
	}

	@Test
	public void opensWithItsExpandedTracksAndATappedRowPlays() throws Exception {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getItemCount(); ++i) {
			titles.add(((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i)).title);
		}
		assertEquals("[Track One, Track Two, Track Three, Remote Track, Live Radio]", titles.toString());
		assertEquals(screen.getString(R.string.Audio492166_activity_title), screen.getTitle().toString());
		ShadowMediaPlayer.addMediaInfo(asset("track2.ogg"), new ShadowMediaPlayer.MediaInfo(122000, 0));
		ShadowMediaPlayer.addMediaInfo(asset("track3.wav"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		list.getChildAt(1).performClick();
		host.pump();
		AudioService service = host.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("Track Two", text(null, R.id.track_title));
		assertEquals("2:02", text(null, R.id.time_total));
		screen.findViewById(R.id.pause).performClick();
		host.pump();
		assertTrue(service.isPaused());
		screen.findViewById(R.id.next).performClick();
		host.pump();
		assertEquals("Track Three", text(null, R.id.track_title));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsAndAFailedLookupSaysSo() throws Exception {
		DataSource source = asset("track1.mp3");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		host.waitFor("dialog 2", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Track One", text(dialog, R.id.title_text));
		assertEquals("Test Artist", text(dialog, R.id.artist_text));
		assertEquals("Test Album", text(dialog, R.id.album_text));
		assertEquals("2020", text(dialog, R.id.year_text));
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
		host.waitFor("the first save", () -> host.heard("PLAYLIST_SAVED") != null);
		host.heard.clear();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
		host.waitFor("the refresh", () -> host.heard("PLAYLIST_SAVED") != null);
		assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(5, list.getAdapter().getItemCount());
	}
}
