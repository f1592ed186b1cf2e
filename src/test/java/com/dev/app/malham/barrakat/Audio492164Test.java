package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio492164 is Audio492161's code with its own number: it opens with its own tracks, plays them and looks up their tags. */
@RunWith(RobolectricTestRunner.class)
public class Audio492164Test {
	private static final String FOLDER = "Audio492164/playlist_926550_532887_492164/";

	/** Opens the screen once its fixed playlist is in the list and the player. */
	private static ActivityController<Audio492164> open(AndroidHost host) throws Exception {
		host.pump();
		ActivityController<Audio492164> controller = Robolectric.buildActivity(Audio492164.class).setup();
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		host.waitFor("the playlist", () -> list.getChildCount() == 3 && host.service(AudioService.class).getPlaylist() != null);
		return controller;
	}

	/** The source an asset of the screen's folder is read from (named by its offset in the package). */
	private static DataSource asset(AndroidHost host, String name) throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor fd = host.app.getAssets().openFd(FOLDER + name)) {
			return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
	}

	@Test
	public void opensWithItsTracksAndATappedRowPlays() throws Exception {
		try (AndroidHost host = new AndroidHost()) {
			ShadowMediaPlayer.addMediaInfo(asset(host, "track2.ogg"), new MediaInfo(122000, 0));
			ActivityController<Audio492164> controller = open(host);
			Audio492164 screen = controller.get();
			assertEquals(screen.getString(R.string.Audio492164_activity_title), screen.getTitle().toString());
			PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
			assertEquals("Track Three", ((AudioItem) adapter.getItem(2)).title);
			((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
			host.pump();
			assertTrue(host.service(AudioService.class).isPlaying());
			assertEquals("Track Two", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
			assertEquals("2:02", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndAFailedLookupSaysSo() throws Exception {
		try (AndroidHost host = new AndroidHost()) {
			DataSource source = asset(host, "track1.mp3");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
			ActivityController<Audio492164> controller = open(host);
			Audio492164 screen = controller.get();
			RoboMenuItem item = new RoboMenuItem(0);
			item.setGroupId(6);
			screen.onContextItemSelected(item);
			host.waitFor("dialog 2", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertNull(shadowOf(screen).getDialogById(3));
			assertEquals("Track One", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
			assertEquals("Test Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
			assertEquals("Test Album", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
			assertEquals("2020", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
			dialog.cancel();
			// a lookup with no track asked for closes progress dialog 3 and says so
			screen.showDialog(3);
			host.pump();
			assertNull(shadowOf(screen).getDialogById(3));
			assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			controller.pause().stop().destroy();
		}
	}
}
