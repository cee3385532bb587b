package com.mivorio.dev614087.app981877;

import android.widget.Toast;

final class Audio540885$19
  implements Runnable
{
  final Audio540885 activity;

  Audio540885$19(Audio540885 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
