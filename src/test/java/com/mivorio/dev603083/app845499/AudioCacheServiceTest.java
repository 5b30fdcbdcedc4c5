/*
 * Drives AudioCacheService and its FileDownloader under Robolectric against a local HTTP server
 * that always returns the same 3 MiB byte pattern, then checks the broadcasts, notification
 * progress, cache map state and files that result. Each test starts work through the service, and
 * runStartedServices then acts as the system would: it drains the main looper, the paused
 * AsyncTask executor and the queue of started services, handing each intent to the matching
 * service until nothing is left. One receiver records every cache and downloader broadcast in
 * order, so last(action) can read the newest one. At each progress broadcast it also records the
 * progress shown in the download notification. A /slow path and two latches hold a response
 * mid-transfer so it can be cancelled, and the last tests call AudioCacheMap directly.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev603083.app845499.";
    /**
     * setUp fills this with the low byte of each index, so 3 * 1024 * 1024 = 3145728 bytes repeat
     * 0..255; a truncated or shifted download fails the byte-for-byte comparison.
     */
    private static final byte[] TRACK = new byte[3 * 1024 * 1024];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Intent> otherServices = new ArrayList<>();
    /**
     * One entry per PROGRESS broadcast: the progress in the download notification at that moment,
     * or -1 when no notification with that id is posted.
     */
    private final List<Integer> notifiedProgress = new ArrayList<>();
    /**
     * Installed as the AsyncTask executor in setUp, so background tasks run only when
     * runStartedServices calls runAll, on the test thread and in a known order.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * Opened by the server once it has sent headers for a /slow path; the handler then waits on
     * cancelSent before writing the body, which keeps the download in progress while the test
     * cancels it.
     */
    private final CountDownLatch slowRequest = new CountDownLatch(1);
    private final CountDownLatch cancelSent = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Incremented on the server thread for every request; tests read it to prove that a cached
     * track, or a file that must not be overwritten, caused no fetch.
     */
    private int requests;
    private FileDownloader downloader;
    private ServiceController<AudioCacheService> controller;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < TRACK.length; i++) TRACK[i] = (byte) i;
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Port 0 lets the system pick a free port; url() reads the bound port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            // Paths ending in .html are labelled text/html so a refused type can be tested; every
            // other path is labelled audio/mpeg.
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is always the full track, even for .html, so the body is the
            // same bytes and only the Content-Type header differs.
            exchange.sendResponseHeaders(200, TRACK.length);
            if (path.startsWith("/slow")) {
                slowRequest.countDown();
                try {
                    cancelSent.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
        server.start();
        // One FileDownloader instance is kept for the whole test; runIntentService reuses it, so a
        // cancel sent later reaches the same instance that ran the download.
        downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        IntentFilter filter = new IntentFilter();
        // Any action a test reads with last() has to be listed here, or its broadcast is never
        // recorded.
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED",
                "SAVED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        for (String action : new String[]{"PROGRESS", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        // An intent matches a filter only if every category it carries is in the filter, so
        // broadcasts that carry the default category need this to be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                // The notification is read while the broadcast is handled, because the finished
                // download later stops the foreground state and the notification may be gone by
                // the time the test asserts.
                if (intent.getAction().endsWith("PROGRESS")) {
                    Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    notifiedProgress.add(shown == null ? -1 : shown.extras.getInt(Notification.EXTRA_PROGRESS));
                }
            }
        };
        // LocalBroadcastManager outlives a test: tearDown takes this test's receivers off it
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The map registered for a cache file is static and outlives the test; registering null
        // clears it, so the next test starts without a loaded audio_cache.dat.
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the services the app started, as the system would, until nothing is left to do. */
    private void runStartedServices() {
        while (true) {
            // Idling first delivers the broadcasts and callbacks already posted to the main thread
            // before any new work starts.
            shadowOf(Looper.getMainLooper()).idle();
            // When any background task ran, the loop starts over, because that task may have
            // posted main-thread work or started a service that has to be handled before the next
            // queued intent.
            if (executor.runAll() > 0) continue;
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // Intents that carry an action, such as a cancel, go through onStartCommand, where
                // the cancel test shows they take effect at once; intents without one are run
                // straight through onHandleIntent as a worker thread would.
                if (intent.getAction() != null) downloader.onStartCommand(intent, 0, 2);
                else runIntentService(downloader, intent);
            } else if (name.startsWith(P + "AudioCache") && !name.endsWith("AudioCacheService")) {
                try {
                    runIntentService((IntentService) Class.forName(name).newInstance(), intent);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            } else {
                // Any other started service, such as AudioService's PLAY sent by autoplay, is
                // recorded rather than run, so a test can check that it was started.
                otherServices.add(intent);
            }
        }
    }

    private void runIntentService(IntentService service, Intent intent) {
        if (service != downloader) {
            // A class created with newInstance is not attached to a context, so every service
            // except the shared downloader is rebuilt and created through Robolectric with the
            // intent before it handles that intent.
            service = Robolectric.buildIntentService(service.getClass(), intent).create().get();
        }
        try {
            // onHandleIntent is protected, so it is called by reflection; invoke still dispatches
            // to the subclass override, and anything the service throws comes back wrapped and is
            // rethrown unchecked.
            java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the newest broadcast whose action ends with the given suffix, or null when there is
     * none; "ERROR" alone matches both the cache and the downloader actions, so tests pass a
     * longer suffix to pick one.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(action)) found = intent;
        }
        return found;
    }

    private Intent downloadIntent(String uri) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        return intent.putExtra(P + "extra.FROM_URI", uri);
    }

    @Test
    public void downloadsByIntentWithProgressThenAnswersAlreadyInCache() throws Exception {
        String uri = url("/track.mp3");
        // The download request reaches the service through onStartCommand, as a startService call
        // from another component would.
        controller.withIntent(downloadIntent(uri)).startCommand(0, 1);
        runStartedServices();

        assertNotNull(last("DOWNLOADING"));
        assertFalse(notifiedProgress.isEmpty());
        // The last progress recorded must equal the full byte count, so the notification showed
        // the whole track as received before the download finished.
        assertEquals(TRACK.length, (int) notifiedProgress.get(notifiedProgress.size() - 1));
        String path = last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        AudioCacheService service = controller.get();
        assertTrue(service.getItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(shadowOf(service).isForegroundStopped());

        // a cached track is not fetched again, and its answer leaves no notification behind
        assertTrue(service.download(uri, false));
        runStartedServices();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // Still one request: the second download call was answered from the cache without
        // contacting the server.
        assertEquals(1, requests);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadStartedBeforeTheFirstCacheFileIsChosenIsKeptInIt() {
        AudioCacheService service = controller.get();
        String uri = url("/track.mp3");
        // The download is requested before any cache file is chosen; switching the file afterwards
        // must keep the pending entry.
        service.download(uri, false);
        service.switchFile("audio_cache.dat");
        runStartedServices();

        assertTrue(service.getItem(uri).downloaded);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void boundServiceDownloadsStartsAutoplaySavesReloadsAfterRestartAndMerges() throws Exception {
        // The service is reached the way a bound client reaches it, through the binder's reference
        // to it.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService service = (AudioCacheService) binder.serviceReference.get();
        service.switchFile("audio_cache.dat");
        runStartedServices();
        String uri = url("/track.mp3");
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        // The third argument turns autoplay on, and the PendingIntent starts AudioService's PLAY;
        // runStartedServices does not run AudioService, so the started intent shows up in
        // otherServices.
        service.download(uri, false, true, PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        runStartedServices();

        assertNotNull(last("DOWNLOADED"));
        assertEquals(P + "audio.action.PLAY", otherServices.get(0).getAction());
        assertEquals("audio_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));
        String path = service.getFilePath(uri);

        // the process ends: the registry is gone, the file stays
        controller.destroy();
        // Clears any intents still queued so the new service instance starts with an empty queue.
        shadowOf(app).clearStartedServices();
        AudioCacheService.registerMap("audio_cache.dat", null);
        // A second map with one QUEUED entry is written to its own file for loadAndMerge to read.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus(url("/other.mp3"), CacheItem.CacheState.QUEUED);
        try (FileOutputStream out = app.openFileOutput("Podcast39908_cache.dat", Context.MODE_PRIVATE)) {
            other.write(out);
        }
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.switchFile("audio_cache.dat");
        runStartedServices();
        assertTrue(service.getItem(uri).downloaded);
        assertEquals(path, service.getFilePath(uri));

        service.loadAndMerge("Podcast39908_cache.dat");
        runStartedServices();
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(url("/other.mp3")));
        assertTrue(service.getItem(uri).downloaded);
        // The merged file is deleted once its entries are taken in.
        assertFalse(app.getFileStreamPath("Podcast39908_cache.dat").exists());
    }

    @Test
    public void downloadFinishingUnderAnotherCacheFileIsRecordedInThatFileAndAFailingOneEndsItsNotification() throws Exception {
        AudioCacheService service = controller.get();
        service.switchFile("first.dat");
        runStartedServices();
        String uri = url("/track.mp3");
        service.download(uri, false);
        // The downloader's request is taken off the queue before the cache file is switched, so
        // the download runs and finishes while second.dat is current.
        Intent request = shadowOf(app).getNextStartedService();
        service.switchFile("second.dat");
        runIntentService(downloader, request);
        runStartedServices();

        assertEquals(uri, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The result was recorded in first.dat, not in the current map, which the test confirms by
        // reading first.dat back from storage.
        assertFalse(service.hasEntry(uri));
        AudioCacheMap first = new AudioCacheMap(10, null);
        try (java.io.InputStream in = app.openFileInput("first.dat")) {
            first.read(in);
        }
        assertTrue(first.getItem(uri).downloaded);
        assertTrue(shadowOf(service).isForegroundStopped());

        // A download of an .html page, which fails on its type, also finishes after a switch and
        // must still end the foreground notification.
        service.download(url("/page.html"), false);
        request = shadowOf(app).getNextStartedService();
        service.switchFile("first.dat");
        runIntentService(downloader, request);
        runStartedServices();
        assertTrue(shadowOf(service).isForegroundStopped());
        // tearDown clears only audio_cache.dat, so this test clears the two maps it registered
        // itself.
        AudioCacheService.registerMap("first.dat", null);
        AudioCacheService.registerMap("second.dat", null);
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        AudioCacheService service = controller.get();
        String uri = url("/slow.mp3");
        service.download(uri, false);
        Intent request = shadowOf(app).getNextStartedService();
        // The download runs on its own thread because the server blocks it until cancelSent opens;
        // on the test thread it would never return.
        Thread worker = new Thread(() -> runIntentService(downloader, request));
        worker.start();
        // Waits until the server has sent headers, so the cancel arrives mid-transfer.
        slowRequest.await();
        service.cancelDownload(uri);
        // Delivers the cancel through onStartCommand on the test thread while the worker thread is
        // still blocked in the transfer.
        runStartedServices();
        // Only then does the server send the body, letting the cancelled worker end so join
        // returns.
        cancelSent.countDown();
        worker.join();
        runStartedServices();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(uri));
        assertEquals("CANCELLED", last("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        // The partly written target file is removed after the cancel.
        assertFalse(new File(request.getStringExtra(P + "extra.TO_PATH")).exists());
        assertNull(last("DOWNLOADED"));
    }

    @Test
    public void deletesACachedFile() {
        AudioCacheService service = controller.get();
        String uri = url("/track.mp3");
        service.download(uri, false);
        runStartedServices();
        String path = service.getFilePath(uri);

        assertTrue(service.deleteCachedFile(uri));
        runStartedServices();
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(uri).downloaded);

        // a delete that ends after the service is destroyed is still reported
        service.download(uri, false);
        runStartedServices();
        // Cleared so that the DELETED found after destroy comes from this second delete and not
        // from the first one.
        broadcasts.clear();
        assertTrue(service.deleteCachedFile(uri));
        controller.destroy();
        runStartedServices();
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void refusedMimeTypeReachesTheScreensAsAnErrorWithItsMessage() {
        AudioCacheService service = controller.get();
        String uri = url("/page.html");
        service.download(uri, false);
        runStartedServices();

        // The full suffix picks the cache service's error and not the downloader's.
        Intent error = last("AudioCache.broadcast.ERROR");
        assertEquals(uri, error.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void overwriteOffKeepsAnExistingFileWhileTheDefaultFetchesAgain() throws Exception {
        File file = new File(app.getFilesDir(), "kept.mp3");
        Files.write(file.toPath(), new byte[]{1});
        Intent request = new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url("/track.mp3"))
                .putExtra(P + "extra.TO_PATH", file.getPath());

        // A copy carries OVERWRITE=false so the original request is left unchanged; with the file
        // already present nothing is fetched and the one-byte file stays.
        downloader.onHandleIntent(new Intent(request).putExtra(P + "extra.OVERWRITE", false));
        assertEquals(1, file.length());
        assertEquals(0, requests);
        // Without the extra the file is fetched again and replaced by the full track.
        downloader.onHandleIntent(request);
        assertEquals(TRACK.length, file.length());
    }

    @Test
    public void cancelOlderThanTheRunningDownloadIsIgnoredOneWithoutExtrasIsNotAndACancelIsNoDownload() {
        String uri = url("/track.mp3");
        // A finished download stamped 1000 is what later cancels are compared with.
        downloader.onHandleIntent(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", new File(app.getFilesDir(), "t.mp3").getPath())
                .putExtra(P + "extra.TIMESTAMP", 1000L));
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TIMESTAMP", 999L);

        // A cancel stamped 999 is older, so neither entry point reports a cancel or an error.
        downloader.onStartCommand(cancel, 0, 2);
        downloader.onHandleIntent(cancel);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(last("FileDownloader.broadcast.CANCELLED"));
        assertNull(last("FileDownloader.broadcast.ERROR"));

        // putExtra changes the same intent; stamped 1001 it is newer and is reported as CANCELLED
        // for the last download's uri.
        downloader.onStartCommand(cancel.putExtra(P + "extra.TIMESTAMP", 1001L), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(uri, last("FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));

        broadcasts.clear();
        // A cancel without any extras is not ignored; it reports the uri of the last download.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class), 0, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(uri, last("FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void fullMapDropsTheLeastRecentEntryAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, so a third entry forces one out; the listener records the uri and its third
        // argument.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + " " + ok));
        String path = map.createFilePath("http://h/a.mp3");
        // The parent directory is created here because the test writes the file itself.
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), new byte[]{1});
        map.setFilePath("http://h/a.mp3", path);
        map.setStatus("http://h/b.mp3", CacheItem.CacheState.QUEUED);
        // The third entry makes a.mp3, the least recently set, the one dropped: its entry and file
        // are removed and the listener sees it once, with true.
        map.setStatus("http://h/c.mp3", CacheItem.CacheState.QUEUED);

        assertFalse(map.hasEntry("http://h/a.mp3"));
        assertFalse(new File(path).exists());
        assertEquals(Collections.singletonList("http://h/a.mp3 true"), deleted);
    }

    @Test
    public void mergeTakesTheOtherEntriesButKeepsDownloadedOnes() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("http://h/a.mp3", CacheItem.CacheState.QUEUED);
        map.setDownloaded("http://h/b.mp3", true);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("http://h/a.mp3", CacheItem.CacheState.DOWNLOADING);
        other.setStatus("http://h/b.mp3", CacheItem.CacheState.NONE);
        other.setStatus("http://h/c.mp3", CacheItem.CacheState.PAUSED);

        // The other map's entries are taken: a.mp3 takes its DOWNLOADING status and c.mp3 is
        // added, but b.mp3 stays downloaded even though the other map has it as NONE.
        map.merge(other);
        assertEquals(CacheItem.CacheState.DOWNLOADING, map.getStatus("http://h/a.mp3"));
        assertTrue(map.getItem("http://h/b.mp3").downloaded);
        assertEquals(CacheItem.CacheState.PAUSED, map.getStatus("http://h/c.mp3"));
    }
}
