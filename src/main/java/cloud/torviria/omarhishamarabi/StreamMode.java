package cloud.torviria.omarhishamarabi;

/**
 * How an episode is played: streamed from its URL, or downloaded to the cache first.
 * The names are stored in the DEFAULT_PLAY_MODE preference.
 */
public enum StreamMode {
	STREAM,
	DOWNLOAD
}
