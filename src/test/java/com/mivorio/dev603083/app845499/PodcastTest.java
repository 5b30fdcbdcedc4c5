/*
 * Drives the podcast list activity end to end against a local HttpServer. The server answers each
 * path from the served map first, then from a file under stubs/server, and records every path it
 * is asked for. AsyncTasks wait on a paused executor and started services are run by hand through
 * DeviceServices, so runStartedServices has to be called after each action before any result is
 * checked. Each test opens the screen, acts through rows, context menus, control buttons or the
 * options menu, and checks AudioService state, cache items, started intents or toasts. setUp
 * removes the saved playlist so that every test begins with a feed fetch.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The podcast list, with stubs/server/ (the feed and its episodes) served on 127.0.0.1:8765. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    /**
     * Package prefix used to build the class names, actions and extra keys that the app's
     * components compare against.
     */
    private static final String P = "com.mivorio.dev603083.app845499.";
    /**
     * URI of the first row's enclosure in the stub feed; playback and cache checks use it as the
     * key.
     */
    private static final String EPISODE_1 = "http://localhost:8765/episode1.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Queued AsyncTasks do nothing until runAll is called, which lets a test observe state while a
     * fetch is still pending.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * Holds paths in arrival order. The freshness test compares its toString form, so an extra
     * request of any kind breaks that assertion.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Maps a path to a replacement body; once a test adds an entry, it overrides the file on disk
     * for the rest of that test.
     */
    private final Map<String, String> served = new HashMap<>();
    private HttpServer server;
    private DeviceServices services;
    private AudioService audio;
    private ActivityController<Podcast39908> screen;
    private Podcast39908 list;

    @Before
    public void setUp() throws Exception {
        DeviceMedia.reportPlayableSources();
        // Reports external storage as mounted to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every AsyncTask the app starts is routed through the paused executor instead of a
        // background thread.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            File file = new File("stubs/server", path);
            // The body comes from an override, then from an existing file, and otherwise is null.
            // A null body is answered with 404 and length -1, meaning no body.
            byte[] body = served.containsKey(path) ? served.get(path).getBytes("UTF-8")
                    : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            // Only paths ending in .ogg are labeled as audio; the feed and every other path are
            // sent as XML.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".ogg") ? "audio/ogg" : "text/xml");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            // Closing the body stream ends the exchange even when nothing was written.
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        // The cache service is bound through its START intent before the audio service instance is
        // fetched and kept for state checks.
        services = new DeviceServices(app, AudioService.class);
        services.bindFor(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        audio = services.get(AudioService.class);
        // Without the saved playlist file and the playlist preferences, open() must fetch the
        // feed, which the request-count test relies on.
        app.deleteFile("Podcast39908_playlist.json");
        app.getSharedPreferences(P + "Podcast39908.PlaylistManager", 0).edit().clear().commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Destroying a still-open screen can start services or tasks, so they are drained before
        // the service host is destroyed.
        if (screen != null) screen.pause().stop().destroy();
        runStartedServices();
        services.destroy();
        // Both cache map names are registered with null so no cache state from this test remains
        // under them.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Podcast39908_cache.dat", null);
    }

    /** Runs what the screen started, its AsyncTasks too, until nothing is left; a download's cancel reaches onStartCommand. */
    private void runStartedServices() {
        // Each pass idles the main looper and then runs queued tasks, restarting whenever a task
        // ran. A started service is taken only when both are empty, so work a task posts or a
        // service starts is handled in order. The loop returns once no started service is left.
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (executor.runAll() > 0) continue;
            if ((intent = shadowOf(app).getNextStartedService()) == null) return;
            // FileDownloader intents that carry an action go straight to onStartCommand with start
            // id 2. Action-less intents and all other services go through services.run.
            if (intent.getAction() != null && intent.getComponent().getClassName().equals(FileDownloader.class.getName()))
                services.get(FileDownloader.class).onStartCommand(intent, 0, 2);
            else services.run(intent);
        }
    }

    /**
     * Setting screen to null stops open() and tearDown from destroying it a second time. Services
     * started during destruction are then drained.
     */
    private void close() {
        screen.pause().stop().destroy();
        screen = null;
        runStartedServices();
    }

    private void open() {
        // Reopening replaces the current screen, so a test can check what a fresh activity loads
        // from saved state.
        if (screen != null) close();
        screen = Robolectric.buildActivity(Podcast39908.class).setup();
        list = screen.get();
        // Drains the feed fetch and the services started in setup, so the list is filled by the
        // time open returns.
        runStartedServices();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // An explicit measure and layout at 480x800 binds rows for the current adapter contents. A
        // position that gets no holder returns null, and reading itemView then throws.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * Builds the row's context menu as a long press would and keys the items by title in menu
     * order, so keySet().toString() lists the titles as they are shown. A repeated title keeps
     * only the later item.
     */
    private Map<String, MenuItem> contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(position).createContextMenu(menu);
        Map<String, MenuItem> items = new LinkedHashMap<>();
        for (int i = 0; i < menu.size(); i++) {
            items.put(menu.getItem(i).getTitle().toString(), menu.getItem(i));
        }
        return items;
    }

    private void select(int position, String title) {
        // A title missing from the menu yields null, which is passed on to onContextItemSelected
        // unchanged.
        list.onContextItemSelected(contextMenu(position).get(title));
        runStartedServices();
    }

    private void click(int id) {
        list.findViewById(id).performClick();
        runStartedServices();
    }

    @Test
    public void showsTheFeedsEpisodesAndATapOpensTheEpisodeScreen() {
        open();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Episode 2", rowText(1, R.id.row_title));
        assertEquals("The second episode: a middle tone.", rowText(1, R.id.row_description));

        // A row click starts the episode activity and passes the row's adapter position as
        // TRACK_INDEX.
        row(1).performClick();
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(P + "Podcast39908_Episode", episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void fetchesTheFeedOnceThenLoadsTheSavedListWhileFreshAndFetchesAgainWhenStaleOrOnRefresh() {
        open();
        // The second open loads the saved list, so only one feed request is recorded.
        open();
        assertEquals("[/feed.xml]", requests.toString());
        assertEquals(3, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());

        close();
        // Backdating the saved playlist by 25 hours makes it stale, so the next open fetches
        // again. setLastModified returns false if the file was never written.
        assertTrue(app.getFileStreamPath("Podcast39908_playlist.json").setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        open();
        assertEquals("[/feed.xml, /feed.xml]", requests.toString());

        // A one-item feed replaces the stub, and after the refresh the first row shows its title.
        served.put("/feed.xml", "<rss><channel><item><title>New</title><enclosure url=\"" + EPISODE_1 + "\"/></item></channel></rss>");
        shadowOf(list).clickMenuItem(R.id.refresh);
        runStartedServices();
        assertEquals("New", rowText(0, R.id.row_title));
    }

    @Test
    public void theControlBarPlaysPausesSkipsAndStops() {
        open();
        // Streaming row 0 starts playback of the first episode's URI.
        select(0, "Stream");
        assertEquals(AudioService.PlayState.Playing, audio.getPlayState());
        assertEquals(EPISODE_1, audio.getCurrentItem().uri);

        click(R.id.pause);
        assertEquals(AudioService.PlayState.Paused, audio.getPlayState());
        click(R.id.play);
        assertEquals(AudioService.PlayState.Playing, audio.getPlayState());
        // Next and previous step through the playlist in feed order, from Episode 1 to Episode 2
        // and back.
        click(R.id.next);
        assertEquals("Episode 2", audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Episode 1", audio.getCurrentItem().title);
        click(R.id.stop);
        assertEquals(AudioService.PlayState.Stopped, audio.getPlayState());
    }

    @Test
    public void theRepeatButtonStepsThroughTheModes() {
        open();
        // Each tap advances the mode: OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
    }

    @Test
    public void theContextMenuDownloadsPlaysAndDeletesAnEpisode() {
        open();
        // The menu follows cache and play state. An idle, undownloaded episode offers downloads; a
        // downloaded one offers Play and Delete; a playing one offers Pause, Stop and Rewind.
        assertEquals("[Download and play, Download, Stream, Share]", contextMenu(0).keySet().toString());
        select(0, "Download");
        AudioCacheService cacheService = services.get(AudioCacheService.class);
        assertTrue(cacheService.getItem(EPISODE_1).downloaded);
        assertEquals("[Play, Delete downloaded file, Share]", contextMenu(0).keySet().toString());

        select(0, "Play");
        assertEquals(AudioService.PlayState.Playing, audio.getPlayState());
        assertEquals("[Pause, Stop, Rewind, Delete downloaded file, Share]", contextMenu(0).keySet().toString());
        select(0, "Pause");
        assertEquals(AudioService.PlayState.Paused, audio.getPlayState());
        select(0, "Stop");
        assertEquals(AudioService.PlayState.Stopped, audio.getPlayState());

        select(0, "Delete downloaded file");
        assertFalse(cacheService.getItem(EPISODE_1).downloaded);
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(contextMenu(0).containsKey("Download"));

        // On row 1, one choice both caches the second episode and switches playback to it.
        select(1, "Download and play");
        assertTrue(cacheService.getItem("http://localhost:8765/episode2.ogg").downloaded);
        assertEquals("Episode 2", audio.getCurrentItem().title);
        assertEquals(AudioService.PlayState.Playing, audio.getPlayState());
    }

    @Test
    public void theContextMenuCancelsARunningDownload() {
        open();
        AudioCacheService cacheService = services.get(AudioCacheService.class);
        // Forcing DOWNLOADING status makes the Cancel entry appear without running a real
        // download.
        cacheService.setStatus(EPISODE_1, CacheItem.CacheState.DOWNLOADING);
        assertTrue(contextMenu(0).containsKey("Cancel download"));
        // Selected without draining, so the cancel intent stays queued and can be read back below.
        list.onContextItemSelected(contextMenu(0).get("Cancel download"));
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EPISODE_1, cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void theContextMenuRewindsAndShares() {
        open();
        AudioCacheService cacheService = services.get(AudioCacheService.class);
        // A stored progress of 5000 lets the check see Rewind set it back to 0.
        cacheService.setProgress(EPISODE_1, 5000);
        select(0, "Rewind");
        assertEquals(0, cacheService.getProgress(EPISODE_1));

        select(1, "Share");
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches(
                "Listening to Episode 2 \\(Guest, Mivorio Podcast, Dec 8(, 2026)?\\) http://localhost:8765/episode2.ogg"));
    }

    @Test
    public void theOptionsMenuGoesToTheCurrentTrackSetsRepeatSharesStopsAndOpensPreferences() {
        open();
        // Streaming row 2 makes it the current track, so goto_current_track opens the episode
        // screen at index 2.
        select(2, "Stream");
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(P + "Podcast39908_Episode", episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));

        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        shadowOf(list).clickMenuItem(R.id.share);
        // The options-menu share text holds only the title and URI, unlike the row share with its
        // details.
        assertEquals("Listening to Episode 3 http://localhost:8765/episode3.ogg",
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(list).clickMenuItem(R.id.stop);
        // Clicking a menu item does not drain the queue, so runStartedServices runs before the
        // state check.
        runStartedServices();
        assertEquals(AudioService.PlayState.Stopped, audio.getPlayState());

        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnreadableFeedOnRefreshKeepsTheListAndStopsTheRefresh() {
        open();
        // A channel that is never closed makes the feed unparseable.
        served.put("/feed.xml", "<rss><channel></rss>");
        MenuItem refresh = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(list).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the fetch waits on the paused
        // executor. Running the fetch collapses it even though parsing failed, and the old rows
        // stay.
        assertTrue(refresh.isActionViewExpanded());
        runStartedServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Episode 1", rowText(0, R.id.row_title));
    }
}
