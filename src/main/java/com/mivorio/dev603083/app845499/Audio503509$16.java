package com.mivorio.dev603083.app845499;

final class Audio503509$16
        implements DownloadCallbacks.DownloadListener {
    final Audio503509 this$0;
    final AudioItem val$item;

    @Override
    public final void onDownloaded(DownloadResult result) {
        Audio503509.access$2900(this$0, val$item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in downloadError. Any other error code is ignored
        // here.
        if (code == -3 || code == -1) {
            this$0.downloadError = message;
        }
    }

    Audio503509$16(Audio503509 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }
}
