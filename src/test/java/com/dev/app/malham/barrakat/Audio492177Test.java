package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio492177 and its playlist manager through the screen: the nine jobs on its expanded list. */
@RunWith(RobolectricTestRunner.class)
public class Audio492177Test {
	private AndroidHost host;
	private ActivityController<Audio492177> controller;
	private Audio492177 screen;

	@Before
	public void open() throws Exception {
		// an asset's source is the app package at the asset's offset: name it by that offset
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(122000, 0));
		host = new AndroidHost();
		host.serveRemoteList("Audio492177");
		host.listen("Audio492177.PlaylistManager.broadcast.PLAYLIST_EXPANDED", "Audio492177.PlaylistManager.broadcast.PLAYLIST_SAVED");
		host.pump();
		controller = Robolectric.buildActivity(Audio492177.class).setup();
		screen = controller.get();
		RecyclerView list = screen.findViewById(R.id.recycler);
		host.waitFor("the expanded playlist saved", () -> host.heard("PLAYLIST_SAVED") != null && list.getAdapter().getItemCount() == 5
				&& host.service(AudioService.class).getPlaylist() != null);
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
		host.close();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.pump();
	}

	private View row(int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long press on a row: picks the entry of the group from the context menu it offers. */
	private void choose(int position, int group) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); ++i) {
			if (menu.getItem(i).getGroupId() == group) {
				assertTrue(screen.onContextItemSelected(menu.getItem(i)));
				host.pump();
				return;
			}
		}
		fail("no entry " + group + " in the row's menu");
	}

	@Test
	public void opensWithItsExpandedTracksAndPlaysPausesAndSteps() throws Exception {
		assertEquals(screen.getString(R.string.Audio492177_activity_title), screen.getTitle().toString());
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getItemCount(); ++i) {
			titles.add(((AudioItem) adapter.getItem(i)).title);
		}
		assertEquals(Arrays.asList("Track One", "Track Two", "Track Three", "Remote Track", "Live Radio"), titles);

		AudioService service = host.service(AudioService.class);
		row(1).performClick();
		host.pump();
		assertTrue(service.isPlaying());
		assertEquals("Track Two", text(R.id.track_title));
		assertEquals("2:02", text(R.id.time_total));
		click(R.id.pause);
		assertTrue(service.isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
		click(R.id.next);
		assertTrue(service.isPlaying());
		assertEquals("Track Three", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatReachTheServiceAndPreferencesAndARowIsShared() throws Exception {
		AudioService service = host.service(AudioService.class);
		SharedPreferences preferences = screen.getSharedPreferences("com.dev.app.malham.barrakat.AudioActivity", 0);
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));

		RoboMenuItem share = new RoboMenuItem(3);
		share.setGroupId(4);
		screen.onContextItemSelected(share);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Remote Track " + host.baseUrl + "remote/track4.mp3"), intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndAFailedLookupSaysSo() throws Exception {
		try (AssetFileDescriptor file = host.app.getAssets().openFd("Audio492177/playlist_926550_532887_492177/track1.mp3")) {
			DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		}
		choose(0, 6);
		host.waitFor("dialog 2", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals("Track One", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Test Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Test Album", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
		assertEquals("2020", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		dialog.cancel();

		// an asset that can't be opened, then a lookup with no track asked for
		((AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1)).uri = "missing.ogg";
		RoboMenuItem item = new RoboMenuItem(1);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
		host.pump();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		screen.showDialog(3);
		host.pump();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/** The icon the row of "Remote Track" shows, 0 when none. */
	private int icon() {
		ImageView icon = row(3).findViewById(R.id.status_icon);
		return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
	}

	@Test
	public void downloadsTheRemoteTrackAndDeletesIt() throws Exception {
		choose(3, 12);
		host.waitFor("the track downloaded", () -> icon() == R.drawable.ic_status_downloaded);
		File file = new File(AudioCacheService.getCacheMap("audio_cache.dat").getFilePath(host.baseUrl + "remote/track4.mp3"));
		assertTrue(file.exists());
		choose(3, 19);
		host.waitFor("the file deleted", () -> icon() == 0);
		assertFalse(file.exists());
	}

	@Test
	public void refreshShowsItsProgressUntilExpanded() throws Exception {
		android.view.MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		assertFalse(refresh.isActionViewExpanded());
		host.heard.clear();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.waitFor("the refresh", () -> host.heard("PLAYLIST_EXPANDED") != null);
		assertFalse(refresh.isActionViewExpanded());
	}
}
