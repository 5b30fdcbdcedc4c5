package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of the playlist screens Audio503476 and Audio503502, driven as the app runs them: the intents a
 * screen starts are handed to its playlist manager and to AudioService, a status page is served on the
 * loopback address.
 */
public abstract class AudioPlaylistScreenTest<A extends MivorioActivity> {
    final Application app = RuntimeEnvironment.getApplication();
    private final Class<A> screenClass;
    private final Class<? extends IntentService> managerClass;
    private final String playlistFile;
    DeviceServices services;
    ActivityController<A> controller;
    A screen;
    AudioService service;
    HttpServer server;
    byte[] page;

    AudioPlaylistScreenTest(Class<A> screenClass, Class<? extends IntentService> managerClass, String playlistFile) {
        this.screenClass = screenClass;
        this.managerClass = managerClass;
        this.playlistFile = playlistFile;
    }

    @Before
    public void setUp() throws Exception {
        DeviceMedia.reportPlayableSources();
        services = new DeviceServices(app, AudioService.class);
        service = services.get(AudioService.class);
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        deliver();
        page = Files.readAllBytes(Paths.get("stubs/server/7.html"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        controller.pause().stop().destroy();
        services.destroy();
    }

    /** Hands the services the screen started their intents, until none is left. */
    void deliver() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        services.runStarted();
    }

    String status() throws Exception {
        for (String name : new String[]{"getStatus", "readStatus"}) {
            try {
                return managerClass.getDeclaredMethod(name, android.content.ContextWrapper.class).invoke(null, app).toString();
            } catch (NoSuchMethodException e) {
                // the other manager's name
            }
        }
        throw new NoSuchMethodException();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        deliver();
    }

    abstract Playlist playlist();

    /** Chooses Track info in the context menu of a row, and lets the lookup finish. */
    Dialog trackInfo(int index) throws Exception {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        assertTrue(screen.onContextItemSelected(item));
        TrackInfoTask task = (TrackInfoTask) screen.getClass().getDeclaredField("trackInfoTask").get(screen);
        if (task != null) {
            task.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Points the live stream entry at the status page server. */
    void serveTheStream() {
        playlist().getItem(2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream.ogg";
    }

    @Test
    public void showsItsTracksFromTheArraysSavesThemLoadsThemAgainAndRefreshes() throws Exception {
        // First start: no saved copy, so the list is expanded from the arrays and saved.
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("SAVED", status());
        assertTrue(app.getFileStreamPath(playlistFile).exists());

        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        deliver();
        assertEquals("FRESH", status());
        assertEquals("Tone 554 Hz", playlist().getItem(1).title);

        controller.pause().stop();
        deliver();
        assertEquals("SAVED", status());
        controller.restart().resume();

        // Refresh: expanded from the arrays again, saved, and shown.
        Playlist before = playlist();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        deliver();
        assertEquals("SAVED", status());
        assertNotSame(before, playlist());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void aTappedTrackPlaysWithTheControlBar() throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        deliver();
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());
        assertEquals("Tone 440 Hz", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlayState.Paused, service.getPlayState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        click(R.id.play);
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0:06", text(R.id.time_current));

        click(R.id.next);
        assertEquals("Tone 554 Hz", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone 440 Hz", service.getCurrentItem().title);
    }

    @Test
    public void sharesTheNowPlayingText() throws Exception {
        PlaylistAdapter.AdapterClickListener rows = (PlaylistAdapter.AdapterClickListener) screen;
        rows.onPlaylistItemClick(1);
        deliver();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone 554 Hz", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
