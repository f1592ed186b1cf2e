package com.dev.app.malham.barrakat;

/**
 * Fills the track info fields for one item and shows dialog 2.
 */
final class Audio492173DialogCallback implements TrackInfoTaskCallback {
    final Audio492173 activity;

    final AudioItem item;

    Audio492173DialogCallback(Audio492173 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onPostExecute(TrackInfo trackData) {
        // Dialog 3 is removed before dialog 2 is built and shown.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;

        // Without track data, artist, album and year are shown blank instead of keeping the
        // previous item's values.
        if (trackData != null) {
            activity.trackInfoArtist = trackData.artist;
            activity.trackInfoAlbum = trackData.album;
            activity.trackInfoYear = trackData.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The fields must be set before loadTrackAlbumArt, which runs before showDialog.
        activity.loadTrackAlbumArt();
        activity.showingTrackInfo = true;
        activity.updateActionBar();
        activity.showDialog(2);
    }
}
