/*
 * Runnable that removes dialog 3 and shows dialog 2 for an item when no fetched track info is
 * used: the title and description come from the AudioItem, artist, album, year and shoutcast are
 * set to empty strings, and album art loading starts before showingTrackInfo is set.
 */
package com.dev.app.malham.barrakat;

final class ShowTrackDialogTask implements Runnable {
    final Audio492170 activity;
    AudioItem item;

    public ShowTrackDialogTask(Audio492170 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // Same field setup as TrackInfoDialogCallback without track info, but here updateActionBar
        // runs before the fields are set.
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
