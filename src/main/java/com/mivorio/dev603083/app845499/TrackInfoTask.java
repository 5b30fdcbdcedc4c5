/*
 * Subclasses supply doInBackground. This base class calls onPreTrackInfo before it runs and, after
 * it finishes, picks the callback method from the type of the returned object.
 */
package com.mivorio.dev603083.app845499;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up the information of one track in the background and reports it to its callback on the
 * main thread. doInBackground returns a DownloadResult, a TrackInfo or the Exception that ended it.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Object, Object> {
    final TrackInfoCallback callback;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onPreTrackInfo();
    }

    @Override
    protected void onPostExecute(Object result) {
        // Anything that is neither result type goes to onTrackInfoError, and so does a null
        // result; the message is null unless the result is an Exception.
        if (result instanceof DownloadResult)
            callback.onTrackInfo((DownloadResult) result);
        else if (result instanceof TrackInfo)
            callback.onTrackInfo((TrackInfo) result);
        else
            callback.onTrackInfoError(result instanceof Exception ? ((Exception) result).getMessage() : null);
    }

    /** Gives the retriever its data source. */
    interface DataSource {
        void open(MediaMetadataRetriever retriever);
    }

    /** Reads the tags of a data source: a TrackInfo, or the RuntimeException that ended it. */
    static Object readTags(DataSource source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A RuntimeException while opening, such as one from a bad data source, is returned
            // rather than thrown, so it reaches onTrackInfoError.
            source.open(retriever);
            TrackInfo info = new TrackInfo();
            // extractMetadata returns null for a key the file lacks, which leaves that field null.
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            return e;
        } finally {
            try {
                // Runs after the return value has been chosen; release is declared to throw
                // IOException, which is ignored so it cannot replace that value.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
