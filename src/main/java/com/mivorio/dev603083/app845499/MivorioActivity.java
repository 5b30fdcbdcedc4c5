/*
 * Base of every screen. onCreate sets the layout through the subclass's setContentView, installs
 * the toolbar as the action bar and sets up its home button, then schedules onDelayedAdLoad one
 * second later on a Handler that onDestroy clears. The home button either finishes a detail screen
 * or opens a dialog of the screens named in R.array.activity_000_classes, each started by class
 * name within the app's package. Subclasses answer the abstract questions that steer this setup
 * and may override the ad and toolbar colour hooks.
 */
package com.mivorio.dev603083.app845499;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: it sets the screen's layout and toolbar, loads the ads again some time after the
 * screen starts, and leads to the other screens (activity_000_classes) from the toolbar's navigation button.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    // how long after onCreate onDelayedAdLoad runs
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Created with the no-argument constructor while the activity is being constructed, so it
     * posts to the main thread.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen can lead to its parent screens (up navigation).
     */
    public static class ParentChecker {
        /**
         * True only for a MivorioActivity whose activity_000_classes array has at least one entry;
         * any other Activity gives false.
         */
        public boolean isParentReachable(Activity activity, String themeTag) {
            return (activity instanceof MivorioActivity)
                    && ((MivorioActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    protected abstract boolean isParentReachable();

    /** Class names, relative to the package, of the screens the navigation offers. */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; onCreate calls it before the subclass looks up its views. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, since the toolbar lives in the layout it sets; a
        // screen with the toolbar enabled needs a view with id toolbar, or getSupportActionBar
        // would be null.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // The navigation button: Up for a detail screen, the list of screens otherwise.
            if (isParentReachable()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                if (!isDetailActivity()) {
                    // A non-detail screen swaps the Up arrow for a list icon, because its home
                    // button opens the list of screens instead of going back.
                    getSupportActionBar().setHomeAsUpIndicator(android.R.drawable.ic_menu_sort_by_size);
                }
            }
        }
        // Posted on every onCreate, a recreation after rotation included, so each new instance
        // schedules its own reload.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending reload so it does not fire on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called some time after the screen starts, so the screen can load its banner again. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar colours once they are known (-1 = none). */
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean option) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Detail screens finish and return to whichever screen started them; other screens show
        // the navigation dialog. Returning true stops any further handling of the home button.
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
            } else {
                showNavigation();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Lists the screens of getParentClassNamesArray() by their titles and opens the one picked. */
    protected void showNavigation() {
        final String[] classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // Titles are fetched by the same index as classNames, so row i of the dialog opens
            // classNames[i].
            titles[i] = AppInfo.getActivityName(this, i);
        }
        new AlertDialog.Builder(this)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The relative name is joined to getPackageName() with a dot, so an entry
                        // "PlayerActivity" opens the class of that name inside the app's package.
                        startActivity(new Intent().setClassName(MivorioActivity.this, getPackageName() + "." + classNames[which]));
                    }
                })
                .create()
                .show();
    }
}
