package com.dev.app.malham.barrakat;

/**
 * Shows dialog 2 for an item with no track data. Artist, album, year and shoutcast text are blank.
 */
final class Audio492173ShowTrackInfoTask implements Runnable {
    final Audio492173 activity;

    final AudioItem item;

    Audio492173ShowTrackInfoTask(Audio492173 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.updateActionBar();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.loadTrackAlbumArt();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
