/*
 * Tests AudioService by sending intents straight to onStartCommand and reading its play state,
 * current item, position and foreground notification. The receiver records the state extra of
 * every STATE_CHANGED broadcast in order, so a whole sequence of transitions can be compared in
 * one assertion. Playback time is simulated: a track ends when the main looper is advanced past
 * DeviceMedia.DURATION_MILLIS.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev603083.app845499.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private AudioService service;
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            states.add(intent.getStringExtra(P + "extra.STATE"));
        }
    };

    /**
     * Three local tracks; the third array is given an empty string for every track.
     */
    static Playlist threeTracks(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Three");
        return builder.addTracks(new String[]{"/sdcard/one.mp3", "/sdcard/two.mp3", "/sdcard/three.mp3"},
                new String[]{"One", "Two", "Three"}, new String[]{"", "", ""},
                new String[]{"local_file", "local_file", "local_file"}).build();
    }

    @Before
    public void setUp() {
        DeviceMedia.reportPlayableSources();
        // Starts each test with the app in the foreground, where pausing removes the playback
        // notification.
        PlaybackNotifier.onAppForeground();
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(stateReceiver, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(stateReceiver);
        service.onDestroy();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index leaves out the track extra, so the service keeps its current track.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling delivers the state broadcasts the command posted before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsAPlaylistItsManagerLoadedThroughPauseResumeSkipSeekAndStop() throws Exception {
        new Playlist.PlaylistLoader(threeTracks("Audio503491/playlist_2")).save(app, "Audio503491_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "Audio503491/playlist_2");
        // The service is given a PendingIntent that starts the manager with a load intent for the
        // saved playlist file.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio503491_PlaylistManager.createLoadIntent(app, "Audio503491_playlist.json"), 0));
        service.onStartCommand(play, 0, 1);

        // The service asked the manager to load the playlist; the manager hands it over.
        Intent load = shadowOf(app).getNextStartedService();
        Robolectric.buildService(Audio503491_PlaylistManager.class).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AudioService.PlayState.Playing, service.getPlayState());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(DeviceMedia.DURATION_MILLIS, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlayState.Paused, service.getPlayState());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // Seeking while paused: playback resumes from 5000 ms.
        service.seekTo(5000);
        send(service.getPlayAction(), -1);
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());
        assertEquals(5000, service.getCurrentPosition());

        send(service.getNextAction(), -1);
        assertEquals("Three", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        // From Three, two steps back reach Two, then One.
        send(service.getPreviousAction(), -1);
        assertEquals("One", service.getCurrentItem().title);

        send(service.getStopAction(), -1);
        assertEquals(AudioService.PlayState.Stopped, service.getPlayState());
        assertNull(shadowOf(service).getLastForegroundNotification());
        // Every change of track goes through Preparing before Playing: play, pause, resume, next,
        // previous, previous and stop give these eleven states.
        assertEquals("[Preparing, Playing, Paused, Playing, Preparing, Playing, Preparing, Playing, Preparing, Playing, Stopped]",
                states.toString());
    }

    @Test
    public void aTrackThatEndsPlaysTheNextAndTheLastOneStopsUnlessAllRepeat() {
        service.setPlaylist(threeTracks("Audio503491/playlist_2"));
        send(service.getPlayAction(), 1);
        // Advancing just past one duration ends Two, and Three starts playing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(DeviceMedia.DURATION_MILLIS + 1));
        assertEquals("Three", service.getCurrentItem().title);
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());

        // With every track repeating, the end of the last track wraps round to One.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(DeviceMedia.DURATION_MILLIS + 1));
        assertEquals("One", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, the last track (index 2) ends and playback stops.
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(DeviceMedia.DURATION_MILLIS + 1));
        assertEquals(AudioService.PlayState.Stopped, service.getPlayState());
    }

    @Test
    public void aPausedTrackKeepsItsNotificationOnlyWhileTheAppIsInTheBackground() {
        service.setPlaylist(threeTracks("Audio503491/playlist_2"));
        send(service.getPlayAction(), 0);
        PlaybackNotifier.onAppBackground(app);
        // Paused while the app is in the background, the notification stays.
        send(service.getPauseAction(), -1);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        PlaybackNotifier.onAppForeground();
        // Returning to the foreground removes it, and going back to the background shows it again.
        assertNull(shadowOf(service).getLastForegroundNotification());
        PlaybackNotifier.onAppBackground(app);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
