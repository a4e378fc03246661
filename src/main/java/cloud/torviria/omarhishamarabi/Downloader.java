package cloud.torviria.omarhishamarabi;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the stats page of a live stream's server ("/7.html" on the stream's host and port, as
 * Shoutcast-style servers serve it) and parses its body "current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate, song title" into a Download. Any failure
 * gives Download.empty().
 */
final class Downloader extends InfoTask<String>
{
	/**
	 * onError, when the page could not be used, comes first; onDownloaded always follows, with
	 * Download.empty() after an error. badHtml is the stream URL whose stats page failed.
	 */
	interface DownloadListener
	{
		void onDownloaded(Download download);

		void onError(String badHtml, int errorCode);
	}

	// The page was read but is not a stats page
	static final int ERROR_BAD_HTML = -1;
	// No connection to the server; it may work another time
	static final int ERROR_CONNECTION = -2;
	// The server answered without a stats page
	static final int ERROR_NO_STATS_PAGE = -3;

	private DownloadListener downloadListener;
	private String url;
	private int errorCode;

	Downloader(ResultListener listener)
	{
		super(listener);
	}

	Downloader(DownloadListener listener)
	{
		super(null);
		downloadListener = listener;
	}

	@Override
	protected Object doInBackground(String... urls)
	{
		url = urls[0];
		HttpURLConnection connection = null;
		try
		{
			URL stream = new URL(url);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// These servers answer with the page only when the client looks like a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				errorCode = ERROR_NO_STATS_PAGE;
				return Download.empty();
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int count; (count = in.read(buffer)) != -1; )
			{
				page.write(buffer, 0, count);
			}
			in.close();

			Download download = parse(page.toString("UTF-8"));
			if (download == null)
			{
				errorCode = ERROR_BAD_HTML;
				return Download.empty();
			}
			return download;
		}
		catch (IOException e)
		{
			errorCode = ERROR_CONNECTION;
			return Download.empty();
		}
		finally
		{
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * Returns null when the body does not hold the seven comma-separated fields.
	 */
	private static Download parse(String html)
	{
		String lower = html.toLowerCase();
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		if (start == -1 || end < start) return null;

		// The song title is last and may itself contain commas.
		String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length != 7) return null;
		try
		{
			return new Download(Html.fromHtml(fields[6]).toString().trim(),
					Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[4].trim()),
					Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[5].trim()));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		if (downloadListener == null)
		{
			super.onPostExecute(result);
			return;
		}

		if (errorCode != 0) downloadListener.onError(url, errorCode);
		downloadListener.onDownloaded((Download) result);
	}
}
