/*
 * Runnable that opens dialog 2 for one Audio503509 item when its tags are not used, with the info
 * fields filled from the item alone.
 */
package com.mivorio.dev603083.app845499;

final class Audio503509_TrackInfoFallback
        implements Runnable {
    final Audio503509 owner;
    final AudioItem item;

    @Override
    public final void run() {
        // Same result as a lookup with no track info: only title and description are filled.
        // Unlike Audio503509_TagsCallback, resetTrackInfoDialog runs before the fields are set.
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.resetTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs after every field is set and before showingTrackInfo and showDialog(2), so the
        // dialog opens with the fresh values.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio503509_TrackInfoFallback(Audio503509 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }
}
