/*
 * Failure action for an Audio503509 lookup: it closes dialog 3 and shows a long toast, leaving the
 * info fields and showingTrackInfo untouched.
 */
package com.mivorio.dev603083.app845499;

import android.widget.Toast;

final class Audio503509_TrackInfoFailure
        implements Runnable {
    final Audio503509 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio503509_TrackInfoFailure(Audio503509 activity) {
        owner = activity;
    }
}
