/*
 * Tests SetRingtoneService: an episode downloaded through AudioCacheService is set as the
 * notification sound, and a request for an episode that was never downloaded ends in an error
 * broadcast and leaves the default unchanged. MediaStoreHost is registered under the "media"
 * authority, so the rows the service inserts land in its map, and the default set through
 * RingtoneManager is checked against them. The service answers with local broadcasts, which two
 * receivers append to results; setAsRingtone starts the service and waits until exactly one more
 * answer has arrived.
 */
package cloud.torviria.omarhishamarabi;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RingtoneServiceTest
{
	/** The host's media store: keeps what is inserted and reports its MIME type, as the system's does. */
	public static class MediaStoreHost extends ContentProvider
	{
		/**
		 * Inserted rows keyed by the URI that insert returned; only this map backs getType and
		 * openFile.
		 */
		final Map<Uri, ContentValues> rows = new HashMap<>();

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		/**
		 * Answers with the MIME type stored with the row, or null for a URI that was never
		 * inserted.
		 */
		@Override public String getType(Uri uri) { return rows.containsKey(uri) ? rows.get(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null; }

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			// Ids count up from 1 by map size, so the first insert gets id 1 and the second id 2;
			// delete removes nothing, so ids don't repeat.
			Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
			rows.put(row, values);
			return row;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException
		{
			// Opens, read-only, the file named in the DATA column of the row that insert stored.
			return ParcelFileDescriptor.open(new File(rows.get(uri).getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	/**
	 * Answers in the order they arrive; the test reads them by index, 0 for the first request and
	 * 1 for the second.
	 */
	private final List<Intent> results = new ArrayList<>();

	@Test
	public void setsADownloadedEpisodeAsNotificationSoundAndReportsAMissingFile() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// As in a new process: no cache index registered by an earlier test.
		for (String index : new String[] {"audio_cache.dat", "Podcast26628_cache.dat"})
			AudioCacheService.registerCacheMap(index, null);
		// Registered under the authority that MediaStore's content URIs use, so the service's
		// inserts reach this provider.
		MediaStoreHost media = Robolectric.setupContentProvider(MediaStoreHost.class, "media");
		AppHost host = new AppHost();
		host.startList(Podcast26628.class);
		final AudioCacheService cache = host.service(AudioCacheService.class);
		// Episode 2 is downloaded here; episode 3 never is, which gives the error case below.
		final String url = StubPodcastHost.episodeUrl("podcast26628", 2);
		cache.download(url, false);
		host.waitFor("the download", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return cache.isInCache(url) && new File(cache.getFilePath(url)).isFile();
			}
		});
		Context app = RuntimeEnvironment.getApplication();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				results.add(intent);
			}
		}, new IntentFilter("cloud.torviria.omarhishamarabi.SetRingtoneService.RINGTONE_SET"));
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				results.add(intent);
			}
		}, new IntentFilter("cloud.torviria.omarhishamarabi.SetRingtoneService.ERROR"));

		// The first answer must be RINGTONE_SET, and the notification default must point at a row
		// this provider holds.
		setAsRingtone(host, url, RingtoneManager.TYPE_NOTIFICATION);
		assertEquals("cloud.torviria.omarhishamarabi.SetRingtoneService.RINGTONE_SET", results.get(0).getAction());
		Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		ContentValues row = media.rows.get(set);
		// The service copies the cached file into the public notifications directory; the copy
		// must have the same length as the cached file.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "episode2.wav");
		assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
		assertEquals(new File(cache.getFilePath(url)).length(), copy.length());

		// Episode 3 was never downloaded, so the service must answer ERROR, and the notification
		// default set above must stay as it was.
		setAsRingtone(host, StubPodcastHost.episodeUrl("podcast26628", 3), RingtoneManager.TYPE_ALARM);
		assertEquals("cloud.torviria.omarhishamarabi.SetRingtoneService.ERROR", results.get(1).getAction());
		assertEquals(set, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	/** Starts the service with the extras Podcast26628.setAsRingtone puts and waits for its answer. */
	private void setAsRingtone(AppHost host, String url, int type) throws Exception
	{
		AudioItem item = new AudioItem();
		item.url = url;
		item.title = "Lesson";
		item.source = AudioItem.Source.REMOTE;
		// The same extras Podcast26628.setAsRingtone puts: the item, an empty folder and the
		// ringtone type.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
		intent.putExtra("cloud.torviria.omarhishamarabi.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("cloud.torviria.omarhishamarabi.SetRingtoneService.AUDIO_FOLDER", "");
		intent.putExtra("cloud.torviria.omarhishamarabi.SetRingtoneService.RINGTONE_TYPE", type);
		RuntimeEnvironment.getApplication().startService(intent);
		// Taken before waiting, so an earlier answer can't satisfy the wait; the service must add
		// exactly one result.
		final int expected = results.size() + 1;
		host.waitFor("the ringtone service's answer", new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return results.size() == expected;
			}
		});
	}
}
