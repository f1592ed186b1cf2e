package com.dev.app.malham.barrakat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist folder, or the web
 * url of a remote file or live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * The track types of the Audio..._track_types arrays. PLAYLIST is a remote M3U or PLS list that
	 * the playlist manager expands into tracks.
	 */
	public enum Type {
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		public static Type fromString(String name) {
			return valueOf(name.trim().toUpperCase(java.util.Locale.US));
		}
	}

	public String title;
	public String uri;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public boolean isDownloadable() {
		return type == Type.FILE && isWebUrl();
	}

	public boolean isWebUrl() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && type == other.type && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	/** An item that matches no track. */
	public static AudioItem empty() {
		return new AudioItem(null, "", "", Type.ASSET);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
