package cloud.torviria.omarhishamarabi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static checks for the network and the storage that downloads need. init must be called with
 * any Context before isAvailable is used; the application context is kept.
 */
public final class NetworkChecker {
	static Context context;

	private NetworkChecker() {
	}

	public static void init(Context context) {
		NetworkChecker.context = context.getApplicationContext();
	}

	/**
	 * True when a network connection is up.
	 */
	public static boolean isAvailable() {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Downloaded files live on external storage, so they can only be kept while it is mounted.
	 */
	public static boolean canRetainDownloads() {
		return isExternalStorageAvailable();
	}

	/**
	 * A queued download can start when there is a network and somewhere to store the file.
	 */
	public static boolean canDownloadNow() {
		return isAvailable() && isExternalStorageAvailable();
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
