/*
 * Starts the preferences activity under Robolectric and finds its preference fragment in the
 * content container. It checks that the default play-mode list shows its chosen entry as its
 * summary, and that the static getDefaultPlayMode returns the matching mode both before and after
 * the value changes. It then sends the Home item and expects the activity to finish.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void theDefaultPlayModeListShowsItsChoiceAsSummaryAndHomeCloses() {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences screen = controller.get();
        // Idling the main looper lets the pending fragment transaction commit; without it, the
        // lookup by container id below would find nothing.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals("Preferences", screen.getSupportActionBar().getTitle().toString());

        // Setting the key "DOWNLOAD_FIRST" turns the summary into its entry, "Download first". The
        // static getter, given only the activity, now returns the matching mode.
        playMode.setValue("DOWNLOAD_FIRST");
        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlaybackMode.DOWNLOAD_FIRST, PodcastPreferences.getDefaultPlayMode(screen));

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
        // The activity only marked itself finishing, so the controller drives the rest of the
        // lifecycle to release it.
        controller.pause().stop().destroy();
    }
}
