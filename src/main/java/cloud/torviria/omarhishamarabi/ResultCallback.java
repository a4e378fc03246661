package cloud.torviria.omarhishamarabi;

/**
 * Receives the tags of a track on the main thread; trackInfo may be null.
 */
interface ResultCallback
{
	void onResult(TrackInfo trackInfo);
}
