package com.mivorio.dev603083.app845499;

final class Audio503476$16 implements DownloadCallbacks.DownloadListener {

	final Audio503476 this$0;
	final AudioItem val$item;

	Audio503476$16(Audio503476 paramAudio, AudioItem paramAudioItem) {
		this$0 = paramAudio;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onResult(DownloadResult paramDownloadResult) {
		// Hands the result back to the outer activity together with the item it was requested for.
		Audio503476.access$2900(this.this$0, this.val$item,
				paramDownloadResult);
	}

	// keeps the message only for the error codes -3 and -1
	@Override
	public final void onStatus(String paramString, int paramInt) {
		// Any other code leaves an earlier downloadError unchanged.
		if ((paramInt == -3) || (paramInt == -1))
			this.this$0.downloadError = paramString;
	}
}
