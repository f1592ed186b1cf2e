package com.dev.app.malham.barrakat;

/**
 * What a track-info lookup found: a live stream's status page figures and song title, or a
 * file's artist, album and year tags.
 */
public class TrackInfo {
	private static final TrackInfo EMPTY = new TrackInfo();

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	public String songTitle;
	public String artist;
	public String album;
	public String year;

	/** The one shared instance that stands for "nothing found"; callers compare by reference. */
	public static TrackInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle != null ? songTitle : "";
	}
}
