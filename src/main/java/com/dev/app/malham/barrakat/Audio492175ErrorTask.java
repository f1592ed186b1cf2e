package com.dev.app.malham.barrakat;

import android.widget.Toast;

final class Audio492175ErrorTask
  implements Runnable
{
  final Audio492175 this$0;
  
  Audio492175ErrorTask(Audio492175 activity)
  {
    this.this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
