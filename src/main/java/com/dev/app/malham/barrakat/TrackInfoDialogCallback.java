package com.dev.app.malham.barrakat;

final class TrackInfoDialogCallback implements DialogCallback {
    final Audio492170 activity;
    AudioItem item;

    public TrackInfoDialogCallback(Audio492170 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio492170.access$5300(activity);
        activity.trackTitle = item.title;
        // A null trackInfo leaves artist, album and description as empty strings rather than null,
        // so the dialog shows blank fields.
        if(trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackDescription = trackInfo.description;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackDescription = "";
        }
        // The comment is always cleared, whatever trackInfo holds.
        activity.trackComment = "";
        activity.trackFileName = item.fileName;
        Audio492170.access$5100(activity);
        activity.trackInfoShown = true;
        Audio492170.access$5500(activity);
        activity.showDialog(2);
    }
}
