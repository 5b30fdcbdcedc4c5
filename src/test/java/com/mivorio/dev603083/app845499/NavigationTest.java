/*
 * Walks from the launcher screen to every screen listed in the activity_000_classes array through
 * the toolbar's navigation button and the list dialog it opens. Each round builds a fresh launcher
 * screen, opens the dialog, checks list item i against the target's title resource, clicks it, and
 * builds the activity that click started, checking its action bar title. Every built screen is
 * kept so all can be torn down at the end, after which the services end.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Test
    public void theLauncherScreenOpensEachScreenFromTheToolbarNavigationButton() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends MivorioActivity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(MivorioActivity.class);
        String[] classes = app.getResources().getStringArray(R.array.activity_000_classes);
        // AudioService answers every bindService and AudioCacheService answers its START intent,
        // so the screens' service connections receive binders.
        DeviceServices services = new DeviceServices(app, AudioService.class);
        services.bindFor(new Intent("com.mivorio.dev603083.app845499.AudioCache.action.START", null, app, AudioCacheService.class));
        List<ActivityController<? extends MivorioActivity>> screens = new ArrayList<>();

        for (int i = 0; i < classes.length; i++) {
            screens.add(Robolectric.buildActivity(launcher, launch).setup());
            MivorioActivity start = screens.get(screens.size() - 1).get();
            Toolbar toolbar = start.findViewById(R.id.toolbar);
            // Every ImageButton child of the toolbar is clicked, which covers its navigation
            // button.
            for (int c = 0; c < toolbar.getChildCount(); c++) {
                View child = toolbar.getChildAt(c);
                if (child instanceof ImageButton) {
                    child.performClick();
                }
            }
            ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // Example: a class entry X is matched against the string resource named
            // X_activity_title, looked up by name.
            String title = app.getString(app.getResources().getIdentifier(classes[i] + "_activity_title", "string", app.getPackageName()));
            assertEquals(title, list.getAdapter().getItem(i));
            shadowOf(list).performItemClick(i);

            // The click only records the started intent; the next screen is built from it here.
            Intent next = shadowOf(start).getNextStartedActivity();
            Class<? extends MivorioActivity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(MivorioActivity.class);
            screens.add(Robolectric.buildActivity(screen, next).setup());
            MivorioActivity opened = screens.get(screens.size() - 1).get();
            assertEquals(title, opened.getSupportActionBar().getTitle().toString());
        }
        // The screens' receivers stay with the app-wide LocalBroadcastManager until the screens stop.
        for (ActivityController<? extends MivorioActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        services.destroy();
    }
}
