/*
 * Plain holder that TrackInfoTask.readTags fills, with one retriever metadata key per field.
 */
package com.mivorio.dev603083.app845499;

/**
 * Tags read from an audio file (asset, local file or URL); a tag the file lacks stays null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
