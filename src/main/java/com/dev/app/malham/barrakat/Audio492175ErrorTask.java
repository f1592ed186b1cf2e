/*
 * Closes dialog 3 on the held activity, then shows the unable_to_get_track_info message as a long
 * toast instead of opening any info dialog.
 */
package com.dev.app.malham.barrakat;

import android.widget.Toast;

final class Audio492175ErrorTask
  implements Runnable
{
  final Audio492175 activity;
  
  Audio492175ErrorTask(Audio492175 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
