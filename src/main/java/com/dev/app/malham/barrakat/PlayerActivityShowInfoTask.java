/*
 * Shows the info dialog for a track using only the item's own title and description, with no
 * lookup result.
 */
package com.dev.app.malham.barrakat;

final class PlayerActivityShowInfoTask implements Runnable {
    final PlayerActivity activity;
    final AudioItem item;

    PlayerActivityShowInfoTask(PlayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.updateActionBar();
        // Only title and description come from the item; artist, album, year and the stream field
        // are set to empty strings because nothing supplies them.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.loadTrackAlbumArt();
        // Set before showDialog(2), so the flag already holds while the dialog is created.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
