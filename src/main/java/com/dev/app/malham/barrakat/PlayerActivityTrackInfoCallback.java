/*
 * Receives a track-info lookup's result and fills the activity's info fields from it and from the
 * item. It then dismisses dialog 3, refreshes the action bar and shows dialog 2.
 */
package com.dev.app.malham.barrakat;

final class PlayerActivityTrackInfoCallback implements TrackInfoTaskCallback {
    final PlayerActivity activity;
    final AudioItem item;

    PlayerActivityTrackInfoCallback(PlayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onPostExecute(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result, which the lookup tasks give when reading fails, leaves artist, album and
        // year as empty strings, and the dialog still opens with title and description.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.loadTrackAlbumArt();
        this.activity.showingTrackInfo = true;
        // The action bar is refreshed only after showingTrackInfo is set, so the flag is already
        // true when the bar updates.
        this.activity.updateActionBar();
        this.activity.showDialog(2);
    }
}
