package com.mivorio.dev603083.app845499;

import android.widget.Toast;

final class Audio503509$19
        implements Runnable {
    final Audio503509 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio503509$19(Audio503509 activity) {
        this$0 = activity;
    }
}
