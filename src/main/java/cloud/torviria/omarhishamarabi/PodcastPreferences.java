/*
 * Hosts the preference screen: the layout's container is filled with PodcastPreferencesFragment,
 * and the toolbar is installed as the action bar with an up arrow that closes the activity.
 * getDefaultPlayMode lets other code read the chosen play mode from the default shared
 * preferences, falling back to STREAM.
 */
package cloud.torviria.omarhishamarabi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * The preferences activity
 *
 */
public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Reads the same DEFAULT_PLAY_MODE key that the fragment's list preference uses. The stored
     * string must be a StreamMode constant name, or valueOf throws IllegalArgumentException.
     */
    public static StreamMode getDefaultPlayMode(Context context) {
        StreamMode defaultPlayMode = StreamMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            defaultPlayMode = StreamMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", StreamMode.STREAM.name()));
        }
        return defaultPlayMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace swaps out any fragment already in the container, such as one restored after
        // recreation, so only one preferences fragment shows.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    /* ----------- option menu related - begin -----------*/

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // home is the up arrow enabled in onCreate; finishing returns to the screen that opened
        // this one.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /* ----------- option menu related - end -----------*/

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
        AdHelper.onActivityStopped(this);
    }

}
