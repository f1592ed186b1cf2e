package com.dev.app.malham.barrakat;

/**
 * Passes ShoutcastInfoTask results for one item to the Audio492172 that asked for them.
 */
final class TrackInfoLoadCallback implements ShoutcastInfoTask.FileResultListener {

    final Audio492172 owner;
    final AudioItem item;

    TrackInfoLoadCallback(final Audio492172 owner,
                          final AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo trackInfo) {

        // The item is sent along, so the owner knows which track the info belongs to.
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String url, final int errorCode) {

        // Only the error codes -3 and -1 keep the url
        if (errorCode ==  -3 || errorCode == -1)
            owner.lastBadHtml = url;
    }

}
