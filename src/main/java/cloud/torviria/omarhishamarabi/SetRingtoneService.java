/*
 * The service takes an intent holding an AudioItem, an optional asset folder and a RingtoneManager
 * type, and runs setRingtone on the IntentService worker thread. It reports the outcome through
 * LocalBroadcastManager. setRingtone picks the public directory and MediaStore flag from the type,
 * then opens the source stream and copies it into that directory. It then replaces any MediaStore
 * row for the target path, inserts a new one and checks that the default sound now points at it.
 * Any exception on the way becomes an ERROR broadcast.
 */
package cloud.torviria.omarhishamarabi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies an episode's file (a local file, an asset, or the downloaded copy of a remote episode)
 * into the public folder for the ringtone type, registers it with the MediaStore and makes it
 * the default ringtone, notification or alarm sound. Broadcasts RINGTONE_SET, or ERROR with
 * ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "cloud.torviria.omarhishamarabi.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ACTION_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means TYPE_RINGTONE.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			setRingtone(item, folder, type);
			result = new Intent(ACTION_RINGTONE_SET);
		} catch (Exception e) {
			result = new Intent(ACTION_ERROR);
			result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private void setRingtone(AudioItem item, String folder, int type) throws IOException {
		String directory;
		ContentValues values = new ContentValues();
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				values.put(MediaStore.Audio.Media.IS_ALARM, true);
				break;
			// Any type other than notification or alarm lands here, yet the type value as given is
			// still the one passed to RingtoneManager later.
			default:
				directory = Environment.DIRECTORY_RINGTONES;
				values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		}

		InputStream in;
		// An asset is opened under the folder when one is given, so folder "audio" and url
		// "ep1.mp3" open "audio/ep1.mp3"; a null or empty folder opens the url as is.
		if (item.isAsset()) {
			in = getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url);
		} else {
			String path = Uri.parse(item.url).getPath();
			if (!item.isLocal()) {
				// A remote episode must have been downloaded to the cache.
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
				// A missing cache map counts the same as an item that was never downloaded.
				if (cacheMap == null || !cacheMap.isDownloaded(item.url)) {
					throw new IOException("Not downloaded: " + item.url);
				}
				path = cacheMap.getFilePath(item.url);
			}
			in = new FileInputStream(path);
		}

		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		// The target name is the url's last path segment, so ".../show/ep1.mp3" becomes "ep1.mp3",
		// and an existing file of that name in the folder is overwritten.
		String fileName = Uri.parse(item.url).getLastPathSegment();
		File target = new File(dir, fileName);
		// The nested finally blocks close the output before the input, and still close the input
		// when the output file cannot be opened.
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}

		String title = item.title != null && item.title.length() > 0 ? item.title : fileName;
		values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, title);
		// The size is read after the output stream is closed, so it counts every byte written.
		values.put(MediaStore.MediaColumns.SIZE, target.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
		// A file set before is registered again rather than twice.
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()});
		Uri uri = getContentResolver().insert(contentUri, values);
		// A null insert result stops here, before any default sound is changed.
		if (uri == null) {
			throw new IOException("Unable to add " + title + " to the media store");
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		// The system ignores a URI whose type the media store does not report as audio.
		if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
			throw new IOException("Unable to set " + title);
		}
	}
}
