/*
 * Creates the splash activity without resuming it and checks that its layout views exist. It then
 * runs the work posted to the main looper and expects the activity to finish without starting
 * another activity.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    @Test
    public void showsItsLayoutThenFinishesWithoutTheHiddenNextScreen() {
        // Only create runs, so anything the splash posts is still pending until the looper is
        // idled below.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).create().get();

        assertNotNull(splash.findViewById(R.id.splash_view));
        assertNotNull(splash.findViewById(R.id.splash_loading_circle));
        // The splash asset's name is hidden, so it does not load and the icon holder stays.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_icon_holder).getVisibility());
        // The next screen's name is hidden too: nothing starts, and the splash finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }
}
