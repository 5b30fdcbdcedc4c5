/*
 * Shows the preferences defined in the podcast_preferences XML and keeps each list preference's
 * summary set to its chosen entry. The change listener is registered on the default
 * SharedPreferences in onResume and removed in onPause, so summaries update only while the
 * fragment is active.
 */
package com.mivorio.dev603083.app845499;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat  implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // Kept so onResume can show the current entry before any change event arrives.
        playModePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);
        // Only list preferences get their summary updated; changes to other keys are ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null){
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null){
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }
}
