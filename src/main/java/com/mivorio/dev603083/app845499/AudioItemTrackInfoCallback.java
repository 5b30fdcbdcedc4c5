/*
 * Fills the track info fields of Audio503505 from a looked-up TrackInfo, then refreshes its views
 * and shows dialog 2 after removing dialog 3 and cancelling the pending request.
 */
package com.mivorio.dev603083.app845499;

/**
 * Shows the track info dialog for an audio item once its track info is known.
 */
final class AudioItemTrackInfoCallback implements TrackInfoCallback {
     final Audio503505 audio;
     final AudioItem item;

     AudioItemTrackInfoCallback(Audio503505 audio, AudioItem item) {
          this.audio = audio;
          this.item = item;
     }

     @Override
     public final void onTrackInfo(TrackInfo info) {
          this.audio.removeDialog(3);
          this.audio.cancelTrackInfoRequest();
          this.audio.trackInfoTitle = this.item.title;
          // A null result still opens the dialog, with the item's title and description and blank
          // artist, album and year.
          if (info != null) {
               this.audio.trackInfoArtist = info.artist;
               this.audio.trackInfoAlbum = info.album;
               this.audio.trackInfoYear = info.year;
          } else {
               this.audio.trackInfoArtist = "";
               this.audio.trackInfoAlbum = "";
               this.audio.trackInfoYear = "";
          }
          this.audio.trackInfoShoutcast = "";
          this.audio.trackInfoDescription = this.item.description;
          this.audio.updateTrackInfoViews();
          this.audio.showingTrackInfo = true;
          // The reset happens after the fields and views are updated, whereas
          // ShowTrackInfoRunnable resets before filling them.
          this.audio.resetTrackInfoDialog();
          this.audio.showDialog(2);
     }
}
