package cloud.torviria.omarhishamarabi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file packed in the app's assets. The result is an AudioItem with the
 * tags, or null when the file cannot be read. The descriptor is closed afterwards.
 */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor>
{
	AssetInfoTask(ResultListener listener)
	{
		super(listener);
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files)
	{
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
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
				file.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
