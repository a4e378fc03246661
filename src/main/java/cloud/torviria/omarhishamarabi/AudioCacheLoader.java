package cloud.torviria.omarhishamarabi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files, registers the map under the file name with
 * AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the extras of the request
 * (the file name and the MERGE_AND_DELETE flag).
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_FILENAME = "cloud.torviria.omarhishamarabi.extra.FILENAME";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	static AudioCacheMap loadMap(Context context, String fileName) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
		try {
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
			map.read(in);
			return map;
		} finally {
			in.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			// The map is registered before LOADED goes out, because the receiver looks it up by name.
			AudioCacheService.registerCacheMap(fileName, loadMap(this, fileName));
			result = "cloud.torviria.omarhishamarabi.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			result = "cloud.torviria.omarhishamarabi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "cloud.torviria.omarhishamarabi.AudioCacheLoader.broadcast.ERROR";
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
