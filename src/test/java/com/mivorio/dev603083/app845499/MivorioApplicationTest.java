/*
 * Checks that the application counts started activities and reports the foreground only when the
 * count goes from none to one, and the background only when it drops back to none.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MivorioApplicationTest {
    @Test
    public void reportsForegroundOnFirstStartAndBackgroundOnLastStop() {
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        assertNotNull(MivorioApplication.getAppContext());
        MivorioApplication.VisibilityListener appListener = MivorioApplication.foregroundListener;
        assertNotNull(appListener);
        List<Boolean> reports = new ArrayList<>();
        // Wraps the installed listener so each report is recorded and still forwarded to the app's
        // own handler.
        MivorioApplication.foregroundListener = isForeground -> {
            reports.add(isForeground);
            appListener.onForegroundChanged(isForeground);
        };

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        first.stop();
        // With one activity still started, stopping the first must not report the background.
        assertEquals(1, app.startedActivityCount);
        second.stop();

        assertEquals(0, app.startedActivityCount);
        List<Boolean> expected = new ArrayList<>();
        expected.add(true);
        expected.add(false);
        // Starting the second activity adds no report, so only the first true and the final false
        // appear.
        assertEquals(expected, reports);
    }
}
