/*
 * Failure path for an Audio540882 track-info attempt. It touches neither the timeout, the request
 * nor the trackInfo fields, so showingTrackInfo keeps its value.
 */
package com.mivorio.dev614087.app981877;

import android.widget.Toast;

final class Audio540882TrackInfoErrorToast implements Runnable {
	final Audio540882 activity;
	Audio540882TrackInfoErrorToast(Audio540882 activity) {
		this.activity=activity;
	}
	@Override
	public final void run() {
		// Dialog 3 is removed and the failure is shown as a long toast instead of dialog 2.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
