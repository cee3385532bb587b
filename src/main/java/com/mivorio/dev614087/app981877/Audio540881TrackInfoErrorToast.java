/*
 * Failure path for an Audio540881 track-info attempt. It only removes dialog 3 and posts a
 * message, and stops neither the timeout nor the request.
 */
package com.mivorio.dev614087.app981877;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast that track info could not be fetched.
 */
final class Audio540881TrackInfoErrorToast implements Runnable
{

    final Audio540881 activity;

    Audio540881TrackInfoErrorToast(Audio540881 context)
    {
        activity = context;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
