/*
 * Tracks whether any activity of the process is started and reports foreground/background
 * transitions through a static listener, which routes them to PlaybackNotifier. It also installs
 * MultiDex when the base context is attached, keeps static copies of the application context and
 * resources, and runs the app's initializers in onCreate.
 */
package com.mivorio.dev603083.app845499;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

public class MivorioApplication extends AirBopApplication {
    public interface VisibilityListener
    {
        void onForegroundChanged(boolean isForeground);
    }
    /**
     * Public and static, so any code can replace it, and setting it to null silences the
     * callbacks; onCreate assigns the default handler.
     */
    public static VisibilityListener foregroundListener;

    // number of activities currently started; 0 means the app is in the background
    public int startedActivityCount = 0;

    private static Resources resources;
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // This runs in attachBaseContext so that secondary dex classes can load before onCreate or
        // any other component starts.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        foregroundListener = MivorioApplication::handleForegroundState;

        this.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Android starts the incoming activity before stopping the outgoing one, so moving
                // between activities keeps the count at or above 1 and fires no false background
                // event.
                startedActivityCount++;
                if (startedActivityCount == 1 && foregroundListener != null)
                {
                    foregroundListener.onForegroundChanged(true);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                if (startedActivityCount == 0 && foregroundListener != null)
                {
                    foregroundListener.onForegroundChanged(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        // getAppContext() returns null until this point in onCreate; handleForegroundState relies
        // on it being set before any activity starts.
        resources = getResources();
        appContext = getApplicationContext();
        AppInitializer.initialize();
        AdBannerHelper.initialize(this);
    }

    static void handleForegroundState(boolean isForeground)
    {
        if (isForeground)
            PlaybackNotifier.onAppForeground();
        else
            PlaybackNotifier.onAppBackground(appContext);
    }
}
