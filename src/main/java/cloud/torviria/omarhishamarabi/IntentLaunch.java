package cloud.torviria.omarhishamarabi;

import android.content.Context;
import android.content.Intent;

/**
 * A pending start of an activity, run by AdHelper once any ad is out of the way.
 */
public class IntentLaunch implements Runnable {
	private final Context context;
	private final Intent intent;

	public IntentLaunch(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
	}

	@Override
	public void run() {
		context.startActivity(intent);
	}
}
