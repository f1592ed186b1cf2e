package com.dev.app.malham.barrakat;

/**
 * Relays the results of an HtmlLoadTask file load for one AudioItem back to the Audio492161
 * activity.
 */
final class Audio492161FileListener implements HtmlLoadTask.FileResultListener {
	final Audio492161 outer;
	final AudioItem item;

	Audio492161FileListener(Audio492161 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo2) {
		outer.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(final String fileName, final int errorCode) {
        // Only codes -3 and -1 record the file name; any other code leaves lastBadHtml unchanged.
        switch (errorCode) {
            case -3:
            case -1: outer.lastBadHtml = fileName; break;
        }
	}
}
