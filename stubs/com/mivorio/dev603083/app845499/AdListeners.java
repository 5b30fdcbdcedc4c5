package com.mivorio.dev603083.app845499;

/**
 * Stand-in for the ad service's callback interfaces (not rebuilt).
 */
public class AdListeners {
    public interface AdCallback {
        void onDelayedAdLoad();
    }

    public interface AdStateCallback {
    }
}
