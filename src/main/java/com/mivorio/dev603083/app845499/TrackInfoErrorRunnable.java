/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev603083.app845499;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio503491 owner;

	TrackInfoErrorRunnable(Audio503491 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
