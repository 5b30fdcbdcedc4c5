package com.mivorio.dev603083.app845499;

final class Audio503509$18
        implements Runnable {
    final Audio503509 this$0;
    final AudioItem val$item;

    @Override
    public final void run() {
        // Same result as a lookup with no track info: only title and description are filled.
        // Unlike $17, resetTrackInfoDialog runs before the fields are set.
        this$0.removeDialog(3);
        this$0.cancelTrackInfoRequest();
        this$0.resetTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio503509$18(Audio503509 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }
}
