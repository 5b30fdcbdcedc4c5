/*
 * Holds the tracks of one playlist with its metadata, current index and modes, and moves the index
 * through a play order: the track indexes in sequence, or a stored random order under SHUFFLE.
 * PlaylistBuilder assembles a playlist from parallel resource arrays, fetching RSS feeds for feed
 * entries, and PlaylistLoader saves and restores one as JSON in the app's private files. Both
 * helpers keep a volatile LoaderState so another thread can cancel them mid-run; build and load
 * then give partial or no results.
 */
package com.mivorio.dev603083.app845499;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index and the repeat, shuffle and advance modes that
 * decide which track comes next.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Whether the service goes on to the next track when one ends. */
    public enum AdvanceMode { AUTOMATIC, MANUAL }

    /** Why the index moves: the user asked, or the track ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** Key of the playlist, e.g. "Audio503491/playlist_2"; also the asset folder of its tracks. */
    public String id;
    /**
     * build sets it to the same value as id; the JSON stores the two separately.
     */
    public String audioFolder;
    /** The screen that shows this playlist. */
    public String activityClassName;
    /** First segment of the id: the screen the playlist comes from. */
    public String sourceName;
    /**
     * Saved under the JSON key "playerState", not "playState"; load reads the same key.
     */
    public AudioService.PlayState playState = AudioService.PlayState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    public String title;
    public String description;
    public String coverImage;
    public String author;
    public String copyright;

    /**
     * A track's index is its position in this list; the builder's order is kept and nothing here
     * reorders it.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** The indexes in the order shuffle() drew; the tracks keep their own indexes. */
    private final List<Integer> playOrder = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex and the JSON load take any value, and getItem
     * turns one out of range into null.
     */
    private int currentIndex = -1;

    /**
     * True when an entry names a feed or a web address, whose content can change, so the playlist is
     * loaded or expanded (and refreshed) by its manager rather than built at once.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        // types and files are parallel arrays, and files needs at least as many entries as types.
        // An entry whose type is FEED, or whose file is an http or https address, makes the whole
        // list expandable.
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.FEED || URLUtil.isNetworkUrl(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before the screens compare their playlist with the service's; nothing to prepare.
     */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, so two playlists with null ids count as the same; tracks and order
        // are not looked at.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Tracks are compared pairwise with isSameItem at each index before the orders are
        // compared.
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        // Under SHUFFLE, getPlayOrder draws a new order for either playlist whose stored order's
        // size differs from its track count, so this comparison can change playOrder as a side
        // effect.
        return getPlayOrder().equals(other.getPlayOrder());
    }

    /**
     * Draws a random play order, which starts with the current track; the current track stays
     * current and every track keeps its index.
     */
    public void shuffle() {
        // Example: five tracks with current index 2 collect [0, 1, 3, 4], which shuffle to, say,
        // [3, 0, 4, 1]; 2 is then put first, giving [2, 3, 0, 4, 1]. With no valid current index,
        // every index is shuffled and none is put first.
        playOrder.clear();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                playOrder.add(i);
            }
        }
        Collections.shuffle(playOrder);
        if (isValidIndex(currentIndex)) {
            playOrder.add(0, currentIndex);
        }
    }

    /**
     * The indexes in the order they play: under SHUFFLE the drawn order (drawn now if there is
     * none yet), else the tracks' own.
     */
    private List<Integer> getPlayOrder() {
        // An order whose size differs from the track count, as when none has been drawn yet or one
        // restored from JSON no longer fits, is redrawn around the current track.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (playOrder.size() != items.size()) {
                shuffle();
            }
            return playOrder;
        }
        // The sequential order is rebuilt on every call, so playOrder keeps the last shuffle, and
        // switching back to SHUFFLE reuses it while the track count still matches.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** The first track of the play order that can be played, or -1. */
    public int getFirstPlayableIndex() {
        // Walks the play order, so under SHUFFLE the first candidate is the first drawn index,
        // which is the current track when that one is valid.
        for (int index : getPlayOrder()) {
            if (isPlayable(index)) {
                return index;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        // A track counts as playable only with a non-empty uri and a type other than FEED, since
        // feed entries are expanded into tracks rather than played.
        return item != null && !TextUtils.isEmpty(item.uri) && item.trackType != AudioItem.TrackType.FEED;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match; a duplicate later in the list is never found.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals matches null to null, so a null uri finds the first track that has
            // none.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves back one track of the play order. Before the first track the list wraps to the last
     * one when all tracks repeat, and stays on the first otherwise.
     */
    public void previous() {
        List<Integer> order = getPlayOrder();
        // indexOf gives -1 when the current index is not in the order, as with -1 for no current
        // track.
        int position = order.indexOf(currentIndex);
        // Example with order [2, 3, 0, 4, 1]: from 3 it moves to 2; from 2, the first, it wraps to
        // 1 under ALL_TRACKS and stays on 2 otherwise; with no current track it likewise lands on
        // the last or the first entry.
        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (order.isEmpty()) {
            currentIndex = -1;
        } else {
            currentIndex = order.get(repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0);
        }
    }

    /**
     * Moves on one track of the play order. A track that ended repeats itself in ONE_TRACK mode.
     * After the last track the list wraps to the first when all tracks repeat; otherwise no track
     * is current (-1) and playback ends.
     */
    public void advance(AdvanceReason reason) {
        // Only a track that ended repeats; a MANUAL advance moves on even in ONE_TRACK mode.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        }
        List<Integer> order = getPlayOrder();
        int position = order.indexOf(currentIndex);
        // With no current track position is -1, so the first entry of the order is picked. Example
        // with order [2, 3, 0, 4, 1]: from 4 it moves to 1; from 1, the last, it wraps to 2 under
        // ALL_TRACKS and becomes -1 otherwise.
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !order.isEmpty()) {
            currentIndex = order.get(0);
        } else {
            currentIndex = -1;
        }
    }

    /**
     * Builds a playlist: in a screen from its four track arrays, in a playlist manager from the
     * arrays it is sent (an expansion, which can be cancelled).
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String activityClassName;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String coverImage;
        public String author;
        public String copyright;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a cancel() from another thread is seen by the running addTracks and addFeed
         * loops, which check it once per entry and once per parser event.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * The context is not kept; this builder starts with no id or title.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // Resolves the four resource arrays and hands them on; titles, descriptions and types
            // must each be at least as long as files.
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track per entry of the parallel arrays, and for a feed entry the feed's items (a
         * feed that cannot be read leaves the builder FAILED); stops when cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves to RUNNING, so a later call keeps FAILED or CANCELLED. After a
            // feed fails the loop still adds the remaining entries, but build will then return
            // null.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && state != PlaylistLoader.LoaderState.CANCELLED; i++) {
                // A non-feed entry becomes one track, with its title, description and type taken
                // from the same index.
                if (AudioItem.TrackType.fromName(types[i]) != AudioItem.TrackType.FEED) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(types[i])));
                    continue;
                }
                try {
                    // A feed entry adds no track of its own, only the items found in the feed.
                    addFeed(files[i]);
                } catch (IOException | XmlPullParserException e) {
                    // The items read before the failure stay in the builder, but the FAILED state
                    // makes build return null.
                    state = PlaylistLoader.LoaderState.FAILED;
                }
            }
            return this;
        }

        /**
         * Fetches an RSS 2.0 feed: its channel gives the playlist's metadata and the album and
         * artist of its items; each item with an enclosure becomes a remote file.
         */
        private void addFeed(String url) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // try-with-resources closes the stream whether parsing ends, throws or is cancelled;
            // the null encoding lets the parser detect it from the document.
            try (InputStream in = new URL(url).openStream()) {
                parser.setInput(in, null);
                // item is the <item> being read and album the channel's title; both carry over
                // between events, so an item only gets the channel title and author that came
                // before it in the document.
                AudioItem item = null;
                String album = null;
                // A cancel stops reading mid-feed, and the items already added stay in the
                // builder.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // An item without an enclosure url is dropped.
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        // Text, end tags other than </item> and other events are skipped; the
                        // nextText calls below consume an element's text and its end tag
                        // themselves.
                        continue;
                    } else if ("item".equals(name)) {
                        // Each item starts as a remote file with the channel's author as artist
                        // and the channel's title as album; its own author element then overrides
                        // the artist.
                        item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE_FILE);
                        item.artist = author;
                        item.album = album;
                    } else if (item != null) {
                        switch (name) {
                            case "enclosure": item.uri = parser.getAttributeValue(null, "url"); break;
                            case "title": item.title = parser.nextText(); break;
                            case "description": item.description = parser.nextText(); break;
                            case "pubDate": item.publishDate = parser.nextText(); break;
                            case "author": item.artist = parser.nextText(); break;
                            case "duration":
                                try {
                                    // A duration that is not a plain integer, such as "01:02:03",
                                    // becomes 0; "3600" is kept as 3600.
                                    item.duration = Integer.parseInt(parser.nextText().trim());
                                } catch (NumberFormatException e) {
                                    item.duration = 0;
                                }
                                break;
                        }
                    } else if (parser.getDepth() == 3) {
                        switch (name) {
                            case "title": album = parser.nextText(); break;
                            case "description": description = parser.nextText(); break;
                            case "author": author = parser.nextText(); break;
                            case "copyright": copyright = parser.nextText(); break;
                        }
                    } else if ("url".equals(name)) {
                        coverImage = parser.nextText();
                    }
                }
            }
        }

        /** Null when a feed could not be read. */
        public Playlist build() {
            // Returns null after any feed failure, even when other entries were read.
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            // A cancelled builder still builds, with the tracks gathered so far, and stays
            // CANCELLED.
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.audioFolder = id;
            // The part before the first '/': "Audio503491/playlist_2" gives "Audio503491", and an
            // id without '/' is used whole.
            playlist.sourceName = id != null ? id.split("/")[0] : null;
            playlist.activityClassName = activityClassName;
            playlist.title = title;
            playlist.advanceMode = advanceMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.coverImage = coverImage;
            playlist.author = author;
            playlist.copyright = copyright;
            // The list is copied, but the AudioItem objects are shared with the builder.
            playlist.items.addAll(items);
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a private file of the app (e.g.
     * "Audio503491_playlist.json"). Setting state to CANCELLED stops a load or save.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED while load or save runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was last written (ms). */
        public long lastModified;

        /**
         * Stays null with the no-argument constructor until a load succeeds; createPlaylist
         * returns it as it is.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file does not exist. A file that is no playlist
         * leaves the loader FAILED and throws an IOException.
         */
        public void load(Context context, String fileName) throws IOException {
            // A loader cancelled beforehand does nothing and leaves playlist untouched.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                // The cancel check follows each read, so a cancel stops copying at the next
                // buffer; read returns -1 at the end of the file.
                for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // A missing file, thrown as FileNotFoundException, also lands here, so the loader
                // is FAILED before the exception propagates.
                state = LoaderState.FAILED;
                throw e;
            }
            // Read from the private files directory that openFileInput uses; File.lastModified
            // gives 0 if the file is gone. This runs even when the read was cancelled.
            lastModified = new File(context.getFilesDir(), fileName).lastModified();
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                // The bytes are decoded as UTF-8, as save writes them. An unknown enum name makes
                // valueOf throw IllegalArgumentException, which is reported like malformed JSON.
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
                state = LoaderState.DONE;
            } catch (JSONException | IOException e) {
                state = LoaderState.FAILED;
                // The checked JSONException is wrapped so callers handle only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            // Android's JSONObject.put drops the key for a null value, so null fields are simply
            // absent and fromJson's optString(key, null) restores them as null.
            JSONObject json = new JSONObject()
                    .put("id", playlist.id).put("audioFolder", playlist.audioFolder)
                    .put("activityClassName", playlist.activityClassName).put("sourceName", playlist.sourceName)
                    .put("playerState", playlist.playState.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name()).put("advanceMode", playlist.advanceMode.name())
                    .put("title", playlist.title).put("description", playlist.description)
                    .put("coverImage", playlist.coverImage).put("author", playlist.author)
                    .put("copyright", playlist.copyright).put("currentIndex", playlist.currentIndex)
                    .put("playOrder", new JSONArray(playlist.playOrder));
            // Each track keeps its type as the enum name, the one field fromJson requires per
            // track.
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("publishDate", item.publishDate).put("duration", item.duration)
                        .put("trackType", item.trackType.name()));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // The text fields are optional and default to null.
            playlist.id = json.optString("id", null);
            playlist.audioFolder = json.optString("audioFolder", null);
            playlist.activityClassName = json.optString("activityClassName", null);
            playlist.sourceName = json.optString("sourceName", null);
            // The four enum fields, currentIndex and items are required: a missing key throws
            // JSONException and an unknown name throws IllegalArgumentException, and load turns
            // both into FAILED.
            playlist.playState = AudioService.PlayState.valueOf(json.getString("playerState"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.coverImage = json.optString("coverImage", null);
            playlist.author = json.optString("author", null);
            playlist.copyright = json.optString("copyright", null);
            // Restored as stored, with no range check.
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray playOrder = json.optJSONArray("playOrder");
            // playOrder may be absent; under SHUFFLE, getPlayOrder redraws an order whose size
            // does not match the tracks.
            for (int i = 0; playOrder != null && i < playOrder.length(); i++) {
                playlist.playOrder.add(playOrder.getInt(i));
            }
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("trackType")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                item.publishDate = entry.optString("publishDate", null);
                // A missing duration reads as 0.
                item.duration = entry.optInt("duration");
                playlist.items.add(item);
            }
            return playlist;
        }
    }
}
