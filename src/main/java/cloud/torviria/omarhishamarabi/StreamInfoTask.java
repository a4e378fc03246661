package cloud.torviria.omarhishamarabi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file. The result is an AudioItem with the tags, or null when
 * the source cannot be read.
 */
final class StreamInfoTask extends InfoTask<String>
{
	StreamInfoTask(ResultListener listener)
	{
		super(listener);
	}

	@Override
	protected Object doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		}
		catch (RuntimeException e)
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
}
