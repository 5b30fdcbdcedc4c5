/*
 * Tag callback for one Audio503509 item: it stops the pending lookup, copies the tags or blanks
 * into the screen's info fields, refreshes the views and opens dialog 2. The title and description
 * always come from the item, never from the tags.
 */
package com.mivorio.dev603083.app845499;

final class Audio503509_TagsCallback
        implements TrackInfoCallback {
    final Audio503509 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. The fields and showingTrackInfo are all set
        // first, because showDialog(2) runs last.
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, not null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared on every call, since a tag result carries no stream figures.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }

    Audio503509_TagsCallback(Audio503509 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }
}
