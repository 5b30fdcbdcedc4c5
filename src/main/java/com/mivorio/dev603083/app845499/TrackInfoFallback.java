/*
 * Shows dialog 2 with track info built only from the item's own title and description. It first
 * closes dialog 3, cancels the pending request and resets the dialog, then clears artist, album,
 * year and shoutcast and refreshes the views.
 */
package com.mivorio.dev603083.app845499;

final class TrackInfoFallback implements Runnable {
	final Audio503491 owner;
	final AudioItem item;

	TrackInfoFallback(Audio503491 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        // The reset comes before the fields are filled here, while TrackInfoLoadCallback resets
        // after updating the views.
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
