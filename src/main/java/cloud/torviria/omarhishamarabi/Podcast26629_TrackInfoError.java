/*
 * Runnable that closes the getting-track-info dialog and shows a long toast saying the track's
 * info could not be fetched.
 */
package cloud.torviria.omarhishamarabi;

import android.widget.Toast;

final class Podcast26629_TrackInfoError implements Runnable {
	final Podcast26629 podcast;

	Podcast26629_TrackInfoError(Podcast26629 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(Podcast26629.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
