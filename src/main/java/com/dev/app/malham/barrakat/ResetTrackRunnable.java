package com.dev.app.malham.barrakat;

final class ResetTrackRunnable
implements Runnable {
    final Audio492166 audio;
    final AudioItem item;

    ResetTrackRunnable(Audio492166 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Unlike TrackInfoCallback, the dialog is refreshed before the fields are reset and before
        // showingTrackInfo is set.
        audio.removeDialog(3);
        Audio492166.resetTrackInfo(audio);
        Audio492166.refreshTrackInfoDialog(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio492166.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
