package com.mivorio.dev603083.app845499;

import android.content.Context;

/**
 * Told by the application when it comes to the foreground and when it goes to the background.
 */
public class PlaybackNotifier {
    public static void onAppForeground() {
    }

    public static void onAppBackground(Context context) {
    }
}
