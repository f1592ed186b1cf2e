/*
 * Runnable that removes dialog 3 on the activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.dev.app.malham.barrakat;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio492170 activity;

    TrackInfoErrorTask(Audio492170 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
