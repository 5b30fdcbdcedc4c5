/*
 * Handles one request per intent on the IntentService worker thread. The extras choose the track,
 * its asset folder and the ringtone type, and the type picks both the shared folder and the media
 * store flags. Whether the file is written before or after its media store entry depends on the
 * platform version. Any IOException or RuntimeException during the copy or registration turns the
 * reply into ERROR, and the reply always carries the requested type.
 */
package com.mivorio.dev603083.app845499;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it to the
 * shared Ringtones, Notifications or Alarms folder, registers it with the media store and makes it
 * the default of that type. Reports RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev603083.app845499.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String audioFolder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        // TYPE_ALARM goes to Alarms, TYPE_NOTIFICATION to Notifications, and every other value,
        // including the default, to Ringtones.
        String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The saved file takes the source's last path segment, e.g. "sounds/bell.mp3" gives
        // "bell.mp3".
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The flags use the same type tests as the folder, so at most one is true; an unknown type
        // sets none of them but is still saved to Ringtones.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through the media store from Android 10 on.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // The entry is inserted before the bytes are written, and copy closes the stream
                // opened for it.
                copy(item, audioFolder, getContentResolver().openOutputStream(uri));
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(folder);
                // Creates the shared folder when it is absent; failing to create it is reported as
                // ERROR.
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Cannot create " + directory);
                }
                File file = new File(directory, fileName);
                copy(item, audioFolder, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // On this path the file is written first and registered afterwards, with its
                // absolute path in DATA.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Only the action changes on failure; the category and the type extra are added to
            // both replies.
            result.setAction(PREFIX + "ERROR");
        }
        // Receivers' filters must list CATEGORY_DEFAULT, because an intent that has a category
        // matches only filters that declare it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void copy(AudioItem item, String audioFolder, OutputStream target) throws IOException {
        // The source depends on the item's kind: an asset is read from audioFolder plus its uri, a
        // local file from its path, and anything else from the network as a URL.
        try (InputStream in = item.isAsset() ? getAssets().open(audioFolder + "/" + item.uri)
                : item.isLocalFile() ? new FileInputStream(item.uri) : new URL(item.uri).openStream();
             OutputStream out = target) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
