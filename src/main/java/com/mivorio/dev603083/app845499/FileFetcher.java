/*
 * Streams an HTTP response body into a file after checking the status code and the Content-Type,
 * so a refusal happens before the file exists. The FetchListener supplies the chunk size, receives
 * the total length, and gets progress calls whose return value can cancel. Any exception or cancel
 * after the file is opened deletes it, and the connection is disconnected in every case.
 */
package com.mivorio.dev603083.app845499;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL over HTTP into a file, reporting progress to a FetchListener every chunk. A
 * refused MIME type, an HTTP error or a cancel leaves no file behind.
 */
public class FileFetcher {
    public interface FetchListener {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to cancel the fetch. */
        boolean onProgress(long progressBytes);
    }

    public static void download(String fromUri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                FetchListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped, so "audio/mpeg; charset=x" is compared as
                // "audio/mpeg".
                mimeType = mimeType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                }
            }
            // An unknown length (-1) is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // A report fires the first time the count reaches the threshold, which then moves
                // one chunk past the current count. With a chunk size of 10000 and 8192-byte
                // reads, the first report comes at 16384 and the next threshold is 26384.
                long nextProgress = listener.getChunkSize();
                boolean cancelled = false;
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextProgress) {
                        cancelled = listener.onProgress(bytes);
                        nextProgress = bytes + listener.getChunkSize();
                    }
                }
                // Unless already cancelled, one more call reports the final count; returning true
                // there still counts as a cancel and deletes the finished file.
                complete = !cancelled && !listener.onProgress(bytes);
            } finally {
                out.close();
                in.close();
                // Also reached when a read or write throws, so the partial file is removed before
                // the exception propagates.
                if (!complete) {
                    dest.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
