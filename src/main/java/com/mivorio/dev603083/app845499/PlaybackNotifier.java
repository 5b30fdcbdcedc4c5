/*
 * Keeps a volatile flag of whether the app is in the background and, only when the running
 * AudioService is paused, hides or shows its notification on each switch; a playing service is
 * left alone.
 */
package com.mivorio.dev603083.app845499;

import android.content.Context;

/**
 * Told by the application when it comes to the foreground and when it goes to the background.
 * A paused track keeps its notification only while the app is in the background, so that it can
 * be resumed from there; a playing track always has one.
 */
public class PlaybackNotifier {
    static volatile boolean appInBackground;

    public static void onAppForeground() {
        appInBackground = false;
        // The static field is read once into a local, so the null check and the calls use the same
        // instance.
        AudioService service = AudioService.runningService;
        if (service != null && service.isPaused()) {
            // stopForeground(true) also removes the notification.
            service.stopForeground(true);
        }
    }

    public static void onAppBackground(Context context) {
        appInBackground = true;
        AudioService service = AudioService.runningService;
        if (service != null && service.isPaused()) {
            service.showNotification();
        }
    }
}
