/*
 * Holds one playlist track: its uri, its display metadata and the TrackType that says how to
 * interpret the uri. The is* predicates all read trackType, and isShareable combines the remote
 * kinds. Two items count as the same track when their uri and title match. The Parcelable methods
 * write and read the fields in one fixed order, with the type stored by its enum name.
 */
package com.mivorio.dev603083.app845499;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset name (relative to the playlist's audio folder), a
 * local file path or a URL, as its track type says.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of source, named by the entries of the *_track_types arrays.
     */
    public enum TrackType {
        /** a sound file in the app's assets */
        ASSET,
        /** a file on the device */
        LOCAL_FILE,
        /** a remote file that can be downloaded to the cache */
        REMOTE_FILE,
        /** a remote file that is always played from its URL */
        STREAM,
        /** a live stream (no duration, no seeking) */
        LIVE_STREAM,
        /** a feed whose entries become the tracks when the playlist is expanded */
        FEED;

        /**
         * LIVE_STREAM is the only constant for which this returns true.
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static TrackType fromName(String name) {
            // Trimming and upper-casing in Locale.US turns " feed " into FEED; a name that matches
            // no constant makes valueOf throw IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String publishDate;
    /** in seconds; 0 when unknown */
    public int duration;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * One shared blank item; rows compare against it, so no real item matches it.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return trackType == TrackType.LOCAL_FILE;
    }

    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE_FILE;
    }

    public boolean isDirectStream() {
        return trackType == TrackType.STREAM;
    }

    public boolean isLiveStream() {
        return trackType.isLiveStream();
    }

    /**
     * A remote uri, which can be added to a shared text.
     */
    public boolean isShareable() {
        return isDownloadable() || isDirectStream() || isLiveStream();
    }

    public boolean isSameItem(AudioItem other) {
        // Only uri and title are compared, so two items with different descriptions or types can
        // still match; TextUtils.equals treats two null values as equal.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two null items match, and a null item never matches a non-null one.
        return a == null ? b == null : a.isSameItem(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order must match the read order in createFromParcel exactly, or the fields
        // shift into one another.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(publishDate);
        out.writeInt(duration);
        // trackType must be set before parcelling, because its name is dereferenced here.
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments from left to right, so the three reads come back as uri,
            // title and description, in that order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.publishDate = in.readString();
            item.duration = in.readInt();
            // The exact constant name from name() is expected here, unlike the trimming fromName.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
