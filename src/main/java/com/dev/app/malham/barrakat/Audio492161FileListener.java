package com.dev.app.malham.barrakat;

/**
 * Relays the results of a ShoutcastInfoTask status page load for one AudioItem back to the Audio492161
 * activity.
 */
final class Audio492161FileListener implements ShoutcastInfoTask.FileResultListener {
	final Audio492161 outer;
	final AudioItem item;

	Audio492161FileListener(Audio492161 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
        // Only codes -3 and -1 record the url; any other code leaves lastBadHtml unchanged.
        switch (errorCode) {
            case -3:
            case -1: outer.lastBadHtml = url; break;
        }
	}
}
