package com.dev.app.malham.barrakat;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the artist, album and year tags of an asset track. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetTrackInfoTask(TrackInfoTaskCallback callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return StreamInfoLoader.readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
				files[0].close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
