package cloud.torviria.omarhishamarabi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the active one: the file's map (the
 * registered one, or else the one on disk) marks KEY downloaded at PATH and is saved. It then
 * broadcasts SAVED or ERROR with the extras of the request (KEY, PATH and the autoplay extras).
 * It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String PREFIX = "cloud.torviria.omarhishamarabi.";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = PREFIX + "extra.KEY";
	private static final String EXTRA_PATH = PREFIX + "extra.PATH";
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it has to enter the foreground at once.
		startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String result;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheLoader.loadMap(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
				}
			}
			map.setDownloadPath(key, path);
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.saveMap(this, fileName, map);
			result = PREFIX + "AudioCacheUpdater.broadcast.SAVED";
		} catch (IOException e) {
			result = PREFIX + "AudioCacheUpdater.broadcast.ERROR";
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
