/*
 * Two ways to play a remote file; the constant names are stored as preference values, so renaming
 * a constant stops saved settings from matching.
 */
package com.mivorio.dev603083.app845499;

/**
 * How a remote file is played: streamed from its URL, or downloaded to the cache first. The names
 * are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlaybackMode {
    STREAM, DOWNLOAD_FIRST
}
