/*
 * Resets the track-info fields on audio using only the item. Title and description come from the
 * item, and the other text fields become empty. It then reloads album art, marks track info as
 * showing, and swaps dialog 3 for dialog 2.
 */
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
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.updateActionBar();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.loadTrackAlbumArt();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
