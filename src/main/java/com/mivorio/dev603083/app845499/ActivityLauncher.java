/*
 * Defers one startActivity call: the activity and intent are fixed when it is built, and each run
 * starts that same intent again.
 */
package com.mivorio.dev603083.app845499;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run; handed to AdBannerHelper.showInterstitial, which runs it once the
 * interstitial is done.
 */
public class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
