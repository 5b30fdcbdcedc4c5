/*
 * Drives the podcast episode screen against a loopback HTTP server, with the app's AudioService,
 * AudioCacheService and FileDownloader run through DeviceServices. setUp serves a zero-filled 3
 * MiB file, hands a four-track remote playlist to Podcast39908_PlaylistManager and binds the
 * services; each test then opens the screen on one track. After each action pump drives the main
 * looper, the paused AsyncTask executor and started services until all are idle, so assertions see
 * the settled screen. The download-progress test instead runs the downloader on its own thread and
 * paces the server with two latches.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class Podcast39908EpisodeTest {
    private static final String P = "com.mivorio.dev603083.app845499.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * AsyncTasks queue here and run only when pump calls runAll.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * bodyStart holds back the whole slow response body; release holds back its last sixth.
     */
    private final CountDownLatch bodyStart = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String host;
    private DeviceServices services;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Podcast39908_Episode> controller;
    private Podcast39908_Episode screen;

    @Before
    public void setUp() throws Exception {
        DeviceMedia.reportPlayableSources();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(executor);
        File episode = File.createTempFile("episode", ".ogg");
        episode.deleteOnExit();
        // Zero bytes, long enough to be sent in two parts: 3 MiB is 3145728 bytes.
        Files.write(episode.toPath(), new byte[3 * 1024 * 1024]);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/missing")) {
                // The -1 sends the 404 with no body, so missing.ogg fails with the server's error.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] bytes = Files.readAllBytes(episode.toPath());
            exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // "slow" sends its body when the test says so, and its last sixth only when released
                boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
                if (slow) bodyStart.await();
                // Example: 3145728 * 5 / 6 = 2621440 bytes go out first, the remaining 524288 only
                // after release.
                int part = slow ? bytes.length * 5 / 6 : bytes.length;
                out.write(bytes, 0, part);
                out.flush();
                if (slow) release.await();
                out.write(bytes, part, bytes.length - part);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        // the loopback server on a free port, so runs beside another one (port 8765) do not collide
        host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // audio and cache below are the same instances the screen binds and starts.
        services = new DeviceServices(app, AudioService.class);
        services.bindFor(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        audio = services.get(AudioService.class);
        cache = services.get(AudioCacheService.class);

        Playlist playlist = new Playlist.PlaylistBuilder("Podcast39908/playlist_7", "Podcast").addTracks(
                new String[]{host + "episode1.ogg", host + "episode2.ogg", host + "slow.ogg", host + "missing.ogg"},
                new String[]{"Episode 1", "Episode 2", "Episode 3", "Episode 4"},
                new String[]{"First episode", "Second episode", "Third episode", "Fourth episode"},
                new String[]{"remote_file", "remote_file", "remote_file", "remote_file"}).build();
        playlist.getItem(1).publishDate = "Mon, 7 Dec 2026 10:00:00 +0000";
        // Example: a duration of 95 is shown as 1:35 and sets the seek bar's max to 95000.
        playlist.getItem(1).duration = 95;
        // The list hands its playlist over this way before it starts the episode screen.
        Podcast39908_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @After
    public void tearDown() {
        // Releasing both latches first lets any request still blocked in the server finish before
        // the server stops.
        bodyStart.countDown();
        release.countDown();
        controller.pause().stop().destroy();
        services.destroy();
        server.stop(0);
        // registerMap is static, so what it holds outlives the test; null goes in under both cache
        // file names.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Podcast39908_cache.dat", null);
    }

    /** Starts the screen as the list does (Podcast39908.openEpisode). */
    private void open(int track) {
        // setup runs create, start and resume; pump then lets the screen's startup work and the
        // services it started settle.
        controller = Robolectric.buildActivity(Podcast39908_Episode.class, episodeIntent(track)).setup();
        screen = controller.get();
        pump();
    }

    private Intent episodeIntent(int track) {
        return new Intent(app, Podcast39908_Episode.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("TRACK_INDEX", track);
    }

    /** Runs what the app started, its AsyncTasks too, until nothing is left; a download's cancel reaches onStartCommand. */
    private void pump() {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // An AsyncTask may post or start more work, so the loop goes back to the looper after
            // any ran.
            if (executor.runAll() > 0) continue;
            if ((intent = shadowOf(app).getNextStartedService()) == null) return;
            // Only FileDownloader intents that carry an action go to onStartCommand, with start id
            // 2; every other intent, including an action-less download request, goes through
            // DeviceServices.run.
            if (intent.getAction() != null && intent.getComponent().getClassName().equals(FileDownloader.class.getName()))
                services.get(FileDownloader.class).onStartCommand(intent, 0, 2);
            else services.run(intent);
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private MenuItem item(int id) {
        // Idles first so menu changes posted to the main looper apply before the item is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void select(int id) {
        // The handler gets the toolbar's item directly, with no menu click.
        screen.onOptionsItemSelected(item(id));
        pump();
    }

    private void awaitStatus(String regex) throws InterruptedException {
        // Polls up to 250 times 20 ms, about 5 seconds, idling the looper so status posted from
        // another thread reaches the view; on failure the message is the last text seen.
        for (int i = 0; i < 250 && !text(R.id.status_text).matches(regex); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(text(R.id.status_text), text(R.id.status_text).matches(regex));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    @Test
    public void showsTheEpisodeTheListOpened() {
        open(1);
        assertEquals("Episode 2", text(R.id.title_text));
        // Track index 1 of four tracks is shown one-based, as 2 of 4.
        assertEquals("2 of 4", text(R.id.track_text));
        assertTrue(shown(R.id.date_text));
        // The date is shown but reformatted: the raw zone suffix of publishDate must not appear.
        assertFalse(text(R.id.date_text).contains("+0000"));
        assertEquals("Second episode", text(R.id.description_text));
        assertEquals("1:35", text(R.id.time_total));
        assertEquals(95000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertFalse(shown(R.id.artist_text));
        assertEquals("", text(R.id.status_text));
    }

    @Test
    public void streamsInTheDefaultModeThenPausesSeeksRewindsAndStops() {
        open(0);
        // No play-mode preference is set, so play streams the remote URI.
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(host + "episode1.ogg", audio.getCurrentItem().uri);
        assertEquals("Playing", text(R.id.status_text));
        assertTrue(shown(R.id.pause));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser true makes it a user drag; the screen seeks the service to 30000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, audio.getCurrentPosition());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals("Paused", text(R.id.status_text));

        select(R.id.rewind);
        assertEquals(0, audio.getCurrentPosition());
        click(R.id.play);
        // After the rewind, play resumes from near 0, not from 30000.
        assertTrue(audio.getCurrentPosition() < 1000);

        select(R.id.stop);
        assertTrue(audio.isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void downloadsThenShowsAndDeletesTheCachedFile() {
        open(0);
        assertTrue(item(R.id.download).isVisible());
        assertFalse(item(R.id.delete).isVisible());
        // pump runs the download to its end, since the episode1 response is sent whole.
        select(R.id.download);
        assertEquals("Downloaded", text(R.id.status_text));
        assertFalse(item(R.id.download).isVisible());
        // the slip: Delete's visibility required the file to be both cached and not cached
        assertTrue(item(R.id.delete).isVisible());
        File file = new File(cache.getFilePath(host + "episode1.ogg"));
        assertTrue(file.exists());

        select(R.id.delete);
        assertFalse(file.exists());
        assertEquals("Deleted", text(R.id.status_text));
    }

    @Test
    public void offersToDeleteAnEpisodeDownloadedEarlierOnceTheCacheHasLoaded() throws Exception {
        String uri = host + "episode1.ogg";
        // The map written before the screen opens stands for an earlier download; no file exists
        // at its path, so the menu follows the map alone.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setFilePath(uri, "/episode1.ogg");
        saved.setDownloaded(uri, true);
        try (OutputStream out = app.openFileOutput("audio_cache.dat", 0)) {
            saved.write(out);
        }
        open(0);
        assertTrue(item(R.id.delete).isVisible());
        assertFalse(item(R.id.download).isVisible());
    }

    @Test
    public void showsTheProgressOfARunningDownloadAndCancelsIt() throws Exception {
        open(2);
        // Selected without pump, so started intents stay queued; those ahead of the download
        // request are taken and dropped, not run.
        screen.onOptionsItemSelected(item(R.id.download));
        Intent next = shadowOf(app).getNextStartedService();
        while (!next.getComponent().getClassName().equals(FileDownloader.class.getName())) next = shadowOf(app).getNextStartedService();
        Intent request = next;
        FileDownloader downloader = services.get(FileDownloader.class);
        // onHandleIntent blocks on the server's latches, so it runs on its own thread while this
        // one watches the status.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        awaitStatus("Downloading");
        bodyStart.countDown();
        // Before bodyStart no body byte has arrived; after it, 5/6 of the file arrives and a byte
        // count is shown.
        awaitStatus("Downloading .+ of .+");
        assertTrue(shown(R.id.download_progress));

        // The cancel reaches FileDownloader through pump's onStartCommand route while the worker
        // still waits for the last sixth.
        select(R.id.cancel_download);
        release.countDown();
        // Joining before pump makes sure the worker's final updates are posted before the looper
        // runs.
        worker.join();
        pump();
        assertEquals("Cancelled", text(R.id.status_text));
        // A cancelled download leaves no file at the cache path.
        assertFalse(new File(cache.getFilePath(host + "slow.ogg")).exists());
    }

    @Test
    public void aFailedDownloadShowsTheServersError() {
        open(3);
        select(R.id.download);
        // missing.ogg gets a 404; the status text appears in the assertion message on failure.
        assertTrue(text(R.id.status_text), text(R.id.status_text).startsWith("Error: "));
    }

    @Test
    public void playsInThePreferredModeDownloadingFirstThenFromTheCache() {
        // commit writes at once, so the screen reads DOWNLOAD_FIRST when it opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_FIRST").commit();
        open(0);
        click(R.id.play);
        // The first play only downloads the file; the second, with the file cached, plays it.
        assertFalse(audio.isPlaying());
        assertTrue(cache.hasFile(host + "episode1.ogg"));
        assertEquals("Downloaded", text(R.id.status_text));

        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(host + "episode1.ogg", audio.getCurrentItem().uri);
        assertTrue(audio.isPlayingLocalFile());
        // The player's data source is the cached file's path, while getCurrentItem still reports
        // the remote URI.
        assertEquals(DataSource.toDataSource(cache.getFilePath(host + "episode1.ogg")), shadowOf(audio.player.mediaPlayer).getDataSource());
    }

    @Test
    public void sharesTheEpisode() {
        open(1);
        select(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // Expected form: Listening to Episode 2 (...) followed by the episode URI; the part in
        // brackets is not checked.
        assertTrue(text, text.startsWith("Listening to Episode 2 (") && text.endsWith(") " + host + "episode2.ogg"));
    }

    @Test
    public void goesToTheCurrentTrackFromAnotherEpisode() {
        open(0);
        click(R.id.play);
        // Hidden while the screen shows the track being played.
        assertFalse(item(R.id.goto_current_track).isVisible());
        // controller.newIntent delivers the intent for track 1 to the running screen's
        // onNewIntent.
        controller.newIntent(episodeIntent(1));
        pump();
        assertEquals("Episode 2", text(R.id.title_text));
        assertTrue(item(R.id.goto_current_track).isVisible());

        select(R.id.goto_current_track);
        assertEquals("Episode 1", text(R.id.title_text));
        // Episode 1 kept playing, so the pause button shows.
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void opensThePreferences() {
        open(0);
        select(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Exactly one activity is started.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
