package com.mivorio.dev603083.app845499;

final class Audio503476$16 implements Downloader.DownloadListener {

	final Audio503476 this$0;
	final AudioItem val$item;

	Audio503476$16(Audio503476 paramAudio, AudioItem paramAudioItem) {
		this$0 = paramAudio;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onDownloadResult(DownloadResult paramDownloadResult) {
		// Hands the result back to the outer activity together with the item it was requested for.
		this.this$0.showTrackInfo(this.val$item,
				paramDownloadResult);
	}

	// keeps the message only for the error codes -3 and -1
	@Override
	public final void onFailure(String paramString, int paramInt) {
		// Any other code leaves an earlier lastBadHtml unchanged.
		if ((paramInt == -3) || (paramInt == -1))
			this.this$0.lastBadHtml = paramString;
	}
}
