/*
 * Runs the app under Robolectric with the play mode set to DOWNLOAD and checks the cache service
 * from end to end. Episodes are opened from a list screen, and Play starts a download whose
 * progress, cancelling, deleting and errors must reach the episode screen's status line. Playback
 * must then come from the local file, and the cache index files must last across a simulated
 * restart. Each test gets a fresh AppHost, whose pump and waitFor drive the services the app
 * starts. setUp clears the broadcast manager and the registered cache maps first, and tearDown
 * resets the static switches on StubPodcastHost that some tests change.
 */
package cloud.torviria.omarhishamarabi;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10-13: play in download mode, progress, cancel, delete and the cache index files. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest
{
	/**
	 * INDEX is the index file the cache service saves and loads; OLDER is an index that the tests
	 * write themselves, which the app merges in once and then deletes.
	 */
	private static final String INDEX = "audio_cache.dat", OLDER = "Podcast26628_cache.dat";
	private final Application app = RuntimeEnvironment.getApplication();
	private AppHost host;
	/**
	 * The cache service the host creates; tests read download states and file paths straight from
	 * it.
	 */
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception
	{
		// Runs before the host builds its services, so the AudioCacheService created next finds no
		// cache map and no receivers left by an earlier test.
		freshProcess();
		host = new AppHost();
		cache = host.service(AudioCacheService.class);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// commit writes synchronously, so the DOWNLOAD mode, one of StreamMode's names, is in
		// place before any screen reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
	}

	@After
	public void tearDown()
	{
		// These fields are static and outlive the test, so they go back to no delay and present
		// episodes for the next one.
		StubPodcastHost.chunkDelayMillis = 0;
		StubPodcastHost.episodesMissing = false;
	}

	/** A new process has no cache map registered and no receivers of earlier services and screens. */
	private static void freshProcess() throws Exception
	{
		// Setting the singleton to null makes the next getInstance build a new manager, which
		// drops every receiver registered earlier.
		java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Registering null under each index name leaves no map registered for it.
		for (String name : new String[] {INDEX, OLDER, "Podcast26629_cache.dat"})
			AudioCacheService.registerCacheMap(name, null);
	}

	/** Opens the first episode of a podcast by tapping its row on the list screen. */
	private Activity openFirstEpisode(String podcast) throws Exception
	{
		// A podcast name ending in 8 selects Podcast26628 and its episode screen; any other name
		// selects Podcast26629.
		boolean first = podcast.endsWith("8");
		Class<? extends Activity> listClass = first ? Podcast26628.class : Podcast26629.class, episodeClass = first ? Podcast26628_Episode.class : Podcast26629_Episode.class;
		Activity list = host.startList(listClass);
		// Calling onEpisodeClick through reflection on the list's own class lets the same code
		// serve both list screens; 0 is the first row.
		list.getClass().getMethod("onEpisodeClick", int.class).invoke(list, 0);
		// The intent the list started becomes the episode screen's launch intent, and pump then
		// hands any service starts to their services.
		Activity screen = Robolectric.buildActivity(episodeClass, shadowOf(list).getNextStartedActivity()).setup().get();
		host.pump();
		return screen;
	}

	private static String status(Activity screen)
	{
		return ((TextView) screen.findViewById(R.id.status_text)).getText().toString();
	}

	private void startDownload(final Activity screen, int chunkDelayMillis) throws Exception
	{
		// The delay is set before the click, so the download runs slowly enough for its progress
		// to be seen; the wait needs a "Downloading X of Y" status and a visible progress bar.
		StubPodcastHost.chunkDelayMillis = chunkDelayMillis;
		screen.findViewById(R.id.play).performClick();
		host.waitFor("download progress on the screen", () -> status(screen).matches("Downloading .+ of .+")
			&& screen.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE);
	}

	@Test
	public void playInDownloadModeShowsProgressThenPlaysTheDownloadedFile() throws Exception
	{
		// Collects the autoplay PendingIntent carried by each DOWNLOADING broadcast; the filter
		// names CATEGORY_DEFAULT, the category these broadcasts carry.
		final List<PendingIntent> playIntents = new ArrayList<>();
		IntentFilter filter = new IntentFilter("cloud.torviria.omarhishamarabi.FileDownloader.broadcast.DOWNLOADING");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				playIntents.add(intent.getParcelableExtra("cloud.torviria.omarhishamarabi.extra.AUTOPLAY_INTENT"));
			}
		}, filter);
		final AudioService audio = host.service(AudioService.class);
		// For each podcast, nothing may play while the download runs, and afterwards the service
		// must play the local file of episode 1, whose size matches StubPodcastHost.wav for the
		// full episode length. STOP is sent straight to the service so that the next podcast
		// starts from silence.
		for (final String podcast : new String[] {"podcast26628", "podcast26629"})
		{
			final String url = StubPodcastHost.episodeUrl(podcast, 1);
			startDownload(openFirstEpisode(podcast), 100);
			assertFalse(audio.isPlaying());
			host.waitFor("playing the downloaded file of " + podcast, () -> audio.isPlaying() && audio.isPlayingLocalFile() && url.equals(audio.getCurrentItem().url));
			assertEquals(StubPodcastHost.wav(StubPodcastHost.EPISODE_SECONDS, 220).length, new File(cache.getFilePath(url)).length());
			audio.onStartCommand(new Intent("cloud.torviria.omarhishamarabi.audio.action.STOP"), 0, 0);
		}
		// targetSdk 34 refuses PendingIntents of unstated mutability
		assertEquals(2, playIntents.size());
		for (PendingIntent playIntent : playIntents)
			assertTrue(playIntent.isImmutable());
	}

	@Test
	public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception
	{
		// The 200 ms chunk delay keeps the download running while the context menu item is
		// selected; the file path is read before cancelling.
		final String url = StubPodcastHost.episodeUrl("podcast26628", 1);
		final Activity screen = openFirstEpisode("podcast26628");
		startDownload(screen, 200);
		String path = cache.getFilePath(url);
		screen.onContextItemSelected(new RoboMenuItem(13));
		host.waitFor("cancelled", () -> "Cancelled".equals(status(screen)) && cache.getStatus(url) == CacheItem.CacheState.CANCELLED);
		// After three more seconds of looper time and pumping, neither the file nor its ".part"
		// file may exist, the cache may not list the URL, and nothing may be playing.
		host.play(3000);
		assertFalse(new File(path).exists() || new File(path + ".part").exists() || cache.isInCache(url));
		assertFalse(host.service(AudioService.class).isPlaying());
	}

	@Test
	public void deleteRemovesTheDownloadedFileAndTheScreenSaysSo() throws Exception
	{
		// Downloads without a delay and deletes only once the cache lists the URL; the status line
		// and a toast must both report it.
		final String url = StubPodcastHost.episodeUrl("podcast26629", 1);
		final Activity screen = openFirstEpisode("podcast26629");
		screen.findViewById(R.id.play).performClick();
		host.waitFor("download", () -> cache.isInCache(url));
		String path = cache.getFilePath(url);
		screen.onContextItemSelected(new RoboMenuItem(19));
		host.waitFor("deleted", () -> "Deleted".equals(status(screen)));
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(path).exists() || cache.isInCache(url));
	}

	@Test
	public void failingDownloadShowsItsErrorMessage() throws Exception
	{
		// With episodesMissing set, the downloads fail with HTTP 404. The extra pump after the
		// ERROR state lets the screen take in that state before its status is read.
		StubPodcastHost.episodesMissing = true;
		for (final String podcast : new String[] {"podcast26628", "podcast26629"})
		{
			final Activity screen = openFirstEpisode(podcast);
			screen.findViewById(R.id.play).performClick();
			host.waitFor("the error", () -> cache.getStatus(StubPodcastHost.episodeUrl(podcast, 1)) == CacheItem.CacheState.ERROR);
			host.pump();
			assertEquals("Error: HTTP 404 Not Found", status(screen));
		}
	}

	@Test
	public void playInDownloadModeWithoutANetworkSaysSoAndPutsNothingInTheForeground() throws Exception
	{
		final Activity screen = openFirstEpisode("podcast26628");
		// With no active network, Play must end in a toast, and the cache service must never have
		// posted a foreground notification.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		screen.findViewById(R.id.play).performClick();
		host.pump();
		assertEquals(app.getString(R.string.error_unable_to_start_download), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void stoppingTheListDuringTwoCacheRefreshesEndsThemWithoutACrashOrLaterChanges() throws Exception
	{
		// A default handler records an exception thrown on any thread, and the previous handler
		// comes back afterwards.
		final Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		final ActivityController<Podcast26628> list = host.launch(Podcast26628.class);
		// Waits for the first refresh the list starts by itself to end, so that refreshThread
		// later finds only the refreshes sent here.
		host.waitFor("the list and its cache refreshes", () -> AppHost.rows(list.get()).size() > 0 && refreshThread() == null);
		final String url1 = StubPodcastHost.episodeUrl("podcast26628", 1), url2 = StubPodcastHost.episodeUrl("podcast26628", 2);
		for (String url : new String[] {url1, url2})
			cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
		// Holding the map's lock stops the first refresh on its first row until the list has stopped.
		synchronized (AudioCacheService.getCacheMap(INDEX))
		{
			// Two LOADED broadcasts naming INDEX each start a refresh. The first blocks on the
			// map's lock, and the list is paused and stopped while that refresh waits.
			for (int i = 0; i < 2; i++)
				LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("cloud.torviria.omarhishamarabi.AudioCache.broadcast.LOADED")
					.addCategory(Intent.CATEGORY_DEFAULT).putExtra("cloud.torviria.omarhishamarabi.extra.FILENAME", INDEX));
			host.waitFor("a refresh waiting for the map", () -> refreshThread() != null && refreshThread().getState() == Thread.State.BLOCKED);
			list.pause().stop();
		}
		// Once the lock is released, both refreshes must end with nothing recorded by the handler,
		// and url2 must still be DOWNLOADED in the service.
		host.waitFor("the refreshes ended", () -> refreshThread() == null);
		Thread.setDefaultUncaughtExceptionHandler(previous);
		assertEquals(null, crash[0]);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url2));
	}

	/** The thread that runs a list screen's cache refresh at the moment, or null. */
	private static Thread refreshThread()
	{
		// Scans every live thread's stack for a frame whose class name ends in CacheRefreshTask;
		// if several threads have one, any one of them is returned.
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement frame : thread.getValue())
				if (frame.getClassName().endsWith("CacheRefreshTask"))
					return thread.getKey();
		return null;
	}

	@Test
	public void cacheIndexSurvivesARestartAndAnOlderIndexMergesOnce() throws Exception
	{
		// The older index points url2 at an empty file in filesDir. The first list start must
		// merge that index and delete it, and onDestroy must save INDEX.
		final String url2 = StubPodcastHost.episodeUrl("podcast26628", 2), url3 = StubPodcastHost.episodeUrl("podcast26628", 3);
		File file = new File(app.getFilesDir(), "episode2.wav");
		assertTrue(file.createNewFile());
		writeOlderIndex(url2, file.getPath());
		host.startList(Podcast26628.class);
		host.waitFor("the older index merged", () -> cache.isInCache(url2) && !app.getFileStreamPath(OLDER).exists());
		cache.onDestroy();
		host.waitFor("the index saved", () -> app.getFileStreamPath(INDEX).exists());
		// A second older index, for url3, is written just before a simulated restart.
		writeOlderIndex(url3, file.getPath());
		freshProcess();
		host = new AppHost();
		final AudioCacheService next = host.service(AudioCacheService.class);
		host.startList(Podcast26628.class);
		// The new service must load url2 from INDEX. A further second later url3 is still not
		// cached and OLDER is still on disk, so the merge happened only once.
		host.waitFor("the index loaded", () -> next.isInCache(url2));
		host.play(1000);
		assertFalse(next.isCached(url3));
		assertTrue(app.getFileStreamPath(OLDER).exists());
	}

	private void writeOlderIndex(String url, String path) throws Exception
	{
		// The map is built with the service's maximum cache size and saved with AudioCacheSaver,
		// which writes the format the app reads back.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
		map.setDownloadPath(url, path);
		map.setDownloaded(url, true);
		AudioCacheSaver.saveMap(app, OLDER, map);
	}

	@Test
	public void downloadFinishedAfterTheCacheServiceRestartedIsRecordedInItsIndex() throws Exception
	{
		final String url = StubPodcastHost.episodeUrl("podcast26628", 1);
		startDownload(openFirstEpisode("podcast26628"), 100);
		// The cache service is destroyed mid-download and a new one is created outside the host's
		// map. The finished download must still be marked in the INDEX file read from disk, and
		// its file must exist.
		cache.onDestroy();
		Robolectric.buildService(AudioCacheService.class).create();
		final AudioService audio = host.service(AudioService.class);
		host.waitFor("the index updated and playing", () -> audio.isPlaying() && AudioCacheLoader.loadMap(app, INDEX).isDownloaded(url));
		assertTrue(new File(AudioCacheLoader.loadMap(app, INDEX).getFilePath(url)).exists());
	}
}
