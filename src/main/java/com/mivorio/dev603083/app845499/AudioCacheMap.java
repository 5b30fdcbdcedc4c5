/*
 * Keeps one CacheItem per URI (file name, downloaded flag, state, progress) in an access-ordered
 * LinkedHashMap, so get and put count as use and eviction takes the least recently used entry.
 * Setters create a missing entry through obtain; getters fall back to CacheItem.empty(). Every
 * access to items happens under this map's monitor. setStatus calls statusListener after releasing
 * it. write and read share one binary layout.
 */
package com.mivorio.dev603083.app845499;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached tracks, keyed by URI, at most capacity of them: adding one more drops the least
 * recently used entry and deletes its file. The files live in one directory on external storage.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String uri, String filePath, boolean deleted);
    }

    /**
     * With capacity 0 every put is evicted at once, so this map never keeps an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from setStatus outside the lock, for every state change.
     */
    public AudioCacheController.StatusListener statusListener;
    public FileDeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;
    private String directory;

    public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true selects access order, so get moves an entry to the newest end,
        // while containsKey in hasEntry does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put under the caller's lock; with capacity 2, adding a third URI
                // gives size 3, so the eldest entry's file is deleted and the entry removed.
                if (size() > capacity) {
                    deleteFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void deleteFile(String uri, CacheItem item) {
        // An entry with an empty file name has no file; the listener hears only of files that
        // existed, with deleted false when the delete failed.
        if (item.fileName.length() > 0) {
            File file = new File(getDirectory(), item.fileName);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(uri, file.getPath(), deleted);
                }
            }
        }
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            // This put can evict the least recently used entry.
            items.put(uri, item);
        }
        return item;
    }

    /** Entries of other take the place of this map's, except that a downloaded entry is kept. */
    public synchronized void merge(AudioCacheMap other) {
        // Holds both monitors while copying; entries are taken over as the same CacheItem objects,
        // not copies.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                // Example: here downloaded and there not, the entry is kept; there downloaded, or
                // here not downloaded or absent, it is replaced.
                if (item == null || !item.downloaded || entry.getValue().downloaded) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    /** True when the track's file has been downloaded (a queued or failed download has none yet). */
    public synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** The path of the entry's file; a name that is no entry is taken as a file name in the directory. */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // For a URI with no entry, e.g. "song.mp3", the result is the directory plus "song.mp3".
        return new File(getDirectory(), item != null ? item.fileName : uri).getPath();
    }

    public synchronized void setFilePath(String uri, String path) {
        // Only the last path segment is stored, so "/x/y/a.mp3" keeps "a.mp3", and getFilePath
        // always resolves under getDirectory.
        obtain(uri).fileName = new File(path).getName();
    }

    public String createFilePath(String uri) {
        String name = android.webkit.URLUtil.guessFileName(uri, null, null);
        // The name is the URI's hash code in hex, an underscore and the name URLUtil guesses from
        // the URI; it is not recorded until setFilePath is called.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    public synchronized String getDirectory() {
        if (directory == null) {
            Context context = MivorioApplication.getAppContext();
            // Computed on the first call and reused afterwards.
            directory = new File(context.getExternalFilesDir(null), "audio").getPath();
        }
        return directory;
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(uri).state = state;
        }
        // Notified outside the lock, so the listener can call back into this map.
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    public synchronized int getProgress(String uri) {
        return getItem(uri).progress;
    }

    public synchronized void setProgress(String uri, int percent) {
        obtain(uri).progress = percent;
    }

    public void setProgressAndStatus(String uri, int percent, CacheItem.CacheState state) {
        // Two separate locked steps, so a reader can see the new progress with the old state in
        // between.
        setProgress(uri, percent);
        setStatus(uri, state);
    }

    /** Writes the entries, least recently used first, so that reading them back keeps the order. */
    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Layout: entry count, then per entry the URI, file name, downloaded flag, state name and
        // progress; read expects exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
        // Flushes but does not close; the caller owns the stream.
        out.flush();
    }

    public synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // A count of zero or less reads nothing more.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            // Entries are added to any the map already holds; a file with more entries than
            // capacity evicts the earliest and deletes their files.
            items.put(uri, item);
        }
    }
}
