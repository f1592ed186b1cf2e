/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained. No detail about
 * the failure is passed in or shown.
 */
package com.dev.app.malham.barrakat;

import android.widget.Toast;

final class Audio492173TrackInfoErrorTask implements Runnable {
    final Audio492173 activity;

    Audio492173TrackInfoErrorTask(Audio492173 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
