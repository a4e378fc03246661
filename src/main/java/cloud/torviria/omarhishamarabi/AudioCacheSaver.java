package cloud.torviria.omarhishamarabi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the private file of that
 * name and broadcasts SAVED or ERROR with the file name. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "cloud.torviria.omarhishamarabi.extra.FILENAME";
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The ongoing notification of the cache helper services, on the channel AudioCacheService
	 * creates.
	 */
	static Notification createNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.audio_manager_notification_channel)).setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).setShowWhen(false).build();
	}

	/**
	 * Writes map to a temporary file first and renames it, so a failed write keeps the old file.
	 */
	static synchronized void saveMap(Context context, String fileName, AudioCacheMap map) throws IOException {
		File temp = context.getFileStreamPath(fileName + ".tmp");
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(temp.getName(), Context.MODE_PRIVATE)));
		try {
			map.write(out);
		} finally {
			out.close();
		}
		if (!temp.renameTo(context.getFileStreamPath(fileName))) {
			temp.delete();
			throw new IOException("Unable to write " + fileName);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it has to enter the foreground at once.
		startForeground(NOTIFICATION_ID, createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "cloud.torviria.omarhishamarabi.AudioCacheSaver.broadcast.ERROR";
		if (map != null) {
			try {
				saveMap(this, fileName, map);
				result = "cloud.torviria.omarhishamarabi.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
