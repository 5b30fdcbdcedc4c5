/*
 * Robolectric tests of the Audio503514 screen that lean on a DeviceServices helper holding
 * AudioService and running intents in place of the system. setUp builds and resumes the screen,
 * then calls deliver. deliver drains the started-service queue and records every action in
 * started. It passes only AudioService and playlist-manager intents to services.run and drops the
 * rest, then lets 20 ms of main-thread time pass. Tests act on rows, menus, context items or the
 * service and assert on view text, visibility, toasts, dialogs, preferences and started intents.
 * tearDown destroys the screen before the services it binds to.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio503514Test {
    /**
     * Package prefix shared by the action strings and extra keys asserted below.
     */
    private static final String P = "com.mivorio.dev603083.app845499.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Full action of every service the screen started, including ones deliver does not run.
     */
    private final List<String> started = new ArrayList<>();
    private DeviceServices services;
    private AudioService service;
    private ActivityController<Audio503514> controller;
    private Audio503514 activity;

    @Before
    public void setUp() {
        DeviceMedia.reportPlayableSources();
        services = new DeviceServices(app, AudioService.class);
        // The AudioService instance the helper runs intents on, so assertions see the state the
        // screen drove.
        service = services.get(AudioService.class);
        controller = Robolectric.buildActivity(Audio503514.class).setup();
        activity = controller.get();
        deliver();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        services.destroy();
    }

    /** Runs what is due on the main thread, and the next layout pass. */
    private void idle() {
        // Advances the clock by 20 ms, so posts delayed within that window also run, including the
        // layout pass they post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Hands AudioService and the playlist manager the intents the screen started, as the system would. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Recorded before the class check, so skipped intents still show up in started.
            started.add(intent.getAction());
            // Other components, such as SetRingtoneService, are taken off the queue here and never
            // run.
            if (name.equals(AudioService.class.getName()) || name.equals(Audio503514_PlaylistManager.class.getName()))
                services.run(intent);
        }
        // One idle after the queue is empty lets the screen react to what the services did.
        idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /** The row of a track, scrolled into view. */
    private View row(int index) {
        RecyclerView recycler = (RecyclerView) view(R.id.recycler);
        // Scrolling and then idling lays out the row, otherwise its holder is null.
        recycler.scrollToPosition(index);
        idle();
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void selectContextItem(int group, int trackIndex) {
        // The item id carries the track index and the group id chooses the action.
        RoboMenuItem item = new RoboMenuItem(trackIndex);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    @Test
    public void showsTheTracksItsManagerBuiltThenLoadsTheSavedFileAndRefreshes() {
        assertEquals("Live stream", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        // Before anything plays, the control bar shows "No track".
        assertEquals("No track", text(R.id.track_title));
        assertTrue(app.getFileStreamPath("Audio503514_playlist.json").exists());

        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio503514.class).setup();
        activity = controller.get();
        // Cleared so only the second start's actions are checked: the saved file is loaded without
        // being expanded again.
        started.clear();
        deliver();
        assertTrue(started.contains(P + "Audio503514.PlaylistManager.action.LOAD"));
        assertFalse(started.contains(P + "Audio503514.PlaylistManager.action.EXPAND"));
        assertEquals(4, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());

        android.view.MenuItem refresh = ((android.support.v7.widget.Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While the manager works, the refresh item's action view stays expanded; it collapses
        // once the EXPAND has run.
        assertTrue(refresh.isActionViewExpanded());
        deliver();
        assertTrue(started.contains(P + "Audio503514.PlaylistManager.action.EXPAND"));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void playsATappedTrackWithTheControlBarAndSeekBar() {
        row(1).performClick();
        deliver();
        assertEquals("Tone two", service.getCurrentItem().title);
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals("1:00", text(R.id.time_total));

        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        // A seek starts no service, so a plain idle is enough here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, service.getCurrentPosition());

        view(R.id.pause).performClick();
        deliver();
        assertEquals(AudioService.PlayState.Paused, service.getPlayState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        view(R.id.next).performClick();
        deliver();
        assertEquals("Tone three", service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatShowTheirModes() {
        view(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Shuffle is stored under PLAYLIST_MODE, so the choice outlives the screen.
        assertEquals("SHUFFLE", app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));

        ImageView repeat = (ImageView) view(R.id.indicator_repeat);
        // Each click moves repeat one step: current track, all tracks, then off, each announced by
        // a toast.
        repeat.performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesWhatIsPlayingAndATrack() {
        row(3).performClick();
        deliver();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Row 3 is the live stream, so the shared text also carries its URI.
        assertEquals("Listening to Live stream http://localhost:8765/stream.ogg", share.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 at index 0 shares track 0 while the stream keeps playing.
        selectContextItem(4, 0);
        assertEquals("Listening to Tone one", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsALiveStreamsFiguresFromItsServer() throws Exception {
        byte[] page = Files.readAllBytes(Paths.get("stubs/server/7.html"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only request paths starting with /7.html are answered with the page; other paths get the
        // server's default 404.
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            // The screen takes the playlist its manager loads; this one's live stream is on the test's server.
            Playlist live = new Playlist.PlaylistBuilder("Audio503514/playlist_6", "Live").addTracks(
                    new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/stream.ogg"},
                    new String[]{"Live stream"}, new String[]{"The station on the air"}, new String[]{"live_stream"}).build();
            // Overwrites the saved playlist with a one-track list, so index 0 below is the live
            // stream.
            new Playlist.PlaylistLoader(live).save(app, "Audio503514_playlist.json");
            // Runs the load directly, then delivers whatever the load started.
            services.run(Audio503514_PlaylistManager.createLoadIntent(app, "Audio503514_playlist.json"));
            deliver();
            selectContextItem(6, 0);
            // The fetch runs off the main thread; waiting up to 10 seconds and idling lets its
            // result reach the dialog before the server stops.
            activity.metadataTask.get(10, TimeUnit.SECONDS);
            idle();
        } finally {
            server.stop(0);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        String figures = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        // The figures text is passed as the message, so a failure shows what was displayed.
        assertTrue(figures, figures.startsWith("The stream is on the air"));
        assertTrue(figures, figures.contains("Listeners: 3 current, 2 unique"));
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString()
                .endsWith("Placeholder tones - Stream tone 330 Hz"));
    }

    @Test
    public void anAssetsTrackInfoLoadingWhenTheScreenIsRecreatedShowsOnceThePlaylistLoads() {
        PausedExecutorService executor = new PausedExecutorService();
        // Holds AsyncTask work until runAll, so the info load outlasts the screen it was started
        // on.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        selectContextItem(6, 0);
        Bundle state = DeviceServices.savedStateShowingDialog(controller, 3);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio503514.class).setup(state);
        activity = controller.get();
        // The recreated screen must load its playlist before the held task runs, or the restored
        // dialog has no track to show.
        deliver();
        executor.runAll();
        idle();
        assertEquals("Tone one", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void setsAnAlarmSoundThroughThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings is refused, so the positive button leads to the settings screen.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        // Group 3 with track index 2.
        selectContextItem(3, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // getNextStartedActivityForResult keeps the request code, so receiveResult below reaches
        // onActivityResult with the code the screen chose.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // With write-settings allowed, the screen goes on to ask for external-storage writes.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // deliver is not called here, so the raw queue is scanned past other services; it throws
        // NullPointerException if SetRingtoneService was never started.
        Intent set = shadowOf(app).getNextStartedService();
        while (!set.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
            set = shadowOf(app).getNextStartedService();
        assertEquals("Audio503514/playlist_6", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        // The ring type extra is expected to be 4.
        assertEquals(4, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    private void setWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void followsPlaybackDrivenFromElsewhere() {
        // Playing through the service alone checks that the screen follows state changes it did
        // not start.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 0);
        service.onStartCommand(play, 0, 1);
        idle();
        assertEquals("Tone one", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        service.onStartCommand(new Intent(service.getStopAction(), null, app, AudioService.class), 0, 1);
        idle();
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // After a stop the current time is reset to "0:00".
        assertEquals("0:00", text(R.id.time_current));
    }
}
