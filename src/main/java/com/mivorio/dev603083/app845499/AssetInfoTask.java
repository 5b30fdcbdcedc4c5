/*
 * Tag lookup for one asset: readTags gets a DataSource that points the retriever at the asset's
 * bytes, and the descriptor is always closed afterwards.
 */
package com.mivorio.dev603083.app845499;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track (opened with openFd, so stored uncompressed).
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed is read.
        final AssetFileDescriptor file = files[0];
        try {
            return readTags(new DataSource() {
                @Override
                public void open(MediaMetadataRetriever retriever) {
                    // The offset and length limit the retriever to the asset's slice of the shared
                    // file descriptor.
                    retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
            });
        } finally {
            // Runs in finally, whether readTags returns or throws; a close failure is ignored so
            // the tag result stands.
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }
}
