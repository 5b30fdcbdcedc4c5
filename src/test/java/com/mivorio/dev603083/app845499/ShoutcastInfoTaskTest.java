package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {
    private HttpServer server;
    private String base;
    private int status = 200;
    private byte[] page;
    private final List<Object> reports = new ArrayList<>();

    @Before
    public void serveStubs() throws Exception {
        page = Files.readAllBytes(Paths.get("stubs/server/7.html"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            int code = exchange.getRequestURI().getPath().equals("/7.html") ? status : 404;
            exchange.sendResponseHeaders(code, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void run(TrackInfoCallback callback) throws Exception {
        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
        task.execute(base + "/stream.ogg");
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheFiguresOfTheStreamsStatusPage() throws Exception {
        run(new TrackInfoCallback() {
            @Override
            public void onHtml(String url, String html) {
                reports.add(url);
                reports.add(html);
            }

            @Override
            public void onTrackInfo(DownloadResult result) {
                reports.add(result);
            }
        });

        assertEquals(3, reports.size());
        assertEquals(base + "/7.html", reports.get(0));
        assertTrue(((String) reports.get(1)).contains("<body>3,1,12"));
        DownloadResult result = (DownloadResult) reports.get(2);
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(12, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Placeholder tones - Stream tone 330 Hz", result.getSongTitle());
    }

    @Test
    public void aFailedFetchReachesTheErrorAndByDefaultANullResult() throws Exception {
        status = 404;
        run(new TrackInfoCallback() {
            @Override
            public void onTrackInfoError(String message) {
                reports.add(message);
            }
        });
        assertEquals(1, reports.size());
        assertTrue(((String) reports.get(0)).contains("404"));

        reports.clear();
        TrackInfoCallback streamOnly = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(DownloadResult result) {
                reports.add(result == null ? "null" : result);
            }
        };
        run(streamOnly);
        streamOnly.onTrackInfo(new TrackInfo());
        assertEquals(2, reports.size());
        assertEquals("null", reports.get(0));
        assertSame(DownloadResult.empty(), reports.get(1));
    }

    @Test
    public void aPageThatIsNotAStatusPageIsAnError() throws Exception {
        page = "<html><body>Not Found</body></html>".getBytes("UTF-8");
        run(new TrackInfoCallback() {
            @Override
            public void onHtml(String url, String html) {
                reports.add(html);
            }

            @Override
            public void onTrackInfoError(String message) {
                reports.add("error");
            }
        });
        assertEquals(2, reports.size());
        assertEquals("<html><body>Not Found</body></html>", reports.get(0));
        assertEquals("error", reports.get(1));
    }
}
