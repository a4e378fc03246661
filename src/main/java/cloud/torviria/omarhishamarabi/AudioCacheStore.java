package cloud.torviria.omarhishamarabi;

/**
 * Read access to the per-URL cache state, used by the episode list.
 */
public interface AudioCacheStore {
	/**
	 * Saved playback position in milliseconds, or -1 when none is known.
	 */
	int getProgress(String url);

	/**
	 * Cache state of the URL, NONE when it is unknown.
	 */
	CacheItem.CacheState getStatus(String url);

	interface StatusListener {
		void onStatusChanged(String url, CacheItem.CacheState state);
	}
}
