package cloud.torviria.omarhishamarabi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background lookups behind the track-info dialog. The result of doInBackground is
 * handed to the listener on the main thread; a cancelled task reports nothing.
 */
abstract class InfoTask<P> extends AsyncTask<P, Void, Object>
{
	interface ResultListener
	{
		void onResult(Object result);
	}

	private final ResultListener listener;

	InfoTask(ResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		if (listener != null) listener.onResult(result);
	}

	/**
	 * Copies the tags of the retriever's source into an AudioItem: title, artist, album and the
	 * year as releaseDate. Missing tags stay null.
	 */
	static AudioItem readTags(MediaMetadataRetriever retriever)
	{
		AudioItem tags = new AudioItem();
		tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		tags.releaseDate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return tags;
	}
}
