package cloud.torviria.omarhishamarabi;

/**
 * Receives the tags of a track on the main thread; trackInfo is null when none could be read.
 */
interface ResultCallback
{
	void onResult(TrackInfo trackInfo);
}
