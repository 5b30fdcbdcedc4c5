/*
 * Fetches and parses on the AsyncTask worker thread. The page address and body are kept in fields,
 * so onPostExecute can hand them to onHtml before the base class dispatches the parsed result or
 * the exception.
 */
package com.mivorio.dev603083.app845499;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page (7.html on the stream's server) of a live stream, given the
 * stream's URL. The page's body is the comma list "current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate, song title". Reports onHtml, then
 * onTrackInfo(DownloadResult) or, when the page cannot be read or parsed, onTrackInfoError.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MS = 15000;

    private String pageUrl;
    private String html;

    public ShoutcastInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            URL page = new URL(new URL(urls[0]), "/7.html");
            pageUrl = page.toString();
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast servers hand the status page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                // Any status other than 200 becomes an IOException and so reaches
                // onTrackInfoError.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + pageUrl);
                html = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
            // Parse failures, including a NumberFormatException from a field that is not a number,
            // are caught below and returned in the same way as fetch failures.
            return parse(html);
        } catch (IOException | RuntimeException e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Called on success and on failure; pageUrl and html are still null if the task failed
        // before setting them.
        callback.onHtml(pageUrl, html);
        super.onPostExecute(result);
    }

    static DownloadResult parse(String html) throws IOException {
        // Tags are stripped first, and the split limit of 7 keeps commas inside the title, e.g.
        // "12,1,40,100,9,128,Band, Live" gives the title "Band, Live".
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // An empty page splits into one field, so it fails here as well.
        if (values.length < 7)
            throw new IOException("not a SHOUTcast status page");
        DownloadResult result = new DownloadResult();
        result.currentListeners = Integer.parseInt(values[0].trim());
        result.streamStatus = Integer.parseInt(values[1].trim());
        result.peakListeners = Integer.parseInt(values[2].trim());
        result.maxListeners = Integer.parseInt(values[3].trim());
        result.uniqueListeners = Integer.parseInt(values[4].trim());
        result.bitrate = Integer.parseInt(values[5].trim());
        result.songTitle = values[6].trim();
        return result;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
