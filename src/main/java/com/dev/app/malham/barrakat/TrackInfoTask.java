package com.dev.app.malham.barrakat;

import android.os.AsyncTask;

/**
 * A track-info lookup off the main thread. Its result goes to the callback unless the task was
 * cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {
	private final TrackInfoTaskCallback callback;

	protected TrackInfoTask(TrackInfoTaskCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		if (callback != null) {
			callback.onPostExecute(trackInfo);
		}
	}
}
