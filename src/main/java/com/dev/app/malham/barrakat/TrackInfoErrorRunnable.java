/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched;
 * Toast.makeText uses audio as its Context.
 */
package com.dev.app.malham.barrakat;

import android.widget.Toast;

final class TrackInfoErrorRunnable 
implements Runnable {
    final Audio492166 audio;

    TrackInfoErrorRunnable(Audio492166 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
