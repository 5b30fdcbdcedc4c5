package com.mivorio.dev603083.app845499;

final class Audio503476$17 implements TrackInfoCallback {

	final Audio503476 this$0;
	final AudioItem val$item;

	Audio503476$17(Audio503476 paramAudio, AudioItem paramAudioItem) {
		this$0 = paramAudio;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Dialog 3 is removed before dialog 2 is shown in both branches.
		this.this$0.removeDialog(3);
		this.this$0.cancelTrackInfoRequest();
		this.this$0.trackInfoTitle = this.val$item.title;
		if (paramTrackInfo != null) {
			this.this$0.trackTitle = paramTrackInfo.title;
			this.this$0.trackInfoArtist = paramTrackInfo.artist;
			this.this$0.trackInfoAlbum = paramTrackInfo.album;
			// The cover url is cleared even when track info is present.
			this.this$0.coverUrl = "";
			this.this$0.streamUrl = this.val$item.uri;
			this.this$0.updateTrackInfoViews();
			this.this$0.showingTrackInfo = true;
			this.this$0.resetTrackInfoDialog();
			this.this$0.showDialog(2);
			return;
		}
		// Without track info the fields are emptied but dialog 2 still opens with the item's url.
		this.this$0.trackTitle = "";
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.coverUrl = "";
		this.this$0.streamUrl = this.val$item.uri;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.resetTrackInfoDialog();
		this.this$0.showDialog(2);
	}

}
