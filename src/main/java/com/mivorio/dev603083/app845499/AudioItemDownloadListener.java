package com.mivorio.dev603083.app845499;

final class AudioItemDownloadListener implements Downloader.DownloadListener {
	final Audio503491 owner;
	final AudioItem item;

	AudioItemDownloadListener(Audio503491 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
    public final void onDownloadResult(DownloadResult downloadResult) {
        owner.handleDownloadResult(item, downloadResult);
    }

    @Override
    public final void onResponse(String bodyString, int responseCode) {
        // Only bodies for response codes -3 and -1 are kept in lastBadHtml. Other codes leave it
        // unchanged.
        if (responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = bodyString;
		}
    }
}
