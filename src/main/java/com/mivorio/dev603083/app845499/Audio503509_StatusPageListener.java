/*
 * Top-level listener that a Downloader is given for one Audio503509 item: a page it gets goes to
 * showTrackInfo with that item, and a failure may leave its text on the screen.
 */
package com.mivorio.dev603083.app845499;

final class Audio503509_StatusPageListener
        implements Downloader.DownloadListener {
    final Audio503509 owner;
    final AudioItem item;

    @Override
    public final void onDownloadResult(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onFailure(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Any other error code is ignored
        // here.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = message;
        }
    }

    Audio503509_StatusPageListener(Audio503509 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }
}
