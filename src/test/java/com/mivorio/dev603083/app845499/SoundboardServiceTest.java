/*
 * Builds the soundboard service, gives it a three-track playlist, and drives it with play intents
 * through onStartCommand. Advancing the main looper by 3000 ms moves playback to position 3000.
 * Playing the same index again resets the position to 0 while it keeps playing, and an
 * AUDIO_BECOMING_NOISY broadcast pauses it.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    @Test
    public void playsASoundRestartsItWhenPlayedAgainAndPausesWhenOutputTurnsNoisy() {
        DeviceMedia.reportPlayableSources();
        Application app = RuntimeEnvironment.getApplication();
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(AudioServiceTest.threeTracks("Soundboard/sounds"));
        Intent play = new Intent(service.getPlayAction(), null, app, SoundboardService.class);
        // Index 0 selects the first of the three tracks.
        play.putExtra("com.mivorio.dev603083.app845499.extra.TRACK_INDEX", 0);

        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());
        assertEquals(3000, service.getCurrentPosition());

        // The same intent, sent with a new start id, restarts the sound from 0 instead of toggling
        // it.
        service.onStartCommand(play, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.getCurrentPosition());
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());

        // The broadcast goes through the application, so the service must have registered a
        // receiver for it when it started playing.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlayState.Paused, service.getPlayState());
        // The service was only created, so it is destroyed by hand.
        service.onDestroy();
    }
}
