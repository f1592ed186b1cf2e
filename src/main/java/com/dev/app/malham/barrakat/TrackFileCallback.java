/*
 * Receives a ShoutcastInfoTask file result for one item and passes it to audio. A loaded TrackInfo
 * goes to showTrackInfo, and an error can record the failing url.
 */
package com.dev.app.malham.barrakat;

final class TrackFileCallback implements ShoutcastInfoTask.FileResultListener {
    final Audio492166 audio;
    final AudioItem item;
    
    TrackFileCallback(Audio492166 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }
    
    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the url. All others are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                // Each matching error overwrites the previous url, so lastBadHtml holds only the
                // most recent one.
                audio.lastBadHtml = url;
                break;
        }
    }
}
