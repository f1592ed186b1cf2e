/*
 * Completion handler for a track info task on one AudioItem. It removes dialog 3 and clears the
 * activity's track info. It then fills the fields from the item and from the TrackInfo when there
 * is one, loads album art and marks the info as showing. Last it updates the action bar and opens
 * dialog 2.
 */
package com.dev.app.malham.barrakat;

final class Audio492174TrackInfoCallback implements TrackInfoTaskCallback
{
    final Audio492174 outer;
    final AudioItem item;

    Audio492174TrackInfoCallback(final Audio492174 that, final AudioItem item) {
        this.outer = that;
        this.item = item;
    }

    @Override public final void onPostExecute(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();

        this.outer.trackInfoTitle = this.item.title;

        // A null result is not treated as an error: the dialog still opens, with artist, album and
        // year set to empty strings instead of kept from a previous track.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }

        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        outer.loadTrackAlbumArt();
        outer.showingTrackInfo = true;
        // Called after every field and showingTrackInfo are set, unlike the fallback task, which
        // calls it before assigning them.
        outer.updateActionBar();

        this.outer.showDialog(2);
    }
}
