/*
 * Fills the owner's track-info fields from one AudioItem, using its title and description and
 * blanking the artist, album, year and shoutcast fields, then removes dialog 3 and shows dialog 2.
 */
package com.dev.app.malham.barrakat;

final class ShowTrackInfoTask implements Runnable {

    final Audio492172 owner;
    final AudioItem item;

    ShowTrackInfoTask(final Audio492172 owner,
                      final AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.updateActionBar();
        // Clearing and the action-bar update come first, so these assignments are not undone by
        // them.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.loadTrackAlbumArt();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
