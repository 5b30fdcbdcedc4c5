/*
 * Tests the Audio503505 playlist screen under Robolectric: the list, the control bar, repeat and
 * shuffle, the notification, sharing, track info and the ringtone permission steps. start builds a
 * DeviceServices holder and its AudioService, sets up the activity and delivers what it started.
 * tearDown undoes that, and one test calls the two in turn to restart everything. deliver hands
 * service intents to AudioService and the playlist manager and returns any other. contextMenu
 * fills a row's menu through a proxy and fires every entry of one group. serveStatusPage runs a
 * loopback HttpServer behind a one-track live list and counts its requests in pageRequests.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio503505Test {
    /**
     * This is the prefix of the package's intent actions and extra names, joined to a suffix in
     * each check.
     */
    private static final String P = "com.mivorio.dev603083.app845499.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> started = new ArrayList<>();
    private DeviceServices services;
    private AudioService service;
    private ActivityController<Audio503505> controller;
    private Audio503505 screen;
    private HttpServer server;
    /**
     * Counts status page requests within a test, so a remembered failure can be told apart from a
     * second fetch.
     */
    private int pageRequests;

    @Before
    public void setUp() {
        DeviceMedia.reportPlayableSources();
        start();
    }

    /**
     * start is kept apart from setUp so a test can rebuild the services and the screen after
     * tearDown while the saved file stays in place.
     */
    private void start() {
        services = new DeviceServices(app, AudioService.class);
        service = services.get(AudioService.class);
        controller = Robolectric.buildActivity(Audio503505.class).setup();
        screen = controller.get();
        deliver();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        services.destroy();
        // The server exists only in tests that called serveStatusPage.
        if (server != null)
            server.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands AudioService and the playlist manager what the screen started; returns the last other service intent. */
    private Intent deliver() {
        Intent other = null;
        // The looper idles after each intent, so services started by the work it posts are drained
        // in the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            started.add(intent.getAction());
            if (name.equals(AudioService.class.getName()) || name.equals(Audio503505_PlaylistManager.class.getName()))
                services.run(intent);
            else
                other = intent;
        }
        return other;
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        deliver();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        deliver();
    }

    /** The screen fills a row's context menu and handles the entry of the given group. */
    private Intent contextMenu(int position, int group) {
        // A RoboMenu collects the items the screen adds, and the proxy forwards each ContextMenu
        // call to it. RoboMenu only implements Menu and has no setHeader methods, so those calls
        // return the proxy instead, which keeps chained calls working.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateItemContextMenu((ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (proxy, method, args) ->
                        method.getName().startsWith("setHeader") ? proxy : method.invoke(menu, args)), position);
        // Every item in the group is selected, not just the first; a group the screen did not add
        // selects nothing.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                screen.onContextItemSelected(menu.getItem(i));
        idle();
        // The returned intent is the one a selected entry started for another service, or null if
        // it started none.
        return deliver();
    }

    private void serveStatusPage(int status) throws Exception {
        byte[] page = Files.readAllBytes(Paths.get("stubs/server/7.html"));
        // Port 0 takes a free loopback port, which is used below in the stream URI.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests++;
            // The status is fixed for the life of the server, so each test chooses success or
            // failure once, when it serves the page.
            exchange.sendResponseHeaders(status, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        // The screen takes the playlist its manager loads; this one's live stream is on the test's server.
        Playlist live = new Playlist.PlaylistBuilder("Audio503505/playlist_4", "Live").addTracks(
                new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/stream.ogg"}, new String[]{"Stream tone"},
                new String[]{"A live stream from the local server"}, new String[]{"live_stream"}).build();
        new Playlist.PlaylistLoader(live).save(app, "Audio503505_playlist.json");
        // Running the load intent directly puts this one-track list on the screen in place of the
        // four tracks.
        services.run(Audio503505_PlaylistManager.createLoadIntent(app, "Audio503505_playlist.json"));
        deliver();
    }

    /** Asks for the live stream's track info and returns the info dialog. */
    private Dialog trackInfo() throws Exception {
        // Group 6 is the track info entry, asked for on row 0.
        contextMenu(0, 6);
        // A pending task means the progress dialog is up. The helper waits up to ten seconds and
        // idles so the result replaces it.
        if (screen.pendingTask != null) {
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            screen.pendingTask.get(10, TimeUnit.SECONDS);
            idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsThePlaylistBuiltByItsManagerThenLoadsTheSavedFileAndRefreshes() {
        assertEquals(4, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(app.getFileStreamPath("Audio503505_playlist.json").exists());

        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio503505.class).setup();
        screen = controller.get();
        started.clear();
        deliver();
        assertTrue(started.contains(P + "Audio503505.PlaylistManager.action.LOAD"));
        assertFalse(started.contains(P + "Audio503505.PlaylistManager.action.EXPAND"));
        assertEquals(4, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());

        // The refresh item's action view is expanded while the manager works, and it collapses
        // after deliver.
        android.view.MenuItem refresh = ((android.support.v7.widget.Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        deliver();
        assertTrue(started.contains(P + "Audio503505.PlaylistManager.action.EXPAND"));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void playsATappedTrackFromTheControlBar() {
        View row = ((RecyclerView) view(R.id.recycler)).getChildAt(1);
        assertEquals("Tone 2", ((TextView) row.findViewById(R.id.row_title)).getText().toString());

        row.performClick();
        deliver();
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());

        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // The bar's maximum equals DeviceMedia's track length, so progress is in milliseconds and
        // 5000 reads as 0:05.
        assertEquals(DeviceMedia.DURATION_MILLIS, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        assertEquals("0:05", text(R.id.time_current));
        idle();
        assertEquals(5000, service.getCurrentPosition());

        click(R.id.pause);
        assertEquals(AudioService.PlayState.Paused, service.getPlayState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Pausing hides the time at once, and it comes back after 500 ms of looper time, which is
        // one step of the blink.
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());
        // Play resumes from the seek point instead of the start, so the position is at least 5000.
        assertTrue(service.getCurrentPosition() >= 5000);
        click(R.id.next);
        assertEquals("Tone 3", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone 2", text(R.id.track_title));

        menu(R.id.stop);
        assertEquals(AudioService.PlayState.Stopped, service.getPlayState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void repeatCyclesFromTheBarAndShuffleToggles() {
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
        // After three clicks repeat is off again, and the indicator shows the plain repeat
        // drawable.
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void underShuffleATappedRowPlaysItsTrackAndPlayResumesThePausedOne() {
        // Under shuffle a tapped row must still play its own track. Toggling shuffle twice while
        // paused must not lose that track or its position when play is pressed.
        click(R.id.indicator_shuffle);
        ((RecyclerView) view(R.id.recycler)).getChildAt(0).performClick();
        deliver();
        assertEquals("Tone 1", service.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        idle();
        click(R.id.pause);
        click(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        click(R.id.play);
        assertEquals("Tone 1", service.getCurrentItem().title);
        assertTrue(service.getCurrentPosition() >= 5000);
    }

    @Test
    public void theNotificationOpensTheScreen() {
        ((RecyclerView) view(R.id.recycler)).getChildAt(0).performClick();
        deliver();
        // The foreground notification's content intent must open this screen's activity class.
        android.app.PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        assertEquals(Audio503505.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theSubmenusModesAreKeptAcrossRestarts() {
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_on);
        // tearDown and start rebuild both the services and the screen, so the modes must come from
        // what was saved. They show in the service and in the repeat-one drawable.
        tearDown();
        start();

        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sharesTheNowPlayingTextAndOneTrack() {
        ((RecyclerView) view(R.id.recycler)).getChildAt(0).performClick();
        deliver();
        menu(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Tone 1", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 on row 3 shares that row, and for the stream the text holds the title and the
        // stream URI.
        contextMenu(3, 4);
        assertEquals("Listening to Stream tone http://localhost:8765/stream.ogg",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTheLiveStreamsShoutcastFiguresFromItsServer() throws Exception {
        serveStatusPage(200);
        Dialog dialog = trackInfo();
        // The title section joins the playlist title and the server's current song with a blank
        // line, written here as a literal newline pair.
        assertEquals("Stream tone\n\nPlaceholder tones - Stream tone 330 Hz", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("Listeners: 3 current, 2 unique"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void aFailedLiveStreamShowsOnlyTheSectionsWithValuesAndIsNotFetchedAgain() throws Exception {
        // A 500 status makes the fetch fail, so only the title and description sections remain.
        serveStatusPage(500);
        Dialog dialog = trackInfo();
        assertEquals("Stream tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        for (int id : new int[]{R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading, R.id.shoutcast_text})
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.description_text).getVisibility());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The second request uses the remembered failure: the page count stays at 1 and the dialog
        // still shows the title.
        dialog = trackInfo();
        assertEquals(1, pageRequests);
        assertTrue(dialog.isShowing());
        assertEquals("Stream tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void anAssetsTrackInfoLoadingWhenTheScreenIsRecreatedShowsOnceThePlaylistLoads() {
        PausedExecutorService executor = new PausedExecutorService();
        // The paused executor holds the load while state is saved with dialog 3 showing and the
        // activity is rebuilt. The dialog must show once deliver loads the list and the held task
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        contextMenu(0, 6);
        Bundle state = DeviceServices.savedStateShowingDialog(controller, 3);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio503505.class).setup(state);
        screen = controller.get();
        deliver();
        executor.runAll();
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertNotNull(info.findViewById(R.id.title_text));
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsARingtoneThroughTheWriteSettingsAndStoragePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_IGNORED sends the group 1 entry through the explanation dialog and then to the
        // write-settings page.
        writeSettings(AppOpsManager.MODE_IGNORED);
        contextMenu(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // A result code of 0 is enough here. With the op now allowed, the screen moves on and asks
        // for storage under request code 1.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The intent carries the row's AudioItem, the list's folder and type 1.
        Intent set = deliver();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Tone 1", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio503505/playlist_4", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(1, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

        // Once both are allowed, an alarm sound goes straight to the service; a live stream cannot be set.
        assertEquals(4, contextMenu(2, 3).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        // Group 2 on the live stream row starts no service and shows the toast instead.
        assertNull(contextMenu(3, 2));
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void decliningAPermissionStepSetsNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_IGNORED);
        contextMenu(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button ends the flow without opening the settings page.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        contextMenu(0, 2);
        // With settings allowed, the flow goes straight to the storage prompt, and denying it
        // under request code 2 starts nothing.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(deliver());
    }

    @Test
    public void followsTheServiceDrivenFromElsewhereAndWhenItComesBack() {
        // A play action with a track index plays index 2 without going through the screen, and the
        // bar must follow.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 2), 0, 1);
        idle();
        assertEquals("Tone 3", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        controller.pause().stop();
        // The service pauses while the screen is stopped. After the restart the screen must show
        // the play button and the time hidden by the blink.
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 1);
        idle();
        controller.restart().resume();
        idle();
        assertEquals("Tone 3", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
    }
}
