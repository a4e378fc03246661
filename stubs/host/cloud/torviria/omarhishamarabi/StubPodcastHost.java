/*
 * Stand-in for the podcasts' real host (their feeds and episode files are not known here).
 * A small HTTP server on 127.0.0.1 that serves an RSS 2.0 feed per podcast
 * (/podcastNNNNN/feed.xml) and the episodes it lists (/podcastNNNNN/episodeK.wav), short
 * WAV tones made here in memory. The podcasts' R.array.*_track_files name these feeds.
 */
package cloud.torviria.omarhishamarabi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class StubPodcastHost
{
	public static final int PORT = 18626;
	public static final String BASE = "http://127.0.0.1:" + PORT;
	public static final int EPISODES = 3;
	/** Seconds of audio in each episode file. */
	public static final int EPISODE_SECONDS = 3;

	/** Number of feed requests served, for tests that check whether a feed was fetched. */
	public static final AtomicInteger feedRequests = new AtomicInteger();

	/** Tests' options: milliseconds to wait before each 4 KB of an episode file; episode files answer 404. */
	public static volatile int chunkDelayMillis;
	public static volatile boolean episodesMissing;

	private static HttpServer server;

	public static synchronized void start() throws IOException
	{
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				serve(exchange);
			}
		});
		server.start();
	}

	public static synchronized void stop()
	{
		if (server != null)
		{
			server.stop(0);
			server = null;
		}
	}

	public static String feedUrl(String podcast)
	{
		return BASE + "/" + podcast + "/feed.xml";
	}

	public static String episodeUrl(String podcast, int number)
	{
		return BASE + "/" + podcast + "/episode" + number + ".wav";
	}

	public static String episodeTitle(String podcast, int number)
	{
		return (podcast.endsWith("26628") ? "Lesson " : "Talk ") + number;
	}

	private static void serve(HttpExchange exchange) throws IOException
	{
		String[] parts = exchange.getRequestURI().getPath().split("/");
		byte[] body = null;
		String type = null;
		if (parts.length == 3 && parts[1].matches("podcast2662[89]"))
		{
			if (parts[2].equals("feed.xml"))
			{
				feedRequests.incrementAndGet();
				body = feed(parts[1]).getBytes(StandardCharsets.UTF_8);
				type = "application/rss+xml; charset=utf-8";
			}
			else if (parts[2].matches("episode[1-" + EPISODES + "]\\.wav") && !episodesMissing)
			{
				body = wav(EPISODE_SECONDS, 220 * (parts[2].charAt(7) - '0'));
				type = "audio/x-wav";
			}
		}
		if (body == null)
		{
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, head ? -1 : body.length);
		if (!head)
		{
			OutputStream out = exchange.getResponseBody();
			for (int i = 0; i < body.length; i += 4096)
			{
				if (chunkDelayMillis > 0 && type.startsWith("audio"))
					try { Thread.sleep(chunkDelayMillis); } catch (InterruptedException e) { break; }
				out.write(body, i, Math.min(4096, body.length - i));
				out.flush();
			}
			out.close();
		}
		exchange.close();
	}

	static String feed(String podcast)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
			.append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n")
			.append("<title>Podcast ").append(podcast.substring(7)).append("</title>\n")
			.append("<description>Episodes of podcast ").append(podcast.substring(7)).append("</description>\n")
			.append("<language>ar</language>\n<itunes:author>Omar Hisham</itunes:author>\n");
		for (int i = 1; i <= EPISODES; i++)
		{
			String url = episodeUrl(podcast, i);
			sb.append("<item>\n<title>").append(episodeTitle(podcast, i)).append("</title>\n")
				.append("<description>Description of ").append(episodeTitle(podcast, i)).append("</description>\n")
				.append("<pubDate>").append(String.format("%s, 0%d Dec 2026 10:00:00 GMT", new String[] {"Tue", "Wed", "Thu"}[i - 1], i)).append("</pubDate>\n")
				.append("<enclosure url=\"").append(url).append("\" type=\"audio/x-wav\" length=\"").append(wav(EPISODE_SECONDS, 220).length).append("\"/>\n")
				.append("<itunes:duration>0:0").append(EPISODE_SECONDS).append("</itunes:duration>\n")
				.append("<itunes:author>Omar Hisham</itunes:author>\n</item>\n");
		}
		return sb.append("</channel>\n</rss>\n").toString();
	}

	/** A mono 8 kHz 16-bit PCM WAV file holding a sine tone. */
	static byte[] wav(int seconds, int hertz)
	{
		int rate = 8000, samples = rate * seconds;
		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples * 2);
		writeAscii(out, "RIFF");
		writeInt(out, 36 + samples * 2, 4);
		writeAscii(out, "WAVEfmt ");
		writeInt(out, 16, 4);
		writeInt(out, 1, 2);
		writeInt(out, 1, 2);
		writeInt(out, rate, 4);
		writeInt(out, rate * 2, 4);
		writeInt(out, 2, 2);
		writeInt(out, 16, 2);
		writeAscii(out, "data");
		writeInt(out, samples * 2, 4);
		for (int i = 0; i < samples; i++)
			writeInt(out, (int) (8000 * Math.sin(2 * Math.PI * hertz * i / rate)), 2);
		return out.toByteArray();
	}

	private static void writeAscii(ByteArrayOutputStream out, String s)
	{
		out.write(s.getBytes(StandardCharsets.US_ASCII), 0, s.length());
	}

	private static void writeInt(ByteArrayOutputStream out, int value, int bytes)
	{
		for (int i = 0; i < bytes; i++)
			out.write((value >> (8 * i)) & 0xff);
	}
}
