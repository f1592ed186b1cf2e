package com.dev.app.malham.barrakat;

final class TrackFileCallback implements HtmlFetchTask.LoadCallback {
    final Audio492166 audio;
    final AudioItem item;
    
    TrackFileCallback(Audio492166 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audio492166.showTrackInfo(audio, item, trackInfo);
    }
    
    @Override
    public final void onLoadError(String error, int trackFileStatus) {
        // Only statuses -3 and -1 keep the error text. All others are ignored.
        switch (trackFileStatus) {
            case -3:
            case -1:
                audio.lastBadHtml = error;
                break;
        }
    }
}
