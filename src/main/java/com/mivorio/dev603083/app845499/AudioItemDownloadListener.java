/*
 * Passes a download's outcome for one audio item to whichever of its two possible targets it was
 * built with. The result goes to that target's showTrackInfo, and the body of certain failures is
 * kept in its lastBadHtml.
 */
package com.mivorio.dev603083.app845499;

/**
 * Receives the result of a download for an audio item, for Audio503491 (owner) or Audio503505 (audio).
 */
final class AudioItemDownloadListener implements Downloader.DownloadListener {
	/**
	 * Exactly one of owner and audio is non-null, depending on which constructor was used.
	 */
	final Audio503491 owner;
	final Audio503505 audio;
	final AudioItem item;

	AudioItemDownloadListener(Audio503491 owner, AudioItem item) {
		this.owner = owner;
		this.audio = null;
		this.item = item;
	}

     AudioItemDownloadListener(Audio503505 audio, AudioItem item) {
          this.owner = null;
          this.audio = audio;
          this.item = item;
     }

	@Override
    public final void onDownloadResult(DownloadResult downloadResult) {
        if (owner != null)
            owner.showTrackInfo(item, downloadResult);
        else
            this.audio.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onFailure(String bodyString, int responseCode) {
        // Only response codes -3 and -1 store the body; any other failure is ignored here.
        if (responseCode == -3 || responseCode == -1) {
            if (owner != null)
                owner.lastBadHtml = bodyString;
            else
                this.audio.lastBadHtml = bodyString;
		}
    }
}
