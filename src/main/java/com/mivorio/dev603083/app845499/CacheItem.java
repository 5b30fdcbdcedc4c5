/*
 * Holds one cached track's record: file name, download flag, state and progress. CacheState labels
 * each state with a string resource that is resolved for display.
 */
package com.mivorio.dev603083.app845499;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the cached file's name in the cache directory, whether the file
 * is downloaded, the entry's state and the saved play position.
 */
public class CacheItem {
    /**
     * The constant names travel in the STATUS extra and are read back with valueOf, so they must
     * keep their spelling.
     */
    public enum CacheState {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            // Resolved on each call, so the label follows the context's current language.
            return context.getString(labelId);
        }
    }

    /**
     * Shared by every caller of empty(), so changing its fields would change it for all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /**
     * Starts at -1 until a progress value is set.
     */
    public int progress = -1;

    /** The shared blank entry returned where there is no cache. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
