package com.dev.app.malham.barrakat;

final class AudioItemFileListener implements ShoutcastInfoTask.FileResultListener {
    final AudioItem item;
    final Audio492170 activity;

    public AudioItemFileListener(Audio492170 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the url on the activity (lastBadHtml); other results are
        // ignored.
        switch(errorCode){
            case -3:
            case -1:
                activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        // Passes the file info to the activity together with the item it was looked up for.
        activity.showTrackInfo(item, trackInfo);
    }
}
