package cloud.torviria.omarhishamarabi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file packed in the app's assets. The result is an AudioItem with the
 * tags, or null when the file cannot be read. The descriptor is closed once the retriever has it.
 */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor>
{
	AssetInfoTask(ResultListener listener)
	{
		super(listener);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException
	{
		try
		{
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		}
		finally
		{
			file.close();
		}
	}
}
