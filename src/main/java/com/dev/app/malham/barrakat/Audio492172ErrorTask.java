/*
 * Runs on the owner's handler after a track-info lookup fails: it closes dialog 3, then shows a
 * long toast.
 */
package com.dev.app.malham.barrakat;

import android.widget.Toast;

final class Audio492172ErrorTask implements Runnable {

    final Audio492172 owner;

    Audio492172ErrorTask(final Audio492172 owner) {

        this.owner = owner;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
