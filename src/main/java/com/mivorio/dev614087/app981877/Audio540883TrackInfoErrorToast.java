/*
 * Failure handler that only removes dialog 3 and shows a message. Unlike
 * Audio540883TrackInfoFallback, it stops neither the timeout nor the request.
 */
package com.mivorio.dev614087.app981877;

import android.widget.Toast;

final class Audio540883TrackInfoErrorToast
  implements Runnable
{
  final Audio540883 outer;
  
  Audio540883TrackInfoErrorToast(Audio540883 activity)
  {
    this.outer = activity;
  }
  
  /**
   * Replaces dialog 3 with a long toast instead of the info dialog.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
