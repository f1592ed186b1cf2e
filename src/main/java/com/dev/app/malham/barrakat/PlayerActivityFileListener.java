/*
 * Receives the result of a track-info lookup for one audio item: a loaded TrackInfo goes with that
 * item to the activity's showTrackInfo, and some errors store the failing url on the activity.
 */
package com.dev.app.malham.barrakat;

final class PlayerActivityFileListener implements ShoutcastInfoTask.FileResultListener {
    final PlayerActivity activity;
    final AudioItem item;

    PlayerActivityFileListener(PlayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the url in lastBadHtml. Every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                // Each such error overwrites the field, so only the latest failing url is kept.
                this.activity.lastBadHtml = url;
                break;
        }
    }
}
