/*
 * Writes a small track into the app's files directory and registers a local receiver for the
 * service's RINGTONE_SET and ERROR actions. It then calls onHandleIntent once each for ringtone,
 * notification and alarm. After each call the default URI for that type must be set, and at the
 * end the receiver must have seen three RINGTONE_SET results and no ERROR.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's action and extra names. The receiver strips it, so results hold only
     * the short action.
     */
    private static final String P = "com.mivorio.dev603083.app845499.SetRingtoneService.";

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File track = new File(app.getFilesDir(), "bell.ogg");
        try (FileOutputStream out = new FileOutputStream(track)) {
            // Gives the file some content so that a file exists at the path passed to the service.
            out.write(new byte[]{1, 2, 3});
        }
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // Intent filters accept an intent only if every one of its categories is listed, so this
        // lets broadcasts carrying CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(P.length()));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();

        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            Intent intent = new Intent(app, SetRingtoneService.class);
            intent.putExtra(P + "AUDIO_ITEM", new AudioItem(track.getPath(), "Bell", "", AudioItem.TrackType.LOCAL_FILE));
            intent.putExtra(P + "AUDIO_FOLDER", "Audio503491/playlist_2");
            intent.putExtra(P + "RINGTONE_TYPE", type);
            // Called directly on the test thread, so the service has finished with each type
            // before its URI is read.
            service.onHandleIntent(intent);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            assertNotNull(uri);
        }
        // LocalBroadcastManager delivers sendBroadcast through a main-looper handler, so results
        // stay empty until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        service.onDestroy();
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", results.toString());
    }
}
