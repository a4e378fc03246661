/*
 * Shows the preferences from the XML resource and keeps list preferences' summaries equal to their
 * chosen entries. The play-mode summary is set on each resume. While resumed, the fragment listens
 * to the default shared preferences and refreshes the summary of any list preference that changes,
 * then unregisters on pause.
 */
package cloud.torviria.omarhishamarabi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Loads the preference layout
 *
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // Kept in a field so onResume can refresh its summary without looking it up again.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");

    }

    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Paired with the registration in onResume, so a paused fragment gets no change
            // callbacks.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    public void onResume() {
        super.onResume();

        // Set summary to be the string representation of the user selection
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // findPreference returns null for a key not on this screen, and instanceof is false for
        // null, so such keys are ignored.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
