package com.dev.app.malham.barrakat;

/** Receives a track-info lookup's result on the main thread; null when nothing could be read. */
public interface TrackInfoTaskCallback {
	void onPostExecute(TrackInfo trackInfo);
}
