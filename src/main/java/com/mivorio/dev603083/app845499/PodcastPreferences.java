/*
 * Shows the app's preference screen in an activity with a toolbar, and exposes the stored default
 * playback mode to other code. onCreate puts PodcastPreferencesFragment into the content container
 * and sets up the toolbar with an up button that simply finishes the activity.
 */
package com.mivorio.dev603083.app845499;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace swaps out whatever the container holds, so recreating the activity does not
        // stack preference fragments.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
                new PodcastPreferencesFragment()).commit();
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null){
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.invalidateOptionsMenu();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    /**
     * Reads DEFAULT_PLAY_MODE from the default SharedPreferences and falls back to STREAM; the
     * stored string must be a PlaybackMode constant name, because valueOf converts it.
     */
    public static PlaybackMode getDefaultPlayMode(Context context){
        PlaybackMode mode = PlaybackMode.STREAM;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp != null){
            mode = PlaybackMode.valueOf(sp.getString("DEFAULT_PLAY_MODE",PlaybackMode.STREAM.name()));
        }
        return(mode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button closes this screen rather than navigating to a parent activity.
        if (id == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Tells AdBannerHelper that this activity has stopped.
        AdBannerHelper.onActivityStopped(this);
    }

    @Override
    public void onResume(){
        super.onResume();
    }
}
