/*
 * Reports a failed track-info lookup on the activity: dismisses dialog 3 and shows a long toast
 * that the track info could not be read.
 */
package com.dev.app.malham.barrakat;

import android.widget.Toast;

final class PlayerActivityErrorTask implements Runnable {
    final PlayerActivity activity;

    PlayerActivityErrorTask(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
