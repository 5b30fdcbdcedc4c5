/*
 * Drives the Audio503491 playlist screen under Robolectric the way a user would: tapping rows,
 * long-pressing for context menus, clicking the bar and toolbar menu, and answering permission
 * prompts. The activity starts services instead of calling them, so pump drains every service
 * intent the application started. It runs the ones for AudioService and the playlist manager
 * through DeviceServices and records each action in started. An intent for any other service is
 * returned from pump, which is how the ringtone steps are checked. The live stream test runs a
 * local HttpServer that serves the status page and counts its requests.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio503491Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceServices services;
    /**
     * Every action that pump sees is recorded here, so tests can check which manager actions a
     * restart or a refresh started.
     */
    private final java.util.List<String> started = new java.util.ArrayList<>();
    private AudioService service;
    private ActivityController<Audio503491> controller;
    private Audio503491 screen;

    @Before
    public void setUp() {
        DeviceMedia.reportPlayableSources();
        // DeviceServices holds the AudioService instance the intents run against, and the tests
        // read that same object in their assertions.
        services = new DeviceServices(app, AudioService.class);
        service = services.get(AudioService.class);
        controller = Robolectric.buildActivity(Audio503491.class).setup();
        screen = controller.get();
        // The first pump lets the manager build and save the list, so every test starts with four
        // rows shown.
        pump();
    }

    @After
    public void tearDown() {
        // The activity is torn down before the services it started.
        controller.pause().stop().destroy();
        services.destroy();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands what the screen started to AudioService and the playlist manager, as the system would; returns any other service intent. */
    private Intent pump() {
        Intent other = null;
        // The looper idles after each intent because running one can post work that starts more
        // services. The loop ends only when no started service is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            started.add(intent.getAction());
            if (name.equals(AudioService.class.getName()) || name.equals(Audio503491_PlaylistManager.class.getName())) {
                services.run(intent);
            } else {
                // Only the last intent for another service survives; earlier ones are overwritten.
                other = intent;
            }
        }
        return other;
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int index) {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // Scrolling first makes sure the row has a view holder, because
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list.scrollToPosition(index);
        idle();
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses a row and picks the context-menu entry with this title. */
    private void contextMenu(int index, String title) {
        row(index).performLongClick();
        // The long press shows an AlertDialog list. Its entries are matched by text, and a title
        // that is not found fails the test with that title.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (menu.getListView().getAdapter().getItem(i).toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    /** Opens a row's track info from its context menu and waits for the info dialog. */
    private Dialog trackInfo(int index) throws Exception {
        contextMenu(index, "Track info");
        // If the screen started a background task, the helper blocks on it for up to ten seconds
        // so a hung load fails. It then idles the looper so the result reaches the dialog.
        if (screen.metadataTask != null) {
            screen.metadataTask.get(10, TimeUnit.SECONDS);
        }
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private void writeSettings(int mode) {
        // This sets the write-settings app op for this uid and package, which decides whether the
        // screen first sends the user to the write-settings page.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void showsThePlaylistBuiltByItsManagerThenLoadsTheSavedFileAndRefreshes() {
        // Four rows come from the list the manager built on the first start. The bar shows No
        // track until something plays.
        assertEquals(4, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone one", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A short tone", ((TextView) row(0).findViewById(R.id.row_description)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(app.getFileStreamPath("Audio503491_playlist.json").exists());

        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio503491.class).setup();
        screen = controller.get();
        // started is cleared so the checks below see only what the rebuilt screen asked for: a
        // load of the saved file and no expand.
        started.clear();
        pump();
        assertTrue(started.contains("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.action.LOAD"));
        assertFalse(started.contains("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.action.EXPAND"));
        assertEquals(4, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());

        android.view.MenuItem refresh = ((android.support.v7.widget.Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // While the refresh runs, the menu item's action view stays expanded. pump lets the expand
        // finish, and the view then collapses.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        pump();
        assertTrue(started.contains("com.mivorio.dev603083.app845499.Audio503491.PlaylistManager.action.EXPAND"));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void aTappedTrackPlaysAndTheBarSeeksPausesBlinksSkipsAndStops() {
        row(0).performClick();
        pump();
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());
        assertEquals("Tone one", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());

        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // A user seek to 30000 ms updates the time label at once, but it reaches the service only
        // after the looper idles.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", text(R.id.time_current));
        idle();
        assertEquals(30000, service.getCurrentPosition());

        view(R.id.pause).performClick();
        pump();
        assertEquals(AudioService.PlayState.Paused, service.getPlayState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        Set<Integer> seen = new HashSet<>();
        // While paused the current time blinks, so four samples 500 ms apart must see both
        // visibility states.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(view(R.id.time_current).getVisibility());
        }
        assertEquals(2, seen.size());

        view(R.id.next).performClick();
        pump();
        assertEquals("Tone two", text(R.id.track_title));
        // Skipping to the next track stops the blink and leaves the time shown.
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        view(R.id.prev).performClick();
        pump();
        assertEquals("Tone one", service.getCurrentItem().title);

        shadowOf(screen).clickMenuItem(R.id.stop);
        pump();
        assertEquals(AudioService.PlayState.Stopped, service.getPlayState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void playOnAFreshListPlaysTheFirstTrack() {
        view(R.id.play).performClick();
        pump();
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());
        assertEquals("Tone one", text(R.id.track_title));
    }

    @Test
    public void repeatCyclesAndShuffleTogglesWithToastsAndBothAreKeptAcrossRestarts() {
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        row(1).performClick();
        pump();
        // Each click on the repeat indicator moves to the next mode (one track, all tracks, off)
        // and shows a matching toast.
        for (int i = 0; i < 3; i++) {
            view(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
        view(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        view(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // The menu choices are made last so the rebuilt screen must restore them. The checked
        // items then show they were kept across the restart.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio503491.class).setup();
        screen = controller.get();
        idle();
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) view(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void sharesTheNowPlayingTextAndOneTrackFromTheContextMenu() {
        row(2).performClick();
        pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone three", sharedText());
        contextMenu(0, "Share");
        assertEquals("Listening to Tone one", sharedText());
    }

    @Test
    public void trackInfoShowsOnlyTheSectionsWithValues() throws Exception {
        Dialog info = trackInfo(0);
        // The second shown dialog is the progress dialog shown while the info loads; the first is
        // the context menu opened by the long press.
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof android.app.ProgressDialog);
        assertEquals("Tone one", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // Track 0 has no artist, album, year or stream figures, so those sections are hidden while
        // the title and description show.
        for (int id : new int[]{R.id.artist_heading, R.id.album_text, R.id.year_line, R.id.shoutcast_heading, R.id.shoutcast_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    @Test
    public void aTrackInfoLoadingWhenTheScreenIsRecreatedShowsOnceThePlaylistLoads() {
        // A paused executor holds the AsyncTask, so the activity can be destroyed and rebuilt
        // while the track info is still loading.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        contextMenu(0, "Track info");
        // The saved state marks dialog 3 as showing, so the rebuilt screen must show the info once
        // pump has loaded the list and the held task has run.
        Bundle state = DeviceServices.savedStateShowingDialog(controller, 3);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio503491.class).setup(state);
        screen = controller.get();
        pump();
        executor.runAll();
        idle();
        assertEquals("Tone one", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aLiveStreamShowsItsServersFiguresAndAFailedOneIsNotFetchedAgain() throws Exception {
        // One-element arrays let the handler lambda count requests and read a status the test
        // changes later.
        int[] hits = {0};
        int[] status = {200};
        byte[] page = Files.readAllBytes(Paths.get("stubs/server/7.html"));
        // Port 0 takes a free loopback port, which is read back from getAddress to build the
        // stream URI.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            hits[0]++;
            exchange.sendResponseHeaders(status[0], page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            // The screen takes a playlist its manager loads; this one's live stream is on the test's server.
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream.ogg";
            // The list has one track, the live stream. Saving it and running a load intent puts it
            // at row 0 of the screen.
            Playlist playlist = new Playlist.PlaylistBuilder("Audio503491/playlist_2", "Live").addTracks(new String[]{stream},
                    new String[]{"Live stream"}, new String[]{""}, new String[]{"live_stream"}).build();
            new Playlist.PlaylistLoader(playlist).save(app, "Audio503491_playlist.json");
            services.run(Audio503491_PlaylistManager.createLoadIntent(app, "Audio503491_playlist.json"));
            pump();

            TextView figures = (TextView) trackInfo(0).findViewById(R.id.shoutcast_text);
            assertEquals(View.VISIBLE, figures.getVisibility());
            assertTrue(figures.getText().toString().contains("Listeners: 3 current, 2 unique"));

            // With the server answering 404, the next request fails. The second and third info
            // requests together add only one hit, so the total of 2 shows that a failed stream is
            // not fetched again.
            status[0] = 404;
            trackInfo(0);
            // Robolectric prepares a managed dialog only when it creates it; a device prepares it at every showing.
            screen.removeDialog(2);
            assertEquals(View.GONE, trackInfo(0).findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(2, hits[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aSoundIsSetAfterTheWriteSettingsAndStoragePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED makes the screen explain and then ask to open the write-settings page. The
        // positive button of that dialog starts the settings activity for a result.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(1, "Set as alarm sound");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed and the result comes back, the screen asks for external storage,
        // and it starts nothing until that is answered.
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(pump());
        // Granting under request code 3 finishes the alarm path. pump returns the
        // SetRingtoneService intent with type 4 and the list's folder.
        screen.onRequestPermissionsResult(3, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set = pump();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(4, set.getIntExtra("com.mivorio.dev603083.app845499.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Audio503491/playlist_2", set.getStringExtra("com.mivorio.dev603083.app845499.SetRingtoneService.AUDIO_FOLDER"));

        // Declined storage, or a live stream, sets nothing.
        contextMenu(1, "Set as notification sound");
        // Denying request 2 ends the notification path without an intent. The live stream row then
        // gets a toast, and pump shows that nothing was started.
        screen.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(app).grantPermissions(storage);
        contextMenu(3, "Set as ringtone");
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(pump());
    }

    @Test
    public void followsTheServiceWhenPlaybackIsDrivenElsewhereAndWhenItComesBack() {
        row(0).performClick();
        pump();
        // The notification's pause, say: the service is told directly.
        service.onStartCommand(new Intent(service.getPauseAction(), null, app, AudioService.class), 0, 1);
        idle();
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        // Changes made while the screen is stopped must show after the restart: the next track's
        // title and the pause button.
        controller.pause().stop();
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class), 0, 1);
        service.onStartCommand(new Intent(service.getNextAction(), null, app, AudioService.class), 0, 1);
        idle();
        controller.restart().resume();
        idle();
        assertEquals("Tone two", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    }
}
