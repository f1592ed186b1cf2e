package com.dev.app.malham.barrakat;

final class TrackInfoDialogCallback implements TrackInfoTaskCallback {
    final Audio492170 activity;
    AudioItem item;

    public TrackInfoDialogCallback(Audio492170 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onPostExecute(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null,
        // so the dialog shows blank fields.
        if(trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast text is always cleared, whatever trackInfo holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.loadTrackAlbumArt();
        activity.showingTrackInfo = true;
        activity.updateActionBar();
        activity.showDialog(2);
    }
}
