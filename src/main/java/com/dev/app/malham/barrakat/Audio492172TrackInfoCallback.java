/*
 * Receives a finished track-info lookup and fills the owner's dialog fields from it before closing
 * dialog 3 and opening dialog 2.
 */
package com.dev.app.malham.barrakat;

final class Audio492172TrackInfoCallback implements TrackInfoTaskCallback {

    final Audio492172 owner;
    final AudioItem item;

    Audio492172TrackInfoCallback(final Audio492172 owner,
                            final AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onPostExecute(final TrackInfo trackData) {

        owner.removeDialog(3);

        // The finished lookup is cleared first, so a later showDialog(3) starts a new one.
        owner.clearTrackInfo();

        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the item's own title and description and
        // empty artist, album and year.
        if (trackData != null) {
            owner.trackInfoArtist = trackData.artist;
            owner.trackInfoAlbum = trackData.album;
            owner.trackInfoYear = trackData.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.loadTrackAlbumArt();
        owner.showingTrackInfo = true;
        owner.updateActionBar();
        owner.showDialog(2);
    }
}
