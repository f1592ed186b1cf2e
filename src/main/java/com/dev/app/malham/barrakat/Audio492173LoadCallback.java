package com.dev.app.malham.barrakat;

/**
 * Forwards track info loaded for one item back to its activity.
 */
final class Audio492173LoadCallback implements TrackInfoLoader.LoadCallback {
    final Audio492173 activity;

    final AudioItem item;

    Audio492173LoadCallback(Audio492173 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        activity.handleTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 store the message in trackInfoError. All other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                activity.trackInfoError = errorMessage;
                break;
            default:
                break;
        }
    }
}
