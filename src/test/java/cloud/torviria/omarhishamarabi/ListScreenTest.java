/*
 * Checks that each podcast's list screen, started as from the launcher, fills its rows from its
 * own feed on StubPodcastHost: one row per episode, in feed order, each row containing that
 * episode's title.
 */
package cloud.torviria.omarhishamarabi;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest
{
	@Test
	public void eachListScreenShowsItsPodcastsEpisodesFromItsFeed() throws Exception
	{
		AppHost host = new AppHost();
		assertRows(host.startList(Podcast26628.class), "podcast26628");
		assertRows(host.startList(Podcast26629.class), "podcast26629");
	}

	private static void assertRows(Activity activity, String podcast)
	{
		List<String> rows = AppHost.rows(activity);
		// The row texts are the failure message, so a failing run shows what each row showed.
		assertEquals(rows.toString(), StubPodcastHost.EPISODES, rows.size());
		for (int i = 0; i < rows.size(); i++)
			assertTrue(rows.toString(), rows.get(i).contains(StubPodcastHost.episodeTitle(podcast, i + 1)));
	}
}
