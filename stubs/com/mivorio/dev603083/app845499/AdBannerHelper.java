package com.mivorio.dev603083.app845499;

import android.app.Activity;
import android.app.Application;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's banner and interstitial helper (not rebuilt): it shows no ads. A banner
 * call leaves its container empty; an interstitial's continuation runs at once.
 */
public class AdBannerHelper {
    public static void initialize(Application application) {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void loadBanner(Activity activity, LinearLayout container, AdConfig.AdSlot slot) {
    }

    public static void refreshBanner() {
    }

    public static void showInterstitial(Activity activity, Runnable onDone) {
        onDone.run();
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
