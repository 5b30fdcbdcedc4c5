/*
 * Listener a Downloader calls for one Audio503514 item; it forwards a result, or stores the page
 * text on the screen for two error codes.
 */
package com.mivorio.dev603083.app845499;

/**
 * Download listener for one item. On success it hands the result to owner.showTrackInfo.
 */
final class Audio503514_StatusPageListener implements Downloader.DownloadListener {	

    /**
     * Both fields are final and set once in the constructor, one listener per item.
     */
    final Audio503514 owner;
    
    final AudioItem item;

	Audio503514_StatusPageListener(Audio503514 audio503514, AudioItem item) {
		this.owner = audio503514;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(DownloadResult result) {				
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onFailure(String badHtml, int result) {
		// Only results -3 and -1 keep the returned HTML in owner.lastBadHtml. Other error results
		// are ignored.
		if (result == -3 || result == -1) {
			owner.lastBadHtml = badHtml;
		}
	}

}
