package com.dev.app.malham.barrakat;

import java.util.HashMap;

/** Reads the artist, album and year tags of a remote file from its url. */
public class StreamInfoLoader extends TrackInfoTask<String> {

	public StreamInfoLoader(TrackInfoTaskCallback callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		return readTags(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
	}
}
