/*
 * Runnable that removes dialog 3 from the given activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.dev.app.malham.barrakat;

import android.widget.Toast;

final class Audio492174ErrorTask implements Runnable
{
    final Audio492174 outer;

    Audio492174ErrorTask(final Audio492174 that) {
        this.outer = that;
    }

    @Override public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
