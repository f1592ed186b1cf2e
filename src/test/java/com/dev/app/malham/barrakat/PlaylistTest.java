/*
 * Checks Playlist's navigation, shuffle, identity and lookup rules on small lists built by
 * playlist(). It also checks how PlaylistExpander reads M3U and PLS files served by an
 * AndroidHost. The navigation test walks one three-track list through the repeat modes in turn, so
 * each step starts from the index the step before it left.
 */
package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The playlist's rules the screens and the player rest on, and the remote lists it expands. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Builds a playlist whose items use each uri as their title as well, all of type ASSET, in the
	 * folder "folder".
	 */
	private static Playlist playlist(String id, String... uris) {
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (String uri : uris) {
			items.add(new AudioItem(uri, uri, "", AudioItem.Type.ASSET));
		}
		return new Playlist(id, "folder", items);
	}

	@Test
	public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
		Playlist p = playlist("a", "1", "2", "3");
		// A new list sits before its first track, so a manual next moves to index 0; previous
		// there fails while repeat is off.
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		assertFalse(p.previous());
		p.setCurrentIndex(2);
		// At the last index, a track end with repeat off returns false and leaves the index at 2.
		assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays on a track end, but a manual next at the end still fails; previous
		// then moves back to 1.
		assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
		assertTrue(p.previous());
		assertEquals(1, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: forward from 2 to 0, and back from 0 to 2.
		assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceThenStops() {
		Playlist p = playlist("a", "1", "2", "3", "4", "5", "6");
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		List<Integer> played = new ArrayList<Integer>();
		// Loops until next refuses, collecting each index reached.
		while (p.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			played.add(p.getCurrentIndex());
		}
		// The set and the count together show all six tracks play exactly once; the last one stays
		// current after next refuses.
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<Integer>(played));
		assertEquals(6, played.size());
		assertTrue(p.isCurrentIndex(played.get(5)));
	}

	@Test
	public void sameIdenticalAndLookups() {
		Playlist p = playlist("a", "1", "2");
		// isSameAs holds for the same id even with other items and fails for another id; a
		// reordered list is not identical, and the same id and items match.
		assertTrue(p.isSameAs(playlist("a", "9")));
		assertFalse(p.isIdenticalTo(playlist("a", "2", "1")));
		assertTrue(p.matches(playlist("a", "1", "2")));
		assertFalse(p.isSameAs(playlist("b", "1", "2")));
		// indexOf finds an item by uri and type whatever its title, so the FILE item with uri 2 is
		// not found.
		assertEquals(1, p.indexOf(new AudioItem("2", "other title", "", AudioItem.Type.ASSET)));
		assertEquals(-1, p.indexOf(new AudioItem("2", "2", "", AudioItem.Type.FILE)));
		assertEquals(1, p.indexOfUri("2"));
		assertEquals("2", p.getItemKey(1));
		// An index past the end has no key.
		assertEquals(null, p.getItemKey(2));
		assertFalse(p.isCurrentIndex(-1));
	}

	@Test
	public void m3uAndPlsEntriesBecomeTracksAndMinusOneIsALiveStream() throws Exception {
		try (AndroidHost host = new AndroidHost()) {
			host.serve("list.m3u", "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:123,Song A\nhttp://h/a.mp3\n#EXTINF:-1,Radio B\nhttp://h/b\n"
					+ "http://h/c.mp3\n").getBytes("UTF-8"));
			host.serve("list.pls", "audio/x-scpls", ("[playlist]\nFile1=http://h/d.mp3\nTitle1=Song D\nLength1=200\n"
					+ "File2=http://h/e\nTitle2=Radio E\nLength2=-1\nNumberOfEntries=2\nVersion=2\n").getBytes("UTF-8"));
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("a", "folder");
			// Relative entries such as list.m3u resolve against the host's base URL.
			expander.baseUrl = host.baseUrl;
			Playlist p = expander.expand(new String[] {"list.m3u", "x.mp3", "list.pls"}, new String[] {"", "X", ""},
					new String[] {"", "", ""}, new String[] {"playlist", "asset", "playlist"}).toPlaylist();
			// An EXTINF or Length of -1 makes a STREAM and any other duration a FILE. An M3U entry
			// with no EXTINF takes its uri as its title, and the asset entry keeps its given title
			// X.
			String[] expected = {"Song A FILE", "Radio B STREAM", "http://h/c.mp3 FILE", "X ASSET", "Song D FILE", "Radio E STREAM"};
			assertEquals(expected.length, p.getCount());
			for (int i = 0; i < expected.length; ++i) {
				assertEquals(expected[i], p.getItem(i).title + " " + p.getItem(i).type);
			}
		}
	}
}
