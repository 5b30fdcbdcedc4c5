/*
 * Failure action for an Audio503514 lookup: it closes dialog 3 and shows a long toast, leaving the
 * info fields unchanged.
 */
package com.mivorio.dev603083.app845499;

import android.widget.Toast;

final class Audio503514_TrackInfoFailure implements Runnable {

    final Audio503514 owner;

	Audio503514_TrackInfoFailure(Audio503514 audio503514) {
		this.owner = audio503514;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();				
	}

}
