/*
 * Drives playback through both podcasts' list and episode screens and checks AudioService's state
 * and the controls that show it. The first startList of a test builds the host, after clearing the
 * registered cache maps. click and contextMenu pump and then advance the looper's clock, so the
 * player reaches its new state before the asserts run. Each test that loops over both podcasts
 * stops playback at the end of a pass, so the second pass starts idle.
 */
package cloud.torviria.omarhishamarabi;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 to 8: playback through the list and episode screens of both podcasts and AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest
{
	private static final String[] PODCASTS = {"podcast26628", "podcast26629"};
	// Context menu group ids of Play (Podcast26628) and Stream (Podcast26629)
	private static final int[] PLAY_GROUPS = {15, 2};

	private AppHost host;
	private AudioService service;

	private Activity startList(int p) throws Exception
	{
		// The host is built lazily, once per test, so both podcasts in a test share one host and
		// one AudioService.
		if (host == null)
		{
			// Play positions saved by an earlier test would make tracks resume near their end.
			for (String file : new String[] {"audio_cache.dat", "Podcast26628_cache.dat", "Podcast26629_cache.dat"})
				AudioCacheService.registerCacheMap(file, null);
			host = new AppHost();
			service = host.service(AudioService.class);
		}
		return p == 0 ? host.startList(Podcast26628.class) : host.startList(Podcast26629.class);
	}

	private void contextMenu(Activity list, int group, int row)
	{
		// The menu item's id is the row and its group id picks the action; afterwards 1.5 s of
		// playback pass.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		list.onContextItemSelected(item);
		host.pump();
		host.play(1500);
	}

	private void click(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
		host.pump();
		host.play(500);
	}

	private String title(int p, int index)
	{
		// Track indexes count from 0, while StubPodcastHost numbers its episode titles from 1.
		return StubPodcastHost.episodeTitle(PODCASTS[p], index + 1);
	}

	private void assertPlaying(int p, int index)
	{
		// Checks the state, the track index and the title, so a playing but wrong track fails.
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(index, service.currentTrackIndex);
		assertEquals(title(p, index), service.getCurrentItem().title);
	}

	private static void assertControls(Activity episode, boolean playing)
	{
		// While playing, pause is visible and play is not; otherwise it is the other way round.
		assertEquals(playing, episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		assertEquals(playing, episode.findViewById(R.id.play).getVisibility() != View.VISIBLE);
	}

	@Test
	public void playingFromEachListShowsOnItsRowsSeekBarAndEpisodeScreen() throws Exception
	{
		for (int p = 0; p < 2; p++)
		{
			Activity list = startList(p);
			// The Play button with no track selected plays the first one.
			if (p == 0) Podcast26628_PlaylistManager.getPlaylist().setCurrentIndex(-1);
			click(list, R.id.play);
			assertPlaying(p, 0);

			// Only the second row's mark may be visible among the first three rows.
			contextMenu(list, PLAY_GROUPS[p], 1);
			assertPlaying(p, 1);
			RecyclerView rows = list.findViewById(R.id.recycler);
			for (int i = 0; i < 3; i++)
				assertEquals(i == 1, rows.getChildAt(i).findViewById(R.id.row_mark).getVisibility() == View.VISIBLE);
			SeekBar bar = list.findViewById(R.id.seekbar);
			assertEquals(AppHost.EPISODE_MILLIS, bar.getMax());
			// The 1.5 s that contextMenu plays puts the progress at 1000 ms or more.
			assertTrue(String.valueOf(bar.getProgress()), bar.getProgress() >= 1000);

			Activity episode = host.openRow(list, 1);
			assertTrue(AppHost.text(episode.getWindow().getDecorView()).contains(title(p, 1)));
			assertControls(episode, true);
			// The 1.5 s from contextMenu plus the 500 ms that open plays give about 2000 ms, which
			// formatMillis shows as "0:02".
			assertEquals("0:02", ((TextView) episode.findViewById(R.id.time_current)).getText().toString());
			click(list, R.id.stop);
		}
	}

	@Test
	public void pauseStopRewindAndSeekFromEachEpisodeScreen() throws Exception
	{
		for (int p = 0; p < 2; p++)
		{
			Activity list = startList(p);
			Activity episode = host.openRow(list, 0);
			click(episode, R.id.play);
			assertPlaying(p, 0);
			assertControls(episode, true);

			click(episode, R.id.pause);
			assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
			assertControls(episode, false);
			click(episode, R.id.play);
			assertPlaying(p, 0);

			SeekBar bar = episode.findViewById(R.id.seekbar);
			// Fires the listener as a user drag to 2500 ms; after 10 ms of playback the service's
			// position is at least that far.
			shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
			host.play(10);
			assertTrue(service.getCurrentPosition() >= 2500);
			shadowOf(episode).clickMenuItem(R.id.rewind);
			host.play(10);
			assertTrue(service.getCurrentPosition() < 500);
			shadowOf(episode).clickMenuItem(R.id.stop);
			host.pump();
			assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
			assertControls(episode, false);
		}
	}

	@Test
	public void nextAndPreviousFromEachList() throws Exception
	{
		for (int p = 0; p < 2; p++)
		{
			Activity list = startList(p);
			// Starting at row 0, next goes to 1. The first prev goes back to 0, and the second
			// wraps to index 2.
			contextMenu(list, PLAY_GROUPS[p], 0);
			click(list, R.id.next);
			assertPlaying(p, 1);
			click(list, R.id.prev);
			click(list, R.id.prev);
			assertPlaying(p, 2);
			click(list, R.id.stop);
		}
	}

	/** The repeat button cycles one, all, off (saved); the last track then replays, wraps, or stops. */
	@Test
	public void eachRepeatModeAtTheEndOfTheLastTrack() throws Exception
	{
		Activity list = startList(0);
		Activity episode = null;
		String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
		for (int m = 0; m < 3; m++)
		{
			// Each click moves REPEAT_MODE in that preferences file one step through ONE_TRACK,
			// ALL_TRACKS and OFF.
			click(list, R.id.indicator_repeat);
			assertEquals(modes[m], list.getSharedPreferences("cloud.torviria.omarhishamarabi.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
			contextMenu(list, PLAY_GROUPS[0], 2);
			// The episode screen for row 2 opens only in the first round and stays open for the
			// later ones.
			if (episode == null) episode = host.openRow(list, 2);
			// Plays what is left of the episode plus 200 ms, which carries playback just past the
			// end of track 2.
			host.play(AppHost.EPISODE_MILLIS - service.getCurrentPosition() + 200);
			if (m == 0)
				assertPlaying(0, 2);
			else if (m == 1)
			{
				assertPlaying(0, 0);
				// The episode screen follows the track change of its playlist.
				assertTrue(AppHost.text(episode.getWindow().getDecorView()).contains(title(0, 0)));
			}
			else
			{
				assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
				assertEquals(2, service.getPlaylist().getCurrentIndex());
			}
		}
	}

	@Test
	public void goToCurrentTrackFromEachListAndEpisodeScreen() throws Exception
	{
		for (int p = 0; p < 2; p++)
		{
			Activity list = startList(p);
			contextMenu(list, PLAY_GROUPS[p], 2);
			// From the list, goto_current_track must start an episode screen with TRACK_INDEX 2
			// that shows that title.
			shadowOf(list).clickMenuItem(R.id.goto_current_track);
			Intent intent = shadowOf(list).getNextStartedActivity();
			assertEquals(2, intent.getIntExtra("TRACK_INDEX", -1));
			assertTrue(AppHost.text(host.open(intent).getWindow().getDecorView()).contains(title(p, 2)));

			// An episode screen opened on row 0 lacks that title until goto_current_track switches
			// it in place.
			Activity episode = host.openRow(list, 0);
			assertFalse(AppHost.text(episode.getWindow().getDecorView()).contains(title(p, 2)));
			shadowOf(episode).clickMenuItem(R.id.goto_current_track);
			assertTrue(AppHost.text(episode.getWindow().getDecorView()).contains(title(p, 2)));
			click(list, R.id.stop);
		}
	}

	@Test
	public void aPlayerErrorReachesTheListAndTheEpisodeScreen() throws Exception
	{
		// The player throws for the first episode's data source, so the service ends Stopped and
		// the list shows "Error: " with that title.
		ShadowMediaPlayer.addException(DataSource.toDataSource(StubPodcastHost.episodeUrl(PODCASTS[0], 1)), new IOException("unreadable"));
		Activity list = startList(0);
		contextMenu(list, PLAY_GROUPS[0], 0);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertTrue(AppHost.text(list.getWindow().getDecorView()).contains("Error: " + title(0, 0)));

		// For the second podcast, the error must reach the episode screen's status line.
		ShadowMediaPlayer.addException(DataSource.toDataSource(StubPodcastHost.episodeUrl(PODCASTS[1], 1)), new IOException("unreadable"));
		list = startList(1);
		Activity episode = host.openRow(list, 0);
		click(episode, R.id.play);
		assertEquals(episode.getString(R.string.status_error), ((TextView) episode.findViewById(R.id.status_text)).getText().toString());
	}

	/** A PLAY that finds the service without a playlist has the list's manager load the saved one. */
	@Test
	public void aPlayIntentLoadsTheSavedPlaylistIntoAnEmptyService() throws Exception
	{
		Activity list = startList(0);
		// A second of looper time lets the list give the service its playlist before the playlist
		// is taken and the service's is cleared.
		host.play(1000);
		Playlist playlist = service.getPlaylist();
		service.setPlaylist(null);
		// Sending the list's play intent for track 2 must make the service reload a playlist that
		// isSamePlaylist matches with the one taken.
		Podcast26628.createPlayPendingIntent(list, playlist, 2, title(0, 2), 1).send();
		host.waitFor("the loaded playlist to play", () -> service.isPlaying());
		assertPlaying(0, 2);
		assertTrue(playlist.isSamePlaylist(service.getPlaylist()));
	}
}
