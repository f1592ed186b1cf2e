package com.dev.app.malham.barrakat;

/**
 * Shows dialog 2 for an item with no track data. Artist, album, genre and title are blank.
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
        activity.initTrackInfoDialog();
        activity.prepareTrackInfoDialog();
        activity.infoTrackName = item.name;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";

        activity.infoTitle = "";
        activity.infoDescription = item.description;
        activity.setTrackInfoXml();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
