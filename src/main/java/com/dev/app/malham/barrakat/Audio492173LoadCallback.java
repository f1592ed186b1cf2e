/*
 * Passes ShoutcastInfoTask results to the activity. A loaded TrackInfo is shown for the item
 * captured at construction, and an error only records the failing url, for the two codes matched.
 */
package com.dev.app.malham.barrakat;

final class Audio492173LoadCallback implements ShoutcastInfoTask.FileResultListener {
    final Audio492173 activity;

    final AudioItem item;

    Audio492173LoadCallback(Audio492173 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 store the url in lastBadHtml. All other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
