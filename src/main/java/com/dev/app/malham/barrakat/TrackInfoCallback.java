/*
 * Fills the track-info fields on audio when a track-info task finishes. Artist, album and year
 * come from trackData, and the title and description come from the item. It then reloads album art
 * and swaps dialog 3 for dialog 2.
 */
package com.dev.app.malham.barrakat;

final class TrackInfoCallback
implements TrackInfoTaskCallback {
    final Audio492166 audio;
    final AudioItem item;

    TrackInfoCallback(Audio492166 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onPostExecute(TrackInfo trackData) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result leaves empty strings rather than nulls, so code reading these fields never
        // sees null from this path.
        if (trackData != null) {
            audio.trackInfoArtist = trackData.artist;
            audio.trackInfoAlbum = trackData.album;
            audio.trackInfoYear = trackData.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.loadTrackAlbumArt();
        audio.showingTrackInfo = true;
        // The action bar is refreshed only after the fields are filled, unlike ResetTrackRunnable,
        // which refreshes it before.
        audio.updateActionBar();
        audio.showDialog(2);
    }
}
