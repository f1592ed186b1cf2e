package com.dev.app.malham.barrakat;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track and the shuffle and repeat modes that decide
 * which track follows. The id is the owning screen's class name, and folder is where its asset
 * tracks live.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL is a next/previous press; TRACK_ENDED is the player reaching a track's end. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum PlaylistSource { AUTOMATIC }

	private static int testCounter;

	public String id;
	public String name;
	public String folder;
	public String description;
	public String baseUrl;
	public String author;
	public String artworkUrl;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	private List<Integer> order;
	private int currentIndex = -1;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.folder = name;
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the track that follows the current one in play order (the shuffled order while
	 * shuffling). A track that ended is played again under ONE_TRACK; after the last track
	 * ALL_TRACKS wraps to the first, and otherwise the index stays and false is returned.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) return false;
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		return step(1);
	}

	public boolean previous() {
		if (items.isEmpty()) return false;
		return step(-1);
	}

	private boolean step(int direction) {
		List<Integer> playOrder = playOrder();
		int position = playOrder.indexOf(currentIndex);
		if (position == -1) {
			currentIndex = playOrder.get(0);
			return true;
		}
		position += direction;
		if (position < 0 || position >= playOrder.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) return false;
			position = direction > 0 ? 0 : playOrder.size() - 1;
		}
		currentIndex = playOrder.get(position);
		return true;
	}

	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE && order != null && order.size() == items.size()) {
			return order;
		}
		List<Integer> sequential = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); ++i) sequential.add(i);
		return sequential;
	}

	/** Draws a new play order in which every track stands once. */
	public void shuffle() {
		List<Integer> newOrder = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); ++i) newOrder.add(i);
		Collections.shuffle(newOrder);
		order = newOrder;
	}

	/** The same playlist: the same owner, whatever its tracks. A null playlist is not the same. */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same playlist with the same tracks in the same order. */
	public boolean isIdenticalTo(Playlist other) {
		if (!isSameAs(other) || other.getCount() != getCount()) return false;
		for (int i = 0; i < items.size(); ++i) {
			if (!items.get(i).isSameAs(other.items.get(i))) return false;
		}
		return true;
	}

	public boolean matches(Object other) {
		++testCounter;
		return other instanceof Playlist && isIdenticalTo((Playlist) other);
	}

	public static void resetTestCounter() {
		testCounter = 0;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); ++i) {
			if (items.get(i).isSameAs(item)) return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); ++i) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) return i;
		}
		return -1;
	}

	/** A playlist is expandable when one of its entries is a remote list. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		String[] types = context.getResources().getStringArray(typesArrayRes);
		String[] files = context.getResources().getStringArray(filesArrayRes);
		for (int i = 0; i < types.length && i < files.length; ++i) {
			if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.PLAYLIST) return true;
		}
		return false;
	}

	/**
	 * Builds a playlist from a screen's resource arrays. The screen builds a fixed playlist with
	 * loadTracks; the playlist manager expands remote lists on its worker thread with expand, which
	 * cancel stops between two entries.
	 */
	public static class PlaylistExpander {
		public String path;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String id;
		public String description;
		public String baseUrl;
		public String author;
		public String artworkUrl;

		private enum State { PENDING, ACTIVE, DONE, FAILED, CANCELLED }

		private volatile State state = State.PENDING;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		/** The base url of remote lists is a setting, the string playlist_base_url unless set. */
		public PlaylistExpander(Context context) {
			baseUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("playlist_base_url", context.getString(R.string.playlist_base_url));
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.path = name;
		}

		public PlaylistExpander loadTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources r = context.getResources();
			String[] files = r.getStringArray(filesRes);
			String[] titles = r.getStringArray(titlesRes);
			String[] descriptions = r.getStringArray(descriptionsRes);
			String[] types = r.getStringArray(typesRes);
			for (int i = 0; i < files.length; ++i) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromString(types[i])));
			}
			return this;
		}

		/** A remote list that can't be read, or a cancel, leaves nothing for toPlaylist. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = State.ACTIVE;
			try {
				for (int i = 0; i < files.length; ++i) {
					if (isCancelled()) return this;
					AudioItem.Type type = AudioItem.Type.fromString(types[i]);
					if (type == AudioItem.Type.PLAYLIST) {
						tracks.addAll(readRemoteList(new URL(new URL(baseUrl), files[i])));
					} else {
						tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				state = State.FAILED;
				return this;
			}
			if (!isCancelled()) state = State.DONE;
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(id, path, new ArrayList<AudioItem>(tracks));
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.baseUrl = baseUrl;
			playlist.author = author;
			playlist.artworkUrl = artworkUrl;
			return playlist;
		}

		/** The expanded playlist, or null when the expansion failed or was cancelled. */
		public Playlist toPlaylist() {
			return state == State.DONE ? build() : null;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isActive() {
			return state == State.ACTIVE;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		/**
		 * Reads an M3U or PLS list. An entry of length -1 (#EXTINF:-1 or LengthN=-1) is a live
		 * stream, any other a remote file; a title comes from #EXTINF or TitleN. A PLS's other keys
		 * (NumberOfEntries, Version) are no entries.
		 */
		private static List<AudioItem> readRemoteList(URL url) throws IOException {
			List<AudioItem> entries = new ArrayList<AudioItem>();
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String title = null;
				boolean live = false;
				List<String[]> pls = new ArrayList<String[]>();
				for (String line; (line = reader.readLine()) != null; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-1");
						title = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.matches("(?i)(File|Title|Length)\\d+=.*")) {
						pls.add(line.split("=", 2));
					} else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.matches("\\w+=.*")) {
						entries.add(new AudioItem(line, title != null ? title : line, "", live ? AudioItem.Type.STREAM : AudioItem.Type.FILE));
						title = null;
						live = false;
					}
				}
				for (String[] entry : pls) {
					if (entry[0].regionMatches(true, 0, "File", 0, 4)) {
						String n = entry[0].substring(4);
						String entryTitle = plsValue(pls, "Title" + n);
						entries.add(new AudioItem(entry[1].trim(), entryTitle != null ? entryTitle : entry[1].trim(), "",
								"-1".equals(plsValue(pls, "Length" + n)) ? AudioItem.Type.STREAM : AudioItem.Type.FILE));
					}
				}
			} finally {
				connection.disconnect();
			}
			return entries;
		}

		private static String plsValue(List<String[]> pls, String key) {
			for (String[] entry : pls) {
				if (entry[0].equalsIgnoreCase(key)) return entry[1].trim();
			}
			return null;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in a file of the app's private files. state is set from
	 * the main thread to cancel a read in progress.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, ACTIVE, STOPPED, DONE, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		public long lastModified;

		private final Playlist playlist;
		private JSONObject contents;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no such file. An empty file stops the load. */
		public void load(Context context, String fileName) throws IOException {
			state = LoaderState.ACTIVE;
			lastModified = context.getFileStreamPath(fileName).lastModified();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(fileName);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					if (isCancelled()) return;
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			if (bytes.size() == 0) {
				state = LoaderState.STOPPED;
				return;
			}
			try {
				contents = new JSONObject(bytes.toString("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
			state = LoaderState.DONE;
		}

		public Playlist createPlaylist(Context context) throws IOException {
			try {
				JSONArray tracks = contents.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); ++i) {
					JSONObject track = tracks.getJSONObject(i);
					items.add(new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"),
							AudioItem.Type.valueOf(track.getString("type"))));
				}
				Playlist loaded = new Playlist(contents.optString("id", null), contents.optString("name", null), items);
				loaded.folder = contents.optString("folder", null);
				loaded.setCurrentIndex(contents.optInt("currentIndex", -1));
				return loaded;
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		public void save(Context context, String fileName) throws IOException {
			state = LoaderState.ACTIVE;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name()));
				}
				JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("folder", playlist.folder).put("currentIndex", playlist.currentIndex).put("tracks", tracks);
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
			state = LoaderState.DONE;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isStopped() {
			return state == LoaderState.STOPPED;
		}

		public boolean isActive() {
			return state == LoaderState.ACTIVE;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}
	}
}
