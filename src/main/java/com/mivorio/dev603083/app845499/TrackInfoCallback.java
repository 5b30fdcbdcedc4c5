/*
 * Invoked from TrackInfoTask's onPreExecute and onPostExecute. A callback that overrides only
 * onTrackInfo(DownloadResult) still learns of tag reads and errors through the defaults.
 */
package com.mivorio.dev603083.app845499;

/**
 * Receives what a TrackInfoTask finds, on the main thread. Each method has a default, so a
 * callback overrides only the forms it uses: tags it does not read arrive as the empty stream
 * result, and an error arrives as "no tags" and so as a null stream result.
 */
public interface TrackInfoCallback {
    default void onPreTrackInfo() {
    }

    /** Figures of a live stream; null when the fetch failed. */
    default void onTrackInfo(DownloadResult result) {
    }

    /** Tags of a file; null when there are none. */
    default void onTrackInfo(TrackInfo info) {
        // The casts choose the overload, because a bare null would match both onTrackInfo methods.
        onTrackInfo(info == null ? (DownloadResult) null : DownloadResult.empty());
    }

    default void onTrackInfoError(String message) {
        // The default drops the message.
        onTrackInfo((TrackInfo) null);
    }

    /** The raw status page of a live stream; html is null when none was read. */
    default void onHtml(String url, String html) {
    }

    default void onProgressUpdate(Object[] values) {
    }
}
