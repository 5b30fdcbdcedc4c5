package com.mivorio.dev603083.app845499;

/**
 * Shows dialog 2 using only the item's title and url, with every track field empty.
 */
final class Audio503476$18 implements Runnable {

	final Audio503476 this$0;
	final AudioItem val$item;

	Audio503476$18(Audio503476 paramAudio, AudioItem paramAudioItem) {
		this$0 = paramAudio;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.cancelTrackInfoRequest();
		this.this$0.resetTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackTitle = "";
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.coverUrl = "";
		this.this$0.streamUrl = this.val$item.uri;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
