/*
 * Ends a failed track info lookup by closing dialog 3 and showing a long toast; it touches a
 * dialog and a toast, so it must run on the UI thread.
 */
package com.mivorio.dev614087.app981877;

import android.widget.Toast;

final class Audio545721TrackInfoErrorToast implements Runnable {

    final Audio545721 audio;
    
    Audio545721TrackInfoErrorToast(Audio545721 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
