package com.mivorio.dev603083.app845499;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat  implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Throws when a_4 is still null, as the message states.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen preferenceScreen = this.a_4.a(d_3, this.b());
            PreferenceManager preferenceManager = this.a_4;
            boolean flag;
            if (preferenceScreen != preferenceManager.c) {
                if (preferenceManager.c != null) {
                    preferenceManager.c.l();
                }

                preferenceManager.c = preferenceScreen;
                flag = true;
            } else {
                flag = false;
            }

            if (flag && preferenceScreen != null) {
                b = true;
                if (c && !e.hasMessages(1)) {
                    e.obtainMessage(1).sendToTarget();
                }
            }
            // Looked up here so onResume can use it. onResume depends on this having run first.
            playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
        }
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);
        // Only list preferences react to a change, and other keys are ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        playModePreference.a((CharSequence) playModePreference.f().toString());
        // Registered here and unregistered in onPause, so no change callbacks arrive while paused.
        // The two must stay paired.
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
