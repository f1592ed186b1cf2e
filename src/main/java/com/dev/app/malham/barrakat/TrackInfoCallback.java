package com.dev.app.malham.barrakat;

final class TrackInfoCallback
implements DialogCallback {
    final Audio492166 audio;
    final AudioItem item;

    TrackInfoCallback(Audio492166 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * A null trackData leaves artist, album and year blank. The Shoutcast field is cleared either
     * way. showingTrackInfo is set before the dialog refresh.
     */
    @Override
    public final void onDialogResult(TrackData trackData) {
        audio.removeDialog(3);
        Audio492166.resetTrackInfo(audio);
        audio.trackTitle = item.title;
        if (trackData != null) {
            audio.trackArtist = trackData.artist;
            audio.trackAlbum = trackData.album;
            audio.trackYear = trackData.year;
        }
        else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio492166.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio492166.refreshTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
