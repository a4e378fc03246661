package cloud.torviria.omarhishamarabi;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Loads the preference layout
 *
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        // The preference manager only exists after super.onCreate.
        if (a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen newPreferenceScreen = a.a(d_3, b());
        PreferenceManager preferenceManager = a;
        boolean result = false;
        // A screen is swapped in only when it differs; the old one is detached first.
        if (newPreferenceScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = newPreferenceScreen;
            result = true;
        }
        if (result && newPreferenceScreen != null) {
            b = true;
            // Message 1 is posted at most once so it is not queued twice.
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Kept so onResume can set its summary; the key matches the one read by
        // getDefaultPlayMode.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");

    }

    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Paired with registration in onResume so changes are heard only while the screen is
            // visible.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    public void onResume() {
        super.onResume();

        // Set summary to be the string representation of the user selection
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        Preference pref = a(key);
        // Only list preferences get their summary updated; other keys are ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
