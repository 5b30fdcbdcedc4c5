/*
 * Shows dialog 2 of Audio503505 for an item using only its title and description, with artist,
 * album, year and shoutcast cleared. It first removes dialog 3 and cancels any pending track info
 * request, then resets the dialog before filling in the fields.
 */
package com.mivorio.dev603083.app845499;

final class ShowTrackInfoRunnable implements Runnable {
     final Audio503505 audio;
     final AudioItem item;

     ShowTrackInfoRunnable(Audio503505 audio, AudioItem item) {
          this.audio = audio;
          this.item = item;
     }

     @Override
     public final void run() {
          this.audio.removeDialog(3);
          this.audio.cancelTrackInfoRequest();
          this.audio.resetTrackInfoDialog();
          this.audio.trackInfoTitle = this.item.title;
          this.audio.trackInfoArtist = "";
          this.audio.trackInfoAlbum = "";
          this.audio.trackInfoYear = "";
          this.audio.trackInfoShoutcast = "";
          this.audio.trackInfoDescription = this.item.description;
          this.audio.updateTrackInfoViews();
          this.audio.showingTrackInfo = true;
          this.audio.showDialog(2);
     }
}
