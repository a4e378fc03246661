/*
 * Tests the second list's episode screen and the track info dialog reached through a row's context
 * menu in both lists. openTrackInfo picks the "show description" entry and returns the progress
 * dialog it opens; showTrackInfo waits until an AlertDialog is showing and checks that the managed
 * progress dialog was removed; shown reads a field's text, or null if the field is hidden. The
 * cases are tags read by the media retriever, tag lookups made to fail through
 * ShadowMediaMetadataRetriever, and live streams whose stats page comes from a local HttpServer on
 * a free port.
 */
package cloud.torviria.omarhishamarabi;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecondPodcastAndTrackInfoTest
{
	@Test
	public void secondListOpensTheTappedEpisodeInItsEpisodeScreen() throws Exception
	{
		AppHost host = new AppHost();
		Podcast26629 list = host.startList(Podcast26629.class);
		((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(1).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast26629_Episode.class.getName(), next.getComponent().getClassName());
		// host.open builds the activity from the intent the click recorded.
		Activity episode = host.open(next);
		assertEquals("Talk 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void trackInfoShowsTheEpisodesTagsAndDescriptionInBothLists() throws Exception
	{
		AppHost host = new AppHost();
		for (Class<? extends Activity> cls : new Class[] {Podcast26628.class, Podcast26629.class})
		{
			// substring(7) drops the seven letters of "Podcast", so Podcast26628 gives
			// "podcast26628".
			String podcast = "podcast" + cls.getSimpleName().substring(7), title = StubPodcastHost.episodeTitle(podcast, 1);
			Dialog dialog = showTrackInfo(host, host.startList(cls), 0);
			assertEquals(title, shown(dialog, R.id.title_text));
			assertEquals("Omar Hisham", shown(dialog, R.id.artist_text));
			// podcast.substring(7) is the number alone, so the expected album is, for example,
			// "Podcast 26628".
			assertEquals("Podcast " + podcast.substring(7), shown(dialog, R.id.album_text));
			assertEquals("2026", shown(dialog, R.id.year_text));
			assertEquals("Description of " + title, shown(dialog, R.id.description_text));
			dialog.dismiss();
		}
	}

	@Test
	public void aFailedTagLookupShowsTheFeedsFieldsIn26628AndTheFailureToastIn26629() throws Exception
	{
		AppHost host = new AppHost();
		for (String podcast : new String[] {"podcast26628", "podcast26629"})
			ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(StubPodcastHost.episodeUrl(podcast, 3)), new IllegalArgumentException("unreadable"));

		// Podcast26628 falls back on the feed's item: no year, the rest as the feed has it.
		Dialog dialog = showTrackInfo(host, host.startList(Podcast26628.class), 2);
		assertEquals("Lesson 3", shown(dialog, R.id.title_text));
		// null here means the year field is hidden, not empty.
		assertNull(shown(dialog, R.id.year_text));
		assertEquals("Description of Lesson 3", shown(dialog, R.id.description_text));
		dialog.dismiss();

		final Activity list = host.startList(Podcast26629.class);
		// The progress dialog is kept so the end of the test can check that no track info dialog
		// replaced it.
		final Dialog progress = openTrackInfo(list, 2);
		host.waitFor("the failure toast", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return list.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertGettingTrackInfoRemoved(list);
		// Still the very same progress dialog after the toast, so the failure opened no other
		// dialog.
		assertTrue(ShadowDialog.getLatestDialog() == progress);
	}

	@Test
	public void liveStreamTrackInfoShowsTheServersStatsAndABadPageOnlyTitleAndDescription() throws Exception
	{
		// The stream server: its /7.html answers with whatever page the test sets.
		final String[] page = new String[1];
		// Port 0 takes any free port; page is an array so the handler serves whatever the test
		// puts in it later.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange ->
		{
			// Every request to /7.html gets status 200 with the current page as body, its byte
			// length as the content length.
			byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			AppHost host = new AppHost();
			for (Class<? extends Activity> cls : new Class[] {Podcast26628.class, Podcast26629.class})
			{
				// A saved playlist of two live streams on that server, as the list screen's manager loads it.
				String name = cls.getSimpleName();
				JSONArray items = new JSONArray();
				for (String stream : new String[] {"/live", "/backup"})
					items.put(new JSONObject().put("url", base + stream).put("title", "Radio" + stream).put("description", "Quran" + stream).put("source", "LIVE_STREAM"));
				// Saved with the current time, so the list loads this file instead of expanding
				// its feed.
				String json = new JSONObject().put("savedTimeMillis", System.currentTimeMillis()).put("id", name + "/podcast_playlist_0")
						.put("activityClassName", cls.getName() + "_Episode").put("items", items).toString();
				// The same file name the list's manager reads, named after the activity class.
				Files.write(RuntimeEnvironment.getApplication().getFileStreamPath(name + "_playlist.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
				Activity list = host.startList(cls);

				// Traced from the asserts below: 12 listeners, 40 peak, 500 maximum, 9 unique, 128
				// kbps bitrate, and the text after the last comma as the current title.
				page[0] = "<html><body>12,1,40,500,9,128,Surah Al-Kahf, part 1</body></html>";
				Dialog dialog = showTrackInfo(host, list, 0);
				String newLine = System.getProperty("line.separator");
				// The stream title, a blank line, then the current title from the stats page.
				assertEquals("Radio/live" + newLine + newLine + "Surah Al-Kahf, part 1", shown(dialog, R.id.title_text));
				assertEquals(String.join(newLine, "Server online", "Listeners: 12 (9 unique)", "Peak listeners: 40", "Maximum listeners: 500", "Bitrate: 128 kbps"),
						shown(dialog, R.id.shoutcast_text));
				assertEquals("Quran/live", shown(dialog, R.id.description_text));
				dialog.dismiss();

				// A new screen: Robolectric prepares a managed dialog only when it first creates it.
				page[0] = "<html><body>Not a stats page</body></html>";
				list = host.startList(cls);
				dialog = showTrackInfo(host, list, 1);
				// The bad page gives only the item's title and description, with the stats field
				// hidden.
				assertEquals(name, "Radio/backup", shown(dialog, R.id.title_text));
				assertNull(shown(dialog, R.id.shoutcast_text));
				assertEquals("Quran/backup", shown(dialog, R.id.description_text));
				// lastBadHtml holds the URL of the stream whose stats page could not be read.
				assertEquals(name, base + "/backup", ReflectionHelpers.getField(list, "lastBadHtml"));
				dialog.dismiss();
			}
		}
		finally
		{
			// Stops the server at once, also when an assertion failed.
			server.stop(0);
		}
	}

	/** Chooses "Show description" in a row's context menu; returns the "getting track info" dialog it opens. */
	private static Dialog openTrackInfo(Activity list, int row)
	{
		// The row view fills this menu with its entries through createContextMenu, as a long press
		// would.
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			// The entry is found by its title string, compared with the app's own resource text.
			if (item.getTitle().toString().equals(list.getString(R.string.audio_context_menu_show_description)))
			{
				list.onContextItemSelected(item);
				Dialog progress = ShadowDialog.getLatestDialog();
				assertTrue(progress instanceof ProgressDialog && progress.isShowing());
				return progress;
			}
		}
		// fail throws; the return after it only satisfies the compiler.
		fail("no track info entry in the context menu");
		return null;
	}

	private static Dialog showTrackInfo(AppHost host, Activity list, int row) throws Exception
	{
		openTrackInfo(list, row);
		host.waitFor("the track info dialog", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// Only a showing support AlertDialog counts as the track info dialog, not the
				// progress dialog.
				return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		assertGettingTrackInfoRemoved(list);
		return ShadowDialog.getLatestDialog();
	}

	/** Robolectric's removeDialog only drops the managed dialog (id 3), without dismissing it. */
	private static void assertGettingTrackInfoRemoved(Activity list)
	{
		assertNull(shadowOf(list).getDialogById(3));
	}

	/** The text of a track-info field, or null when the dialog hides it. */
	private static String shown(Dialog dialog, int id)
	{
		TextView text = dialog.findViewById(id);
		// A hidden field gives null, so assertNull on it checks that the dialog hides that field.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}
}
