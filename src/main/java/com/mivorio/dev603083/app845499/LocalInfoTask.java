/*
 * Gives TrackInfoTask.readTags a DataSource that points a MediaMetadataRetriever at the first path
 * passed to execute.
 */
package com.mivorio.dev603083.app845499;

import android.media.MediaMetadataRetriever;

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
    protected Object doInBackground(final String... paths) {
        return readTags(new DataSource() {
            @Override
            public void open(MediaMetadataRetriever retriever) {
                // A "://" marks a URL, which goes to the overload that takes request headers (here
                // an empty map); anything else is read as a plain file path.
                if (paths[0].contains("://"))
                    retriever.setDataSource(paths[0], new HashMap<String, String>());
                else
                    retriever.setDataSource(paths[0]);
            }
        });
    }
}
