package com.mivorio.dev614087.app981877;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio540884 owner;

    TrackInfoErrorRunnable(Audio540884 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // This only dismisses dialog 3 and shows a toast. Dialog 2 is not shown and showingTrackInfo
        // is left unchanged.
        owner.removeDialog(3);
        Toast.makeText(owner,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG)
            .show();
    }
}
