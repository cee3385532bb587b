package com.mivorio.dev614087.app981877;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; the duration argument 1 equals Toast.LENGTH_LONG.
 */
final class Audio540186$19 implements Runnable
{

    final Audio540186 activity;

    Audio540186$19(Audio540186 context)
    {
        activity = context;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
