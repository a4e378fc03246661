package cloud.torviria.omarhishamarabi;

import android.widget.Toast;

final class Podcast26629$18 implements Runnable {
	final Podcast26629 podcast;

	Podcast26629$18(Podcast26629 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
