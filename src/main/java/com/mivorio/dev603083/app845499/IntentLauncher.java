/*
 * Turns link Uris into VIEW or SENDTO intents and starts them, either unguarded or with any
 * failure turned into false.
 */
package com.mivorio.dev603083.app845499;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands links from the web screens to other apps.
 */
public class IntentLauncher {
    /** Opens the URL in another app (a browser); throws ActivityNotFoundException when none takes it. */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a context that is not an Activity, such as the application context, start
        // the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The intent for an sms: or smsto: link. */
    public static Intent createSchemeIntent(Uri uri, String scheme) {
        // Only smsto maps to SENDTO, which opens a compose screen; sms and every other scheme get
        // a plain VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Launches a link of the app's own scheme; false when no app takes it. */
    public static boolean tryLaunch(Activity activity, Uri uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
