package com.mivorio.dev603083.app845499;

import android.app.Application;

/**
 * Stand-in for the ad service's banner and interstitial helper (not rebuilt): it shows no ads.
 */
public class AdBannerHelper {
    public static void initialize(Application application) {
    }
}
