/*
 * Closes dialog 3 on the held activity and shows the unable_to_get_track_info message as a long
 * toast.
 */
package com.dev.app.malham.barrakat;

import android.widget.Toast;

final class Audio492177ErrorTask implements Runnable {
   final Audio492177 activity;

   Audio492177ErrorTask(Audio492177 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Dialog 3 is closed before the message appears.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
