/*
 * Marks one cache entry as downloaded and writes the whole cache file, on IntentService's worker
 * thread. It uses the map that AudioCacheService has registered under the file name. Otherwise it
 * loads a fresh map from that file, or starts with an empty one when the file does not exist yet.
 * The foreground notification is shared with AudioCacheSaver and shown from onCreate. The result
 * broadcast copies the request's extras so that receivers can match it to their request.
 */
package com.mivorio.dev603083.app845499;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file's content) and writes that file. The result, SAVED,
 * CANCELLED or ERROR, carries the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Written by onDestroy on the main thread and read by the worker after the write.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForegroundNotification(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.mivorio.dev603083.app845499.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                // A registered map is updated in place; without one, this map is only a temporary
                // copy of the file's content.
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                try {
                    // The inner catch handles only FileNotFoundException, so a missing file still
                    // leads to the write below; other read errors reach the outer catch and give
                    // ERROR.
                    InputStream stream = openFileInput(fileName);
                    try {
                        map.read(stream);
                    } finally {
                        stream.close();
                    }
                } catch (FileNotFoundException e) {
                    // a new cache file starts empty
                }
            }
            // The path, the downloaded flag and the DOWNLOADED state are all set before the single
            // write, so the file never holds only part of the change.
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            OutputStream stream = openFileOutput(fileName, MODE_PRIVATE);
            try {
                map.write(stream);
            } finally {
                stream.close();
            }
            result = cancelled ? "CANCELLED" : "SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent resultIntent = new Intent("com.mivorio.dev603083.app845499.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra, such as KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, travels back with
        // the result.
        resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
