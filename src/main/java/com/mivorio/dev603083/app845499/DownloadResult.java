/*
 * Holds the numbers and song title read from a SHOUTcast status page. empty() always hands out the
 * same instance, which starts with every field at zero and the title as empty text.
 */
package com.mivorio.dev603083.app845499;

/**
 * The figures of a live stream's SHOUTcast status page (7.html).
 */
public class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult();

    /** Non-zero while the stream is on the air. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Package-private, so it is set from within this package; it starts as empty text rather than
     * null.
     */
    String songTitle = "";

    /** The one shared result that stands for "no figures"; callers compare with it by identity. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The song now on the air, never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
