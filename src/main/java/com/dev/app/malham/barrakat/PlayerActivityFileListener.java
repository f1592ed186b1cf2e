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
    public final void onError(String str, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Every other code is ignored.
        switch (code) {
            case -3:
            case -1:
                this.activity.lastBadHtml = str;
                break;
        }
    }
}
