package com.mivorio.dev603083.app845499;

final class Audio503509$17
        implements TrackInfoCallback {
    final Audio503509 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. The fields and trackInfoShown are all set
        // first, because showDialog(2) runs last.
        this$0.removeDialog(3);
        Audio503509.access$4500(this$0);
        this$0.infoTitle = val$item.title;
        // A null result leaves artist, album and genre as empty strings, not null.
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoGenre = trackInfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audio503509.access$4300(this$0);
        this$0.trackInfoShown = true;
        Audio503509.access$4700(this$0);
        this$0.showDialog(2);
    }

    Audio503509$17(Audio503509 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }
}
