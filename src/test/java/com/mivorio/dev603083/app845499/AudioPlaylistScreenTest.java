/*
 * Subclasses pass their screen class to the constructor and supply playlist(). setUp builds the
 * screen through its full lifecycle, hands its started intents to the services and starts the page
 * server; tearDown undoes these in reverse order.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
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
import java.util.concurrent.TimeUnit;

/**
 * What the tests of the playlist screens Audio503476 and Audio503502 share: the screen driven as the app runs
 * it (the intents it starts are handed to its playlist manager and to AudioService), a status page served on
 * the loopback address. The jobs of their shared base AudioPlaylistScreen are tested once, in Audio503476Test.
 */
public abstract class AudioPlaylistScreenTest<A extends MivorioActivity> {
    final Application app = RuntimeEnvironment.getApplication();
    private final Class<A> screenClass;
    DeviceServices services;
    ActivityController<A> controller;
    A screen;
    AudioService service;
    HttpServer server;
    byte[] page;

    AudioPlaylistScreenTest(Class<A> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        DeviceMedia.reportPlayableSources();
        // The AudioService instance kept here is the one the screen's intents reach when deliver
        // runs.
        services = new DeviceServices(app, AudioService.class);
        service = services.get(AudioService.class);
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        // Intents the screen starts during setup are handled before any test step begins.
        deliver();
        // The path is relative, so it is resolved against the directory the tests run in.
        page = Files.readAllBytes(Paths.get("stubs/server/7.html"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets the same page with status 200 and no Content-Type header.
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
        // The activity is taken down in lifecycle order before its services are destroyed.
        controller.pause().stop().destroy();
        services.destroy();
    }

    /** Hands the services the screen started their intents, until none is left. */
    void deliver() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        services.runStarted();
    }

    abstract Playlist playlist();

    /** Chooses Track info in the context menu of a row, and lets the lookup finish. */
    Dialog trackInfo(int index) throws Exception {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        assertTrue(screen.onContextItemSelected(item));
        // getDeclaredField looks only at fields declared in the concrete screen class, and without
        // setAccessible the field must be accessible from this package; null means no lookup was
        // started.
        TrackInfoTask task = (TrackInfoTask) screen.getClass().getDeclaredField("trackInfoTask").get(screen);
        if (task != null) {
            // Waits at most 10 seconds; a lookup still running then makes get throw and fails the
            // test.
            task.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Points the live stream entry at the status page server. */
    void serveTheStream() {
        // Entry 2 of the playlist is the live stream entry, which is pointed at the local server.
        playlist().getItem(2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream.ogg";
    }
}
