/*
 * Declares only the callback through which a track-info download hands back either parsed figures
 * or the failure's body and status code.
 */
package com.mivorio.dev603083.app845499;

/**
 * Holder of the listener a track-info download reports to.
 */
public class Downloader {
    public interface DownloadListener {
        void onDownloadResult(DownloadResult result);

        /** The download failed; body is what the server sent, if anything. */
        void onFailure(String body, int code);
    }
}
