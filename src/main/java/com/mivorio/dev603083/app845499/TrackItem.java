package com.mivorio.dev603083.app845499;

/**
 * The track that a row shows, handed on to the row's click listener.
 */
public class TrackItem {
}
