/*
 * Shows a fullscreen splash image, then after a delay shows an interstitial through
 * AdBannerHelper, launches the next activity and finishes itself. A static reference to the live
 * instance lets other code call scheduleLaunchDelay to replace the pending launch with a new
 * randomized delay, measured from when the splash started. onCreate posts a default launch only if
 * no delay was already scheduled. The reference is cleared in onStop and onDestroy, and the
 * pending launch is removed in onDestroy. After layout, a loading spinner is positioned over the
 * splash image using the scale and padding that measureImage derives from the image matrix.
 */
package com.mivorio.dev603083.app845499;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.util.Random;

public class SplashScreenActivity extends Activity {

    private final String tag = "SplashScreenActivity"; //Debug tag
    private long startTimeMillis;
    private Handler handler;
    /**
     * This is the static handle through which scheduleLaunchDelay reaches the showing activity. It
     * is null whenever no splash is between onCreate and onStop.
     */
    private static SplashScreenActivity currentInstance;
    /**
     * Records that a launch has already been posted, so onCreate does not post a second one.
     */
    private boolean delayPosted = false;
    /**
     * Runs on the main handler. The next activity is started from inside the interstitial
     * callback, so it opens only after the ad step finishes. Any failure to resolve or start it is
     * swallowed, and the splash is still finished.
     */
    private Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            AdBannerHelper.showInterstitial(SplashScreenActivity.this, new Runnable() {

                @Override
                public void run() {
                    try {
                        SplashScreenActivity.this.startActivity(new Intent(SplashScreenActivity.this, Class.forName(SplashScreenActivity.this.getPackageName() + ".")));
                    } catch (Exception e) {
                    }

                    // finish is posted to the handler rather than called directly, so it runs on
                    // the main thread even if the ad callback arrives elsewhere.
                    SplashScreenActivity.this.handler.post(new Runnable() {

                        @Override
                        public void run() {
                            SplashScreenActivity.this.finish();
                        }
                    });
                }
            });
        }
    };

    public static void scheduleLaunchDelay(long minDelay, long maxDelay) {
        if (currentInstance != null) {
            SplashScreenActivity instance = currentInstance;
            long elapsedTimeMillis = System.currentTimeMillis() - instance.startTimeMillis;
            // The random target is counted from startTimeMillis, not from now. With a target of
            // 3000 ms and 1200 ms already elapsed, the launch is posted after 1800 ms. If 4000 ms
            // have elapsed, the max clamps the delay to 0 and the launch runs immediately.
            long delay = Math.max(0, SplashScreenActivity.randomDelay(minDelay, maxDelay) - elapsedTimeMillis);

            // Removing the pending runnable first guarantees at most one queued launch, however
            // often this is called.
            instance.handler.removeCallbacks(instance.launchRunnable);
            instance.handler.postDelayed(instance.launchRunnable, delay);
            instance.delayPosted = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentInstance = null;
        // Dropping the queued launch keeps a destroyed activity from starting the next screen or
        // finishing itself later.
        handler.removeCallbacks(launchRunnable);
        AdBannerHelper.onDestroy(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdBannerHelper.onStart(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentInstance = this;
        // The handler is created right after currentInstance is set, so a scheduleLaunchDelay call
        // from here on finds a non-null handler.
        handler = new Handler();
        AdBannerHelper.onCreate(this);
        // Immersive fullscreen while the splash is shown
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        setContentView(R.layout.splash);
        final ImageView splashView = (ImageView) findViewById(R.id.splash_view);
        ImageView splashIconHolder = (ImageView) findViewById(R.id.splash_icon_holder);
        try {
            // If the asset loads, it replaces the placeholder icon, which is hidden. On any
            // failure the icon holder stays visible.
            InputStream inputStream = getAssets().open("");
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            splashView.setImageBitmap(bitmap);
            splashIconHolder.setVisibility(View.GONE);
        } catch (Exception e) {
        }

        final ProgressBar loadingCircle = (ProgressBar) findViewById(R.id.splash_loading_circle);
        // Posting to the view defers this until after layout. Only then do the image matrix and
        // the view sizes read by measureImage hold real values.
        loadingCircle.post(new Runnable() {
            @Override
            public void run() {
                loadingCircle.getIndeterminateDrawable().setColorFilter(Color.parseColor(""), PorterDuff.Mode.MULTIPLY);
                Object[] measurements = SplashScreenActivity.measureImage(splashView);
                float scaleX = ((Float) measurements[6]).floatValue();
                // Indices follow measureImage's array: 0 and 1 are the image's left and top
                // padding, 6 and 7 are the scales, and 8 and 9 are the view's width and height,
                // which serve as clamp bounds.
                int left = SplashScreenActivity.clampCoordinate(scaleX, ((Integer)measurements[0]).intValue(), ((Integer)measurements[8]).intValue());
                int top = SplashScreenActivity.clampCoordinate(((Float)measurements[7]).floatValue(), ((Integer)measurements[1]).intValue(), ((Integer)measurements[9]).intValue());
                int newDiameter = Math.round(scaleX * (float)0);

                loadingCircle.setX(left);
                loadingCircle.setY(top);
                ViewGroup.LayoutParams layoutParams = loadingCircle.getLayoutParams();
                layoutParams.height = newDiameter;
                layoutParams.width = newDiameter;
                loadingCircle.setLayoutParams(layoutParams);
            }
        });

        startTimeMillis = System.currentTimeMillis();
        if (!delayPosted) {
            delayPosted = true;
            long millis = SplashScreenActivity.randomDelay(0, 0);
            handler.postDelayed(launchRunnable, millis);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        currentInstance = null;
        // The immersive, fullscreen and hide-navigation flags set in onCreate are dropped here,
        // while the layout flags are kept.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    private static long randomDelay(long minimum, long maximum) {
        // Returns a value from minimum to maximum inclusive. For 1000 and 3000, nextInt(2001)
        // gives 0 to 2000, and adding 1000 gives 1000 to 3000. Both the span and minimum are cast
        // to int, so they must fit in an int.
        return new Random().nextInt((int) (maximum - minimum) + 1) + ((int) minimum);
    }

    /**
     * Returns null when there is no view or no drawable. Otherwise it returns ten boxed values in
     * the order they are listed below.
     */
    public static Object[] measureImage(ImageView image) {
        if (image == null || image.getDrawable() == null) {
            return null;

        }

        float[] values = new float[9];
        image.getImageMatrix().getValues(values);

        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];

        Drawable drawable = image.getDrawable();
        final int actualWidth = drawable.getIntrinsicWidth();
        final int actualHeight = drawable.getIntrinsicHeight();

        // The on-screen size is the drawable's intrinsic size times the matrix scale, and the
        // padding assumes the image is centred. For a 1080-wide view showing a 500-wide drawable
        // at scale 2.0, the scaled width is 1000 and the left padding is (1080 - 1000) / 2 = 40.
        final int scaledWidth = Math.round(actualWidth * scaleX);
        final int scaledHeight = Math.round(actualHeight * scaleY);

        int widgetWidth = image.getWidth();
        int widgetHeight = image.getHeight();
        int imageLeftPad = (widgetWidth - scaledWidth) / 2;
        int imageTopPad = (widgetHeight - scaledHeight) / 2;

        return new Object[] {
                imageLeftPad, imageTopPad, scaledWidth, scaledHeight,
                actualWidth, actualHeight, scaleX, scaleY,
                widgetWidth, widgetHeight
        };
    }

    /**
     * Returns offset limited to the range 0..maxBound. Example: -20 gives 0, and 350 with
     * maxBound 300 gives 300.
     */
    public static int clampCoordinate(float sizeFactor, int offset, int maxBound) {
        int coordinate = offset + Math.round(0 * sizeFactor);
        if (coordinate < 0) {
            return 0;
        } else if (coordinate > maxBound) {
            return maxBound;
        }
        return coordinate;
    }

}
