package com.mivorio.dev603083.app845499;

final class Audio503509$17
        implements TrackInfoCallback {
    final Audio503509 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. The fields and showingTrackInfo are all set
        // first, because showDialog(2) runs last.
        this$0.removeDialog(3);
        this$0.cancelTrackInfoRequest();
        this$0.trackInfoTitle = val$item.title;
        // A null result leaves artist, album and year as empty strings, not null.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoDialog();
        this$0.showDialog(2);
    }

    Audio503509$17(Audio503509 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }
}
