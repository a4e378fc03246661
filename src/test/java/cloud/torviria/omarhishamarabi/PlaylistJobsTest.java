/*
 * Tests, under Robolectric, how the two list activities get their playlists: each test loops over
 * both list classes and counts feed requests on StubPodcastHost to tell a playlist expanded from
 * the feed from one loaded from the saved file. The helpers start a list, wait for its rows and
 * then settle, which pumps the host and idles the looper of each playlist manager service so that
 * queued background work has finished before anything is asserted. age rewrites the timestamp in
 * the list's saved playlist JSON, so the next start sees an older file. spinning and adapter read
 * the list's refresh item and its recycler adapter.
 */
package cloud.torviria.omarhishamarabi;

import android.app.Activity;
import android.app.Service;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 3 for both list screens, each through its own playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest
{
	/**
	 * Both list activity classes; every test runs its checks once per class and uses the class's
	 * simple name as the assertion message.
	 */
	private static final List<Class<? extends Activity>> LISTS = Arrays.<Class<? extends Activity>>asList(Podcast26628.class, Podcast26629.class);
	/**
	 * One hour in milliseconds; 23 * HOUR and 25 * HOUR fall on either side of the one-day limit
	 * the first test checks.
	 */
	private static final long HOUR = 3600000L;

	@Test
	public void expandedPlaylistIsSavedLoadedWhileYoungerThanADayAndExpandedAgainWhenOlder() throws Exception
	{
		AppHost host = new AppHost();
		for (Class<? extends Activity> cls : LISTS)
		{
			// The request counter keeps counting across loop rounds and tests, so each check
			// compares against this baseline rather than an absolute number.
			int feeds = StubPodcastHost.feedRequests.get();
			ActivityController<? extends Activity> first = start(host, cls);
			// No saved file exists yet for this class, so the first launch must request the feed
			// exactly once.
			assertEquals(cls.getSimpleName(), feeds + 1, StubPodcastHost.feedRequests.get());
			stop(host, first);

			// The destroyed first activity is only used to locate the saved file, since age needs
			// just its file path and class name.
			age(first.get(), 23 * HOUR);
			// A 23-hour-old file must be loaded as it is, so the request count stays at feeds + 1.
			stop(host, start(host, cls));
			assertEquals(cls.getSimpleName() + " loads the saved playlist", feeds + 1, StubPodcastHost.feedRequests.get());

			// At 25 hours the file is too old, so this start requests the feed once more.
			age(first.get(), 25 * HOUR);
			stop(host, start(host, cls));
			assertEquals(cls.getSimpleName() + " expands an older one again", feeds + 2, StubPodcastHost.feedRequests.get());
		}
	}

	@Test
	public void refreshExpandsTheFeedAgainAndTheSpinnerStopsAlsoWhenTheFeedFails() throws Exception
	{
		AppHost host = new AppHost();
		try
		{
			for (Class<? extends Activity> cls : LISTS)
			{
				// start has already waited for the full row count, so refresh is tried on a filled
				// list.
				final Activity list = start(host, cls).get();
				int feeds = StubPodcastHost.feedRequests.get();
				// The first item shown before refresh, used below to prove that refresh replaced
				// the items with new objects.
				AudioItem shown = adapter(list).getItem(0);
				shadowOf(list).clickMenuItem(R.id.refresh);
				// Checked straight after the click and before settle, so the manager's work has
				// not run yet.
				assertTrue(cls.getSimpleName() + " spinner runs", spinning(list));
				settle(host);
				assertFalse(spinning(list));
				assertEquals(feeds + 1, StubPodcastHost.feedRequests.get());
				assertNotSame(shown, adapter(list).getItem(0));
				assertEquals(StubPodcastHost.EPISODES, AppHost.rows(list).size());

				// With the stub host stopped, the next feed request fails, which should leave the
				// status at ERROR_EXPANDING.
				StubPodcastHost.stop();
				shadowOf(list).clickMenuItem(R.id.refresh);
				assertTrue(spinning(list));
				settle(host);
				assertEquals(PlaylistStatus.ERROR_EXPANDING, status(list));
				assertFalse(cls.getSimpleName() + " spinner stops", spinning(list));
				// A failed refresh keeps the rows that were already shown.
				assertEquals(StubPodcastHost.EPISODES, AppHost.rows(list).size());
				// Restarted inside the loop so the next class starts with a working feed.
				StubPodcastHost.start();
			}
		}
		finally
		{
			// Restarts the host even when an assertion failed, so later tests don't run against a
			// stopped feed.
			StubPodcastHost.start();
		}
	}

	@Test
	public void anExpansionThatEndsAfterTheListStoppedReachesThePlayerOfThatList() throws Exception
	{
		AppHost host = new AppHost();
		for (Class<? extends Activity> cls : LISTS)
		{
			ActivityController<? extends Activity> list = start(host, cls);
			// Play hands the list's current playlist to AudioService before the refresh starts.
			list.get().findViewById(R.id.play).performClick();
			shadowOf(list.get()).clickMenuItem(R.id.refresh);
			// Paused and stopped but not destroyed, so the expansion finishes in settle after the
			// list has stopped.
			list.pause().stop();
			settle(host);
			// Each list has its own manager, and the two expose the current playlist under
			// different method names.
			Playlist expanded = (cls == Podcast26628.class ? Podcast26628_PlaylistManager.getPlaylist() : Podcast26629_PlaylistManager.getCurrentPlaylist());
			assertNotSame(adapter(list.get()).getItem(0), expanded.getItem(0));
			// The service must hold the very playlist object the manager expanded, not the older
			// one the adapter still shows.
			assertSame(cls.getSimpleName(), expanded, host.service(AudioService.class).getPlaylist());
		}
	}

	/** Launches the list and waits until its playlist manager has finished (the list filled). */
	private static ActivityController<? extends Activity> start(AppHost host, Class<? extends Activity> cls) throws Exception
	{
		final ActivityController<? extends Activity> controller = host.launch(cls);
		// Polls until the row count equals StubPodcastHost.EPISODES; settle then lets the managers
		// and services finish whatever is still queued.
		host.waitFor("the list of " + cls.getSimpleName(), () -> AppHost.rows(controller.get()).size() == StubPodcastHost.EPISODES);
		settle(host);
		return controller;
	}

	private static void stop(AppHost host, ActivityController<? extends Activity> controller)
	{
		// Destroyed as well, so the next start builds a fresh activity that gets its playlist
		// anew.
		controller.pause().stop().destroy();
		settle(host);
	}

	/** Hands the started services their intents and lets both playlist managers finish their work, until all is done. */
	private static void settle(AppHost host)
	{
		// A fixed three rounds of pump and idle, so work queued by one step (an intent a manager
		// sends, a result posted back) runs in a later round; the last pump delivers what the
		// final idle produced.
		for (int round = 0; round < 3; round++)
		{
			host.pump();
			// Each manager service's own looper is read from its private mServiceLooper field and
			// idled, which runs the intents queued on it.
			for (Class<? extends Service> manager : Arrays.<Class<? extends Service>>asList(Podcast26628_PlaylistManager.class, Podcast26629_PlaylistManager.class))
				shadowOf((Looper) ReflectionHelpers.getField(host.service(manager), "mServiceLooper")).idle();
		}
		host.pump();
	}

	/** Makes the list's saved playlist file as old as given (the app's clock is the real one). */
	private static void age(Activity list, long millis) throws Exception
	{
		// The saved file is named after the activity's simple class name, for example
		// Podcast26628_playlist.json.
		File file = list.getFileStreamPath(list.getClass().getSimpleName() + "_playlist.json");
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// Requires savedTimeMillis to be the first key, so that replaceFirst below changes its
		// digits and nothing else.
		assertTrue(json, json.matches("\\{\"savedTimeMillis\":\\d+,.*"));
		// Sets the saved time to now minus the given age; with 23 * HOUR that is now minus
		// 82800000 ms.
		json = json.replaceFirst("\\d+", Long.toString(System.currentTimeMillis() - millis));
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	private static PlaylistStatus status(Activity list)
	{
		// Any activity other than Podcast26628 is asked about through the second list's manager.
		return list instanceof Podcast26628 ? Podcast26628_PlaylistManager.getStatus(list) : Podcast26629_PlaylistManager.getStatus(list);
	}

	private static EpisodeListAdapter adapter(Activity list)
	{
		return (EpisodeListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
	}

	private static boolean spinning(Activity list)
	{
		// The refresh item is read from the activity's private field; the spinner counts as
		// running while the item's action view is expanded.
		MenuItem refresh = ReflectionHelpers.getField(list, "refreshMenuItem");
		return refresh.isActionViewExpanded();
	}
}
