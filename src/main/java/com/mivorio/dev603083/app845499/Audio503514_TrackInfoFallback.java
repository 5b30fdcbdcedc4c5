/*
 * Runnable that opens dialog 2 for one Audio503514 item without using its tags.
 */
package com.mivorio.dev603083.app845499;

final class Audio503514_TrackInfoFallback implements Runnable {

    final Audio503514 owner;

    final AudioItem item;

	Audio503514_TrackInfoFallback(Audio503514 audio503514, AudioItem item) {
		this.owner = audio503514;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback used when no track info is available: it shows only the item's title and
		// description, with the other fields empty.
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		// resetTrackInfoDialog runs here before the fields are set, while the tags callback runs
		// it after updateTrackInfoViews.
		owner.resetTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";					
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;				
		owner.updateTrackInfoViews();						
		owner.showingTrackInfo = true;
		owner.showDialog(2);		
	}

}
