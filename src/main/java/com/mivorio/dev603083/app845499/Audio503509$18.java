package com.mivorio.dev603083.app845499;

final class Audio503509$18
        implements Runnable {
    final Audio503509 this$0;
    final AudioItem val$item;

    @Override
    public final void run() {
        // Same result as a lookup with no track info: only title and description are filled.
        // Unlike $17, access$4700 runs before the fields are set.
        this$0.removeDialog(3);
        Audio503509.access$4500(this$0);
        Audio503509.access$4700(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audio503509.access$4300(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }

    Audio503509$18(Audio503509 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }
}
