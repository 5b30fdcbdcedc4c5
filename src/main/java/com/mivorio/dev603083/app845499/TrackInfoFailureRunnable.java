/*
 * Removes dialog 3 of Audio503505 and shows a long toast saying track info could not be fetched,
 * with that object as the toast's context.
 */
package com.mivorio.dev603083.app845499;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
     final Audio503505 audio;

     TrackInfoFailureRunnable(Audio503505 audio) {
          this.audio = audio;
     }

     @Override
     public final void run() {
          this.audio.removeDialog(3);
          Toast.makeText(this.audio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
     }
}
