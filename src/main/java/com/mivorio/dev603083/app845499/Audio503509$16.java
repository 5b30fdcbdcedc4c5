package com.mivorio.dev603083.app845499;

final class Audio503509$16
        implements Downloader.DownloadListener {
    final Audio503509 this$0;
    final AudioItem val$item;

    @Override
    public final void onDownloadResult(DownloadResult result) {
        this$0.showTrackInfo(val$item, result);
    }

    @Override
    public final void onFailure(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Any other error code is ignored
        // here.
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = message;
        }
    }

    Audio503509$16(Audio503509 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }
}
