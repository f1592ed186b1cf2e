package com.dev.app.malham.barrakat;

final class PlayerActivity$17 implements DialogCallback {
    final PlayerActivity activity;
    final AudioItem item;

    PlayerActivity$17(PlayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is replaced by dialog 2. A null trackInfo blanks artist, album and year, while
        // title and description always come from the item.
        this.activity.removeDialog(3);
        this.activity.stopBlink();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for an item's track info.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.startRefreshProgress();
        this.activity.showDialog(2);
    }
}
