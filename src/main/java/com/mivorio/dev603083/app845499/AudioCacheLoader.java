/*
 * Each load runs on the IntentService worker thread, one request at a time, and each finished
 * request ends with one local broadcast. The action suffix names the outcome. If a load completes
 * after the service was destroyed, it reports CANCELLED and drops its map.
 */
package com.mivorio.dev603083.app845499;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's private files directory into a new map, registers
 * it with AudioCacheService.registerMap and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * with the file name and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FILENAME");
        String result;
        try {
            // The file is read into a fresh map, so if it lists more entries than the default
            // capacity, the oldest are evicted and their files deleted, with no listener told.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            InputStream stream = openFileInput(fileName);
            try {
                map.read(stream);
            } finally {
                stream.close();
            }
            // Checked only after the whole file has been read.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught before the IOException clause because FileNotFoundException is a subclass of
            // it.
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The outcome becomes the last part of the action, e.g. the prefix followed by LOADED.
        Intent resultIntent = new Intent("com.mivorio.dev603083.app845499.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev603083.app845499.extra.FILENAME", fileName);
        // The flag is copied from the request, and is false when the request had none.
        resultIntent.putExtra("com.mivorio.dev603083.app845499.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev603083.app845499.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
