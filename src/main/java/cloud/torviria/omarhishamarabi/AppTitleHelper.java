package cloud.torviria.omarhishamarabi;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app and of its activities, as string resource ids taken from the manifest labels.
 */
public final class AppTitleHelper {
	private AppTitleHelper() {
	}

	/** The string resource id of the application label. */
	public static int getAppTitleId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The string resource id of the label of the activity with the given class name; the
	 * application label when the activity has no label of its own or is not declared.
	 */
	public static int getId(Context context, String className) {
		try {
			int labelRes = context.getPackageManager()
					.getActivityInfo(new ComponentName(context, className), 0).labelRes;
			return labelRes != 0 ? labelRes : getAppTitleId(context);
		} catch (PackageManager.NameNotFoundException e) {
			return getAppTitleId(context);
		}
	}

	/** The text of a title id from getAppTitleId or getId. */
	public static String getAppTitle(Context context, int id) {
		return context.getString(id);
	}
}
