package com.mivorio.dev603083.app845499;

/**
 * Receives the result of a download for an audio item.
 */
final class AudioItemDownloadListener implements Downloader.DownloadListener {
     final Audio503505 audio;
     final AudioItem item;

     AudioItemDownloadListener(Audio503505 audio, AudioItem item) {
          this.audio = audio;
          this.item = item;
     }

     /**
      * On success, track info is shown from the download result.
      */
     @Override
     public final void onSuccess(DownloadResult result) {
          this.audio.showTrackInfo(this.item, result);
     }

     @Override
     public final void onFailure(String result, int statusCode) {
          // The failure text is kept on audio.lastBadHtml only for status codes -3 and -1. Other
          // failures are ignored.
          if ((statusCode == -3) || (statusCode == -1))
               this.audio.lastBadHtml = result;
     }
}
