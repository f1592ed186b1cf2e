package com.dev.app.malham.barrakat;

/**
 * Fills the track info fields for one item and shows dialog 2.
 */
final class Audio492173DialogCallback implements DialogCallback {
    final Audio492173 activity;

    final AudioItem item;

    Audio492173DialogCallback(Audio492173 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        // Dialog 3 is removed before dialog 2 is built and shown.
        activity.removeDialog(3);
        activity.initTrackInfoDialog();
        activity.infoTrackName = item.name;

        // Without track data, artist, album and genre are shown blank instead of keeping the
        // previous item's values.
        if (trackData != null) {
            activity.infoArtist = trackData.artist;
            activity.infoAlbum = trackData.album;
            activity.infoGenre = trackData.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }

        activity.infoTitle = "";
        activity.infoDescription = item.description;
        // The fields must be set before setTrackInfoXml, which runs before showDialog.
        activity.setTrackInfoXml();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
