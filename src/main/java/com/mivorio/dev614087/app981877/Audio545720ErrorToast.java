/*
 * Removes dialog id 3 from the owning activity, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev614087.app981877;

import android.widget.Toast;

final class Audio545720ErrorToast implements Runnable
{
	final Audio545720 owner;
	Audio545720ErrorToast(Audio545720 owner) { this.owner = owner; }
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
