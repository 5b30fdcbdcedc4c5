/*
 * Downloads a URI to a file on the IntentService worker thread and reports each stage as a local
 * broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. Every broadcast carries a copy
 * of the request's extras. Cancel requests are handled in onStartCommand, on the main thread, so
 * they can act while a download is running. They set the volatile cancelled flag and the
 * listener's own flag. The shared fields fromUri and timestamp identify the current download, so a
 * cancel can be matched against it.
 */
package com.mivorio.dev603083.app845499;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread. Until a new request sets them, they still hold the previous request's values.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Read by onHandleIntent after downloadFile returns, to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;

    /**
     * Set in downloadFile for each download. The cancel paths set its own flag, which onProgress
     * returns to FileFetcher.
     */
    DownloadProgressListener progressListener;
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so that it exists before onStartCommand or the worker thread sends
        // anything.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set before the service is torn down, so the running download's next
        // onProgress call returns true.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs as each intent arrives, not when it is dequeued, so a cancel is not stuck in
        // the queue behind the download it targets.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev603083.app845499.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev603083.app845499.extra.TIMESTAMP", 0);

                // Ignore cancel requests that are older than the current download
                boolean timestampOk = true;
                // A zero timestamp on either side skips the check. For example, if the current
                // download is stamped 2000, a cancel stamped 1500 is ignored, while one stamped
                // 2000 or 2500 passes.
                if (timestamp != 0 && this.timestamp != 0) {
                    if (timestamp < this.timestamp) {
                        timestampOk = false;
                    }
                }
                // A null FROM_URI cancels whatever is running. An empty one never matches.
                // Otherwise the URI must equal the current download's URI and the timestamp check
                // must pass.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // The broadcast names the current download's URI, not the request's.
                    // stopSelf() without a start id asks the service to stop even if other
                    // requests are queued.
                    sendCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is passed on and queued for onHandleIntent, which skips
        // cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is no download request.
        if ("com.mivorio.dev603083.app845499.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // These are stored before the download starts, so that cancels arriving during it are
        // matched against this request.
        fromUri = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev603083.app845499.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev603083.app845499.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev603083.app845499.extra.OVERWRITE", true);

        // A missing source or destination is reported as ERROR and no download is started.
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The cancel flag is checked first, so a download that finished after a cancel still
        // reports CANCELLED. A null file means downloadFile has already sent ERROR.
        if (cancelled) {
            sendCancelled(fromUri, intent);
        } else if (downloadedFile != null) {
            String filePath = downloadedFile.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.mivorio.dev603083.app845499.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", fromUri);
            // TO_PATH is replaced by the resolved absolute path, which may include a file name
            // guessed from the URI.
            downloadedIntent.putExtra("com.mivorio.dev603083.app845499.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    /**
     * Returns the destination file when the download succeeds or when an existing file is kept.
     * Returns null after sending ERROR for an IOException. Throws IllegalArgumentException when no
     * file name can be derived.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File destinationFile = new File(toPath);
        if (destinationFile.isDirectory()) {
            // The toPath parameter is just the destination directory.
            // Guess the file name from the uri
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName != null) {
                destinationFile = new File(destinationFile, fileName);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // An existing file with overwrite false is returned untouched, so onHandleIntent sends
        // DOWNLOADED without any DOWNLOADING or PROGRESS broadcast.
        if (!overwrite && destinationFile.exists()) {
            return destinationFile;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in finally undoes the
                    // acquire. A failed acquire is only logged, and the download continues without
                    // the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String filePath = destinationFile.getAbsolutePath();
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.mivorio.dev603083.app845499.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    downloadingIntent.putExtras(sourceIntent.getExtras());
                }
                downloadingIntent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.mivorio.dev603083.app845499.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(downloadingIntent);

                // Stored in the field so that onStartCommand and onDestroy can reach it. Each
                // download gets a fresh listener with a copy of the request intent.
                progressListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));
                // The download runs synchronously on the worker thread. A failure surfaces as
                // IOException and ends in ERROR and null.
                FileFetcher.download(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return destinationFile;
            } catch (IOException e) {
                e.printStackTrace();
                sendError(fromUri, e.getMessage(), sourceIntent);
            }
        } finally {
            // Runs on every path, exceptions included. The lock is released only if it is held,
            // because the acquire may have failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void sendCancelled(String fromUri, Intent sourceIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev603083.app845499.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            // Copies the request's extras. FROM_URI is then overwritten with the URI passed in.
            cancelledIntent.putExtras(sourceIntent);
        }
        cancelledIntent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void sendError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev603083.app845499.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            errorIntent.putExtras(sourceIntent);
        }
        errorIntent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", fromUri);
        // The message may be null when it comes from an exception without one.
        errorIntent.putExtra("com.mivorio.dev603083.app845499.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    final class DownloadProgressListener implements FileFetcher.FetchListener {
        private String fromUri;
        private long totalBytes;
        boolean cancelled;
        private Intent requestIntent;

        DownloadProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never below 2 MB. For example, 100 MB gives 5 MB,
            // while 10 MB (0.5 MB) and an unknown total of 0 both give 2 MB.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2 /* 2MB */);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once the listener is cancelled, no more PROGRESS broadcasts are sent.
            if (!cancelled) {
                String fromUri = this.fromUri;
                long totalBytes = this.totalBytes;
                Intent requestIntent = this.requestIntent;
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.mivorio.dev603083.app845499.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    progressIntent.putExtras(requestIntent.getExtras());
                }
                progressIntent.putExtra("com.mivorio.dev603083.app845499.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.mivorio.dev603083.app845499.extra.PROGRESS_BYTES", progressBytes);
                progressIntent.putExtra("com.mivorio.dev603083.app845499.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
                // The flag is read again after the broadcast, so a cancel that arrived meanwhile
                // is returned at once.
                return cancelled;
            }
            return cancelled;
        }
    }
}
