/*
 * Reads an asset track's tags: readTags gets a step that points its retriever at the asset's byte
 * range, and the descriptor is closed afterwards, even on failure.
 */
package com.dev.app.malham.barrakat;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the artist, album and year tags of an asset track. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetTrackInfoTask(TrackInfoTaskCallback callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		try {
			// Offset and length are passed because an asset descriptor can cover only part of a
			// larger file.
			return readTags(retriever -> retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength()));
		} finally {
			try {
				files[0].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
