/*
 * Makes Robolectric's media player treat every data source as a playable file of one fixed length,
 * so playback tests can reach the playing state.
 */
package com.mivorio.dev603083.app845499;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric's media player decodes nothing: this gives it, for every data source, what a device
 * reports for a playable file (prepared at once, with a duration), so the app's own AudioService
 * plays under Robolectric.
 */
public class DeviceMedia {
    public static final int DURATION_MILLIS = 60000;

    public static void reportPlayableSources() {
        // The 0 is the preparation delay, so prepare completes at once for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MILLIS, 0));
    }
}
