/*
 * Tag callback for one Audio503514 item: the title and description come from the item, the artist,
 * album and year from the tags or as blanks, and dialog 2 opens afterwards.
 */
package com.mivorio.dev603083.app845499;

final class Audio503514_TagsCallback implements TrackInfoCallback {

    final Audio503514 owner;
    
    final AudioItem item;

	Audio503514_TagsCallback(Audio503514 audio503514, AudioItem item) {
		this.owner = audio503514;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Dialog 3 closes and the lookup is cancelled before any field changes.
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;					
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";					
		}
		// Cleared on every call, since a tag result carries no stream figures.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;				
		// Objects are initialised before the view is updated and the dialog is shown.
		owner.updateTrackInfoViews();						
		owner.showingTrackInfo = true;
		owner.resetTrackInfoDialog();
		owner.showDialog(2);
	}
}
