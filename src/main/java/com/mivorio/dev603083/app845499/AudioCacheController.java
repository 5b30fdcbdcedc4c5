/*
 * Lets a screen read a track's cached progress and state by URI; StatusListener is what
 * AudioCacheMap.setStatus calls on each state change.
 */
package com.mivorio.dev603083.app845499;

/**
 * What a screen reads from the audio cache for a track: its saved play position and its state.
 */
public interface AudioCacheController {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }

    int getProgress(String uri);

    CacheItem.CacheState getStatus(String uri);
}
