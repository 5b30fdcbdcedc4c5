/*
 * Answers two yes/no questions, whether external storage is mounted and whether a network is
 * connected, from Android's system state without keeping any state of its own.
 */
package com.mivorio.dev603083.app845499;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Checks the cache code makes before it uses stored files or starts a download.
 */
public class ConnectivityChecker {
    /** True when external storage, where cached tracks live, is mounted. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when the device has a connected network. */
    public static boolean isNetworkAvailable() {
        Context context = MivorioApplication.getAppContext();
        // Before the application context exists, the network is reported as unavailable.
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing connectivity manager or no active network both count as no network.
        return info != null && info.isConnected();
    }
}
