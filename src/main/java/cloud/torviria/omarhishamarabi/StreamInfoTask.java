package cloud.torviria.omarhishamarabi;

import android.media.MediaMetadataRetriever;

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
	void setSource(MediaMetadataRetriever retriever, String url)
	{
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
