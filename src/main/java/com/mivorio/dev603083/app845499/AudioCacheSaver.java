/*
 * Saves one cache map to the app's private storage on IntentService's worker thread and reports
 * the outcome as a local broadcast. The request's FILENAME extra serves as both the key for
 * AudioCacheService.getMap and the name of the file that is written. The foreground notification
 * goes up in onCreate, before any intent is handled. onDestroy sets a shared flag that can turn a
 * finished write into a CANCELLED result.
 */
package com.mivorio.dev603083.app845499;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getMap) to that file in the app's
 * private files directory, then broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set on the main thread by onDestroy and read on the worker thread after the write, so it is
     * volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so it must show its own notification at once. */
    static void startForegroundNotification(IntentService service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev603083.app845499.extra.FILENAME");
        // Stays ERROR when no map is registered under the name or when opening, writing or closing
        // throws.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        if (map != null) {
            try {
                OutputStream stream = openFileOutput(fileName, MODE_PRIVATE);
                try {
                    map.write(stream);
                } finally {
                    // Closing in finally releases the file even when write throws; the IOException
                    // still reaches the catch below.
                    stream.close();
                }
                // The file is already written here, so CANCELLED only reports that the service was
                // destroyed during the write.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // For example, a successful save sends the action "...AudioCacheSaver.broadcast.SAVED".
        Intent resultIntent = new Intent("com.mivorio.dev603083.app845499.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev603083.app845499.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
