package cloud.torviria.omarhishamarabi;

import android.content.Context;

/**
 * One entry of the audio cache: the state of a URL, its saved playback position, whether the
 * downloaded file is kept (retained) and where the file is.
 */
public class CacheItem {
	public static enum CacheState {
		NONE(R.string.status_none),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		PLAYING(R.string.status_playing),
		STREAMING(R.string.status_streaming),
		STOPPED(R.string.status_stopped),
		PAUSED(R.string.status_paused),
		READY(R.string.status_ready),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error);

		private final int labelId;

		CacheState(int labelId) {
			this.labelId = labelId;
		}

		public CharSequence getLabel(Context context) {
			return context.getText(this.labelId);
		}
	}

	public boolean retained;
	public String filePath = "";
	public CacheState state = CacheState.NONE;
	/** saved playback position in milliseconds, -1 when none */
	public int progress = -1;

	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.retained = this.retained;
		item.filePath = this.filePath;
		item.state = this.state;
		item.progress = this.progress;
		return item;
	}
}
