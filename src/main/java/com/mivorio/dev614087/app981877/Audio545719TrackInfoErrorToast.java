/*
 * Failure path for an Audio545719 track-info attempt. Only dialog 3 is removed and a message is
 * shown, so the timeout, request and trackInfo fields stay as they were.
 */
package com.mivorio.dev614087.app981877;

import android.widget.Toast;

final class Audio545719TrackInfoErrorToast implements Runnable {
	final Audio545719 outer;

	Audio545719TrackInfoErrorToast(final Audio545719 audio) {
		super();
		this.outer = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, so the toast is not left behind it.
		this.outer.removeDialog(3);
		Toast
				.makeText(
						this.outer,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
