/*
 * Receives the outcome of a ShoutcastInfoTask lookup for one AudioItem: a loaded TrackInfo goes to
 * the activity's showTrackInfo together with that item, while an error at most records the url in
 * lastBadHtml.
 */
package com.dev.app.malham.barrakat;

import com.dev.app.malham.barrakat.ShoutcastInfoTask.FileResultListener;

final class Audio492174FileListener implements FileResultListener
{
    final Audio492174 outer;
    final AudioItem item;

    Audio492174FileListener(final Audio492174 that, final AudioItem item) {
        this.outer = that;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo trackInfo) {
        // The item fixed at construction, not anything inside trackInfo, decides which entry
        // showTrackInfo is given.
        this.outer.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only codes -3 and -1 record the url. Any other code leaves lastBadHtml with its
        // previous value.
        switch (errorCode) {
            case -3:
            case -1: {
                this.outer.lastBadHtml = url;
                return;
            }
        }
    }
}
