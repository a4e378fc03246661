package cloud.torviria.omarhishamarabi;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (content ads in the screens' ad layout, interstitials before a
 * screen opens). This build shows no ads: the ad layout is hidden and launches go straight on.
 */
public final class AdHelper {
	private AdHelper() {
	}

	/** Shows no content ad: the layout that would hold it is hidden. */
	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
		adLayout.setVisibility(View.GONE);
	}

	/** No interstitial is shown, so the launch runs at once. */
	public static void launchWithAd(Activity activity, IntentLaunch launch) {
		launch.run();
	}

	/** No ad state is kept. */
	public static void resetAdState() {
	}

	/** No ad is bound to the activity. */
	public static void onActivityStopped(Activity activity) {
	}
}
