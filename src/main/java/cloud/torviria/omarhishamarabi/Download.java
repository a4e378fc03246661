package cloud.torviria.omarhishamarabi;

/**
 * Server stats of a live stream: the song on air, whether the source is up (serverStatus 0 =
 * offline), the listener counts and the bitrate in kbit/s.
 */
final class Download
{
	private static final Download EMPTY = new Download("", 0, 0, 0, 0, 0, 0);

	private final String songTitle;
	final int serverStatus;
	final int currentListeners;
	final int uniqueListeners;
	final int peakListeners;
	final int maxListeners;
	final int bitrate;

	Download(String songTitle, int serverStatus, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate)
	{
		this.songTitle = songTitle;
		this.serverStatus = serverStatus;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
	}

	String getSongTitle()
	{
		return songTitle;
	}

	/**
	 * The one shared "no stats" result; callers test for it by reference.
	 */
	static Download empty()
	{
		return EMPTY;
	}
}
