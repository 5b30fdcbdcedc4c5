package com.mivorio.dev603083.app845499;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audio503476$19 implements Runnable {

	final Audio503476 this$0;

	Audio503476$19(Audio503476 paramAudio) {
		this$0 = paramAudio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast
				.makeText(this$0, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
