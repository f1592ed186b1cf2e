package com.dev.app.malham.barrakat;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.function.Consumer;

/**
 * A track-info lookup off the main thread. Its result goes to the callback unless the task was
 * cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {
	private final TrackInfoTaskCallback callback;

	protected TrackInfoTask(TrackInfoTaskCallback callback) {
		this.callback = callback;
	}

	/** The artist, album and year tags of the source that dataSource sets; null when it can't be read. */
	protected static TrackInfo readTags(Consumer<MediaMetadataRetriever> dataSource) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			dataSource.accept(retriever);
			TrackInfo info = new TrackInfo();
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		if (callback != null) {
			callback.onPostExecute(trackInfo);
		}
	}
}
