package com.mivorio.dev603083.app845499;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is neither an asset nor a live stream: a local file path or a
 * remote URL.
 */
public class LocalInfoTask extends TrackInfoTask<String> {
    public LocalInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (paths[0].contains("://"))
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            else
                retriever.setDataSource(paths[0]);
            return readTags(retriever);
        } catch (RuntimeException e) {
            return e;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
