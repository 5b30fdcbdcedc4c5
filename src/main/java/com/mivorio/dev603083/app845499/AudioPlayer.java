/*
 * Pairs a MediaPlayer with a flag that says whether its source is a live stream, which is used to
 * refuse seeking.
 */
package com.mivorio.dev603083.app845499;

import android.media.MediaPlayer;

/**
 * The media player of one track, and what it can do with its source (a live stream cannot seek).
 */
public class AudioPlayer {

    public enum MediaActionType { SEEK_TO }

    final MediaPlayer mediaPlayer;
    private final boolean liveStream;
    boolean prepared;

    AudioPlayer(MediaPlayer mediaPlayer, boolean liveStream) {
        this.mediaPlayer = mediaPlayer;
        this.liveStream = liveStream;
    }

    /**
     * The action is not inspected: every action, currently only SEEK_TO, is supported exactly when
     * the source is not live.
     */
    public boolean supports(MediaActionType action) {
        return !liveStream;
    }

    public void seekTo(int milliseconds) {
        mediaPlayer.seekTo(milliseconds);
    }
}
