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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio492170 and its playlist manager through the screen: the nine jobs on its expanded list. */
@RunWith(RobolectricTestRunner.class)
public class Audio492170Test {
	private AndroidHost host;
	private ActivityController<Audio492170> controller;
	private Audio492170 screen;

	@Before
	public void open() throws Exception {
		// an asset's source is the app package at the asset's offset: name it by that offset
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(122000, 0));
		host = new AndroidHost();
		host.serveRemoteList("Audio492170");
		host.listen("Audio492170.PlaylistManager.broadcast.PLAYLIST_EXPANDED", "Audio492170.PlaylistManager.broadcast.PLAYLIST_SAVED");
		host.pump();
		controller = Robolectric.buildActivity(Audio492170.class).setup();
		screen = controller.get();
		RecyclerView list = screen.findViewById(R.id.recycler);
		host.waitFor("the expanded playlist saved", () -> host.heard("PLAYLIST_SAVED") != null && list.getAdapter() != null
				&& list.getAdapter().getItemCount() == 5 && host.service(AudioService.class).getPlaylist() != null);
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
		host.close();
	}

	private static String text(TextView view) {
		return view.getText().toString();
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

	/** Closes dialog 2; Robolectric prepares a managed dialog only when it creates it, so it is dropped too. */
	private void close(Dialog dialog) {
		dialog.cancel();
		screen.removeDialog(2);
	}

	private Dialog trackInfo() throws Exception {
		host.waitFor("dialog 2", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(screen).getDialogById(3));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void opensWithItsExpandedTracksAndPlaysPausesAndSteps() throws Exception {
		assertEquals(screen.getString(R.string.Audio492170_activity_title), screen.getTitle().toString());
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
		assertEquals("Track Two", text(screen.findViewById(R.id.track_title)));
		assertEquals("2:02", text(screen.findViewById(R.id.time_total)));
		click(R.id.pause);
		assertTrue(service.isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
		click(R.id.next);
		assertTrue(service.isPlaying());
		assertEquals("Track Three", text(screen.findViewById(R.id.track_title)));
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
		assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));

		choose(3, 4);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Remote Track " + host.baseUrl + "remote/track4.mp3"), intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTagsOrTheStatusPageAndAFailedLookupSaysSo() throws Exception {
		try (AssetFileDescriptor file = host.app.getAssets().openFd("Audio492170/playlist_926550_532887_492170/track1.mp3")) {
			DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		}
		choose(0, 6);
		Dialog dialog = trackInfo();
		assertEquals("Track One", text(dialog.findViewById(R.id.title_text)));
		assertEquals("Test Artist", text(dialog.findViewById(R.id.artist_text)));
		assertEquals("Test Album", text(dialog.findViewById(R.id.album_text)));
		assertEquals("2020", text(dialog.findViewById(R.id.year_text)));
		assertEquals("A tone in MP3", text(dialog.findViewById(R.id.description_text)));
		close(dialog);

		// a live stream: its status page's song follows the title
		choose(4, 6);
		dialog = trackInfo();
		assertTrue(text(dialog.findViewById(R.id.title_text)).endsWith("Song Of The Hour"));
		close(dialog);

		// an asset that can't be opened shows its own title only
		((AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1)).uri = "missing.ogg";
		choose(1, 6);
		dialog = trackInfo();
		assertEquals("Track Two", text(dialog.findViewById(R.id.title_text)));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		close(dialog);

		// a lookup with no track asked for
		screen.showDialog(3);
		assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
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
