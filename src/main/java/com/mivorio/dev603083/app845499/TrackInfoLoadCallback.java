/*
 * Fills the owner's track info fields from a lookup result and opens dialog 2, after closing
 * dialog 3 and cancelling the request. Title and description always come from the item, and
 * shoutcast is always blank.
 */
package com.mivorio.dev603083.app845499;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio503491 owner;
	final AudioItem item;

	TrackInfoLoadCallback(Audio503491 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // The dialog is reset after the views are updated and just before dialog 2 is shown.
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }
}
