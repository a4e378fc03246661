package cloud.torviria.omarhishamarabi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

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

	/**
	 * Points the retriever at the source whose tags are read; the tag readers override it.
	 */
	void setSource(MediaMetadataRetriever retriever, P source) throws IOException
	{
	}

	/**
	 * Copies the tags of the source into an AudioItem: title, artist, album and the year as
	 * releaseDate. Missing tags stay null; the result is null when the source cannot be read.
	 */
	@Override
	protected Object doInBackground(P... sources)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			setSource(retriever, sources[0]);
			AudioItem tags = new AudioItem();
			tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			tags.releaseDate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return tags;
		}
		catch (IOException | RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		listener.onResult(result);
	}
}
