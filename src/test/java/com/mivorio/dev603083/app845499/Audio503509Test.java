/*
 * Robolectric tests drive the Audio503509 screen end to end against one real AudioService
 * instance, with started services delivered by hand. setUp creates the service and registers its
 * binder, so the screen's bind reaches that same instance. start and pump build the screen and
 * then drain the main looper and the started-service queue. Along the way they route AudioService
 * intents to the shared service, run each playlist-manager intent in a fresh manager while
 * recording its action suffix, and keep every other intent in others. The live-stream tests point
 * the stream entry at a local HttpServer that counts its requests.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio503509Test {
    /**
     * Package prefix that the screen's intent extra keys start with, e.g. P +
     * "SetRingtoneService.AUDIO_ITEM".
     */
    private static final String P = "com.mivorio.dev603083.app845499.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Last dotted segment of each manager action, in delivery order, so a whole start-up sequence
     * can be compared as one string such as "[LOAD, EXPAND]".
     */
    private final List<String> managerActions = new ArrayList<>();
    /**
     * Started intents for any component other than AudioService or the manager; kept so tests can
     * inspect them, e.g. the SetRingtoneService request.
     */
    private final List<Intent> others = new ArrayList<>();
    /**
     * Counts server requests; the handler runs on the HttpServer's threads, hence an atomic
     * counter.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Stays null unless serve ran, which is why tearDown checks it before stopping.
     */
    private HttpServer server;
    private AudioService service;
    private ActivityController<Audio503509> controller;
    private Audio503509 screen;

    @Before
    public void setUp() {
        DeviceMedia.reportPlayableSources();
        service = Robolectric.buildService(AudioService.class).create().get();
        // onBind(null) hands over the service's own binder, so bindService for this component
        // returns it and the screen talks to the same object the tests assert on.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // Null when a test never built a screen; the screen is torn down before the service it is
        // bound to.
        if (controller != null)
            controller.pause().stop().destroy();
        service.onDestroy();
        if (server != null)
            server.stop(0);
    }

    /** Starts the screen and runs what it starts: the service's commands, the manager's work; keeps the rest. */
    private Audio503509 start() {
        // setup() runs the whole lifecycle through resume, so the screen has bound and started its
        // services before the pump.
        controller = Robolectric.buildActivity(Audio503509.class).setup();
        screen = controller.get();
        pump();
        return screen;
    }

    private void pump() {
        // Idles first so work posted during creation gets the chance to start services before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Idles again after each delivery, because handling one intent can post work that starts
        // further services; the loop ends only once the queue stays empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
                service.onStartCommand(intent, 0, 1);
            else if (name.equals(Audio503509_PlaylistManager.class.getName())) {
                // An action ending in ".LOAD" is recorded as "LOAD".
                managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                // A new manager for each intent, with onHandleIntent called directly on the test
                // thread, so its work has finished before the next intent is read.
                Robolectric.buildService(Audio503509_PlaylistManager.class).create().get().onHandleIntent(intent);
            } else
                others.add(intent);
        }
    }

    private RecyclerView list() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Measuring and laying out each call makes the RecyclerView bind holders for rows within
        // 480 by 2000 pixels; unbound rows give a null holder.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    private String rowTitle(int position) {
        // Throws NullPointerException if the row at that position was not laid out.
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void showsThePlaylistItsManagerBuiltSavedAndLoads() {
        start();
        // The first start loads and then expands the playlist, and the list shows its four
        // entries.
        assertEquals("[LOAD, EXPAND]", managerActions.toString());
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Tone 2", rowTitle(1));
        assertTrue(app.getFileStreamPath("Audio503509_playlist.json").exists());

        // Refresh followed by a recreate adds EXPAND and SAVE, then LOAD and SAVE, giving the six
        // actions asserted below.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        pump();
        controller.pause().stop().destroy();
        start();
        assertEquals("[LOAD, EXPAND, EXPAND, SAVE, LOAD, SAVE]", managerActions.toString());
        assertEquals("Live stream", rowTitle(3));
    }

    @Test
    public void playsATappedTrackWithTheControlBarAndSeekBar() {
        start();
        // Row 1 is the second entry, so "Tone 2" should play.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        pump();
        assertEquals("Tone 2", service.getNowPlayingText());
        assertEquals("Tone 2", text(R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar's range is the track length in milliseconds, shown as "1:00" in the
        // total-time view.
        assertEquals(DeviceMedia.DURATION_MILLIS, seekBar.getMax());
        assertEquals("1:00", text(R.id.time_total));

        // fromUser=true marks this as a drag, so the screen seeks the service to 5000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        pump();
        assertEquals(5000, service.getCurrentPosition());
        click(R.id.pause);
        assertEquals(AudioService.PlayState.Paused, service.getPlayState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Tone 3", service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatReachTheServiceAndShowOnTheirIndicators() {
        start();
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The filter before any click stands for "off"; two clicks move repeat through one-track
        // to all-tracks.
        ColorFilter off = repeat.getColorFilter();
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertNotEquals(off, repeat.getColorFilter());

        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ColorFilter sequential = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertNotEquals(sequential, shuffle.getColorFilter());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesThePlayingTrackOrATappedOne() {
        start();
        // Plays track 0 first, so the share menu reports "Tone 1".
        screen.onPlaylistItemClick(0);
        pump();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Tone 1", shared());
        // Group 4 at position 3 shares row 3 instead of the playing track, which adds the stream's
        // URI.
        screen.onContextItemSelected(contextItem(4, 3));
        assertEquals("Listening to Live stream http://localhost:8765/stream.ogg", shared());
    }

    @Test
    public void showsTheFiguresOfALiveStreamFromItsServer() throws Exception {
        serve(200);
        Dialog info = trackInfo(3);
        // The title text joins the entry title and the stream's title from the served page with a
        // blank line.
        assertEquals("Live stream\n\nPlaceholder tones - Stream tone 330 Hz", dialogText(info, R.id.title_text));
        assertTrue(dialogText(info, R.id.shoutcast_text).contains("Listeners: 3 current, 2 unique"));
        // A second info request after a good answer contacts the server again, so hits reaches 2.
        trackInfo(3);
        assertEquals("a good stream is asked again", 2, hits.get());
    }

    @Test
    public void aLiveStreamWhosePageFailedShowsNoFigures() throws Exception {
        serve(404);
        // With status 404 the page body is still sent, yet the figures view is hidden.
        assertEquals(View.GONE, trackInfo(3).findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void anAssetsTrackInfoLoadingWhenTheScreenRotatesShowsOnceThePlaylistLoads() {
        PausedExecutorService executor = new PausedExecutorService();
        // AsyncTask work waits in this executor until runAll, so the info load is still pending
        // when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        start().onContextItemSelected(contextItem(6, 0));
        // Saves the state with the info dialog open, so the recreated screen restores it from this
        // bundle.
        Bundle state = DeviceServices.savedStateShowingDialog(controller, 3);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio503509.class).setup(state);
        screen = controller.get();
        pump();
        // Runs the held task only after the new screen's playlist has loaded, then pumps so its
        // result reaches the restored dialog.
        executor.runAll();
        pump();
        assertEquals("Tone 1", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void setsANotificationSoundThroughThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Write-settings is refused at first, so the screen must send the user to the settings
        // screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        start();
        screen.onContextItemSelected(contextItem(2, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Request code 50 with RESULT_OK reports the user's return, now that the permission is
        // allowed.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        pump();
        // The only non-audio, non-manager intent started by now is the one asking
        // SetRingtoneService to set the sound.
        Intent set = others.get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone 1", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio503509/playlist_5", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void followsTheServicesStateAndPlaysTheTrackItWasStartedFor() {
        // Track index 2 is the third entry, hence "Tone 3".
        controller = Robolectric.buildActivity(Audio503509.class, new Intent(app, Audio503509.class).putExtra("AutoPlayTrack", 2)).setup();
        screen = controller.get();
        pump();
        assertEquals("Tone 3", service.getNowPlayingText());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Pausing through the service directly, not through the screen, checks that the screen
        // follows the service's state.
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        pump();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Right after this pump the current-time view is in the hidden phase of its blink.
        assertEquals("the time blinks while paused", View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        service.onStartCommand(new Intent(service.getStopAction()), 0, 3);
        pump();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // After a stop the title view is emptied.
        assertEquals("", text(R.id.track_title));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Pumps so any service intent the click started has been handled before assertions.
        pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String shared() {
        // Takes the next started activity off the queue, so each call sees a new share.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The item id carries the row position and the group id chooses the action the screen takes.
     */
    private static MenuItem contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private Dialog trackInfo(int position) throws Exception {
        screen.onContextItemSelected(contextItem(6, position));
        // pendingTask is waited on for up to 10 seconds so a network fetch has ended; the pump
        // then delivers its result to the dialog.
        if (screen.pendingTask != null)
            screen.pendingTask.get(10, TimeUnit.SECONDS);
        pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // Dismissed so a later call finds its own newly shown dialog; its views can still be read.
        info.dismiss();
        return info;
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Serves 7.html as the live stream's server, on a free loopback port the stream entry is pointed at. */
    private void serve(int status) throws Exception {
        // Read from the working directory, so tests must run from the project root.
        byte[] page = Files.readAllBytes(Paths.get("stubs/server/7.html"));
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets the same page with the given status, and each request raises hits.
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(status, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        start();
        AudioItem stream = service.getPlaylist().getItem(3);
        // Checks the built-in URI first, so a changed default fails here instead of later.
        assertEquals("http://localhost:8765/stream.ogg", stream.uri);
        // Rewrites the stream entry's URI to the port the server actually got.
        stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream.ogg";
    }
}
