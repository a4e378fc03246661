/*
 * Tests the preferences screen and the navigation to and from it under Robolectric. The first test
 * picks the second play mode in the preference's dialog, checks the summary, the stored value and
 * getDefaultPlayMode, then taps play on an episode screen and waits until AudioCacheService holds
 * the downloaded file. The second loops over both list classes and checks that each list and its
 * episode screen open PodcastPreferences, that only the episode screen shows Up, and that Up
 * starts the list by class name. Robolectric only records started activities, so each one is built
 * by hand from the intent its starter recorded.
 */
package cloud.torviria.omarhishamarabi;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesAndBaseTest
{
	@Test
	public void preferencesShowAndSaveThePlayModeAndTheEpisodeScreenPlaysInIt() throws Exception
	{
		// Reports external storage as mounted for the download that play triggers at the end of
		// this test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// As in a new process: no cache index registered by an earlier test.
		for (String index : new String[] {"audio_cache.dat", "Podcast26628_cache.dat"})
			AudioCacheService.registerCacheMap(index, null);
		AppHost host = new AppHost();
		Podcast26628 list = host.startList(Podcast26628.class);
		shadowOf(list).clickMenuItem(R.id.preferences);
		// The click only records an intent; the preferences activity is built and set up from that
		// intent.
		PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals(prefs.getString(R.string.options_menu_preferences), prefs.getSupportActionBar().getTitle());
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) prefs.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		// The same key is read from the default shared preferences further down.
		ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		// First start, nothing stored: the summary names the default.
		assertEquals("Stream", String.valueOf(mode.getSummary()));

		// The user taps the preference and picks the second entry in its dialog.
		RecyclerView rows = fragment.getListView();
		// The first row of the preference list is taken to be the play-mode preference; tapping it
		// opens its choice dialog.
		rows.getChildAt(0).performClick();
		// Runs the main looper so the dialog fragment is shown before it is looked up by tag.
		ShadowLooper.idleMainLooper();
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ((android.support.v4.app.DialogFragment) prefs.getSupportFragmentManager()
			.findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG")).getDialog();
		// Position 1 is the second entry, which the asserts below show is stored as "DOWNLOAD" and
		// summarized as "Download and play".
		dialog.getListView().performItemClick(dialog.getListView().getChildAt(1), 1, 1);
		ShadowLooper.idleMainLooper();
		assertEquals("Download and play", String.valueOf(mode.getSummary()));
		assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(prefs).getString("DEFAULT_PLAY_MODE", null));
		assertEquals(StreamMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(prefs));

		// Up on the preferences screen finishes it rather than starting another activity.
		prefs.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(prefs.isFinishing());

		// Play on the episode screen now downloads the episode first, then plays it from the cache.
		((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(0).performClick();
		final Podcast26628_Episode episode = Robolectric.buildActivity(Podcast26628_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// Hands the services started by the episode screen their intents before play is pressed.
		host.pump();
		episode.findViewById(R.id.play).performClick();
		final AudioCacheService cache = host.service(AudioCacheService.class);
		final String url = StubPodcastHost.episodeUrl("podcast26628", 1);
		// The download runs in the background; waitFor polls until the cache has an entry for the
		// URL and its file exists.
		host.waitFor("the episode downloaded", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return cache.isInCache(url) && new java.io.File(cache.getFilePath(url)).isFile();
			}
		});
	}

	@Test
	public void allFourScreensOpenThePreferencesAndUpGoesFromAnEpisodeToItsList() throws Exception
	{
		AppHost host = new AppHost();
		// A raw array of classes, so each entry is taken as an AppCompatActivity class without a
		// generic check.
		for (Class<? extends AppCompatActivity> cls : new Class[] {Podcast26628.class, Podcast26629.class})
		{
			AppCompatActivity list = host.startList(cls);
			assertOpensPreferences(list);
			// List screens must not show Up: the DISPLAY_HOME_AS_UP bit is zero.
			assertEquals(0, list.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
			((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(0).performClick();
			Intent open = shadowOf(list).getNextStartedActivity();
			// The class is read from the intent's component, so the same code opens the episode
			// screen of either list.
			AppCompatActivity episode = (AppCompatActivity) Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
			assertOpensPreferences(episode);
			assertTrue(cls.getSimpleName(), (episode.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
			shadowOf(episode).clickMenuItem(android.R.id.home);
			Intent up = shadowOf(episode).getNextStartedActivity();
			// Up starts the list screen by class name and also finishes the episode screen.
			assertEquals(cls.getName(), up.getComponent().getClassName());
			assertTrue(episode.isFinishing());
		}
	}

	private static void assertOpensPreferences(AppCompatActivity screen)
	{
		// Runs the main looper so the toolbar menu is inflated before the preferences item is
		// looked up.
		ShadowLooper.idleMainLooper();
		assertTrue(screen.getClass().getSimpleName(), ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.preferences).isVisible());
		shadowOf(screen).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
