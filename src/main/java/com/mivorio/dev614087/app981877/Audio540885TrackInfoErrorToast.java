/*
 * Ends a failed track-info attempt by removing dialog 3 and posting a long toast. The fields,
 * timeout and request are left as they were.
 */
package com.mivorio.dev614087.app981877;

import android.widget.Toast;

final class Audio540885TrackInfoErrorToast
  implements Runnable
{
  final Audio540885 activity;

  Audio540885TrackInfoErrorToast(Audio540885 activity)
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
