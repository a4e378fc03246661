package cloud.torviria.omarhishamarabi;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index (-1 for none), the play modes and the episode
 * screen that shows it.
 */
public class Playlist {
	/** Track types of the ..._track_types arrays; any other type is a plain audio file. */
	static final String TYPE_FEED = "feed", TYPE_STREAM = "stream", TYPE_ASSET = "asset";

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** MANUAL: feeds are expanded when the list is refreshed. */
	public enum ExpandMode { MANUAL }

	/** MANUAL: the user asked for the next track (wraps at the end); TRACK_ENDED: the track finished (-1 at the end unless repeating). */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/** The storage key of the builder. */
	public String id;
	public String creator, language, description, createdDate, folder;
	/** Fully-qualified class name of the episode screen, and its short name (never null). */
	public String activityClassName, activityName = "";
	public ExpandMode expandMode = ExpandMode.MANUAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> items = new ArrayList<>();
	private int currentIndex = -1;
	private int[] shuffleOrder;

	/** Nothing to prepare: a Playlist is always fully held in memory. */
	static void ensureLoaded() {
	}

	/** True when one of the tracks is a feed, which the PlaylistManager must expand. */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		String[] types = context.getResources().getStringArray(typesResId);
		String[] files = context.getResources().getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_FEED.equals(types[i]) && files[i].length() > 0) return true;
		}
		return false;
	}

	private static String at(String[] array, int index) {
		return array != null && index < array.length ? array[index] : null;
	}

	private static AudioItem track(String file, String title, String description, String type) {
		AudioItem item = new AudioItem();
		item.url = file;
		item.title = title;
		item.description = description;
		item.source = TYPE_STREAM.equals(type) ? AudioItem.Source.LIVE_STREAM : TYPE_ASSET.equals(type) ? AudioItem.Source.ASSET
				: file.startsWith("http://") || file.startsWith("https://") ? AudioItem.Source.REMOTE : AudioItem.Source.LOCAL;
		return item;
	}

	private void setActivityClassName(String className) {
		activityClassName = className;
		activityName = (className == null ? "" : className.substring(className.lastIndexOf('.') + 1));
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null when the index is out of range, including -1. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index out of range clears the current track. */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isPlayingAt(int index) {
		return index != -1 && index == currentIndex;
	}

	public String urlAt(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/** Index of this very item, -1 when absent. */
	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (url != null && url.equals(items.get(i).url)) return i;
		}
		return -1;
	}

	/** True only for this very instance. */
	public boolean matches(Object other) {
		return other == this;
	}

	/** The same logical playlist: the same id and the same tracks by URL. */
	public boolean isSamePlaylist(Playlist other) {
		if (other == this) return true;
		if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()) return false;
		for (int i = 0; i < size(); i++) {
			if (!TextUtils.equals(urlAt(i), other.urlAt(i))) return false;
		}
		return true;
	}

	/** Moves to the next track (in shuffled order when shuffling) and returns the new current index. */
	public int advance(AdvanceReason reason) {
		int count = items.size();
		if (count == 0) return currentIndex = -1;
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return currentIndex;
		int position = positionOf(currentIndex) + 1;
		if (position >= count) position = (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1);
		return currentIndex = (position == -1 ? -1 : trackAt(position));
	}

	/** Moves to the previous track, wrapping from the first to the last. */
	public void moveToPrevious() {
		int count = items.size();
		if (count == 0) return;
		int position = positionOf(currentIndex) - 1;
		currentIndex = trackAt(position < 0 ? count - 1 : position);
	}

	private boolean isShuffled() {
		if (shuffleMode != ShuffleMode.SHUFFLE) return false;
		if (shuffleOrder == null || shuffleOrder.length != items.size()) {
			shuffleOrder = new int[items.size()];
			Random random = new Random();
			for (int i = 0; i < shuffleOrder.length; i++) {
				int j = random.nextInt(i + 1);
				shuffleOrder[i] = shuffleOrder[j];
				shuffleOrder[j] = i;
			}
		}
		return true;
	}

	private int positionOf(int index) {
		if (index == -1 || !isShuffled()) return index;
		for (int i = 0; i < shuffleOrder.length; i++) {
			if (shuffleOrder[i] == index) return i;
		}
		return -1;
	}

	private int trackAt(int position) {
		return isShuffled() ? shuffleOrder[position] : position;
	}

	/** Builds a Playlist from the track resource arrays; feed tracks are left to the PlaylistExpander. */
	public static class PlaylistBuilder {
		public String storageKey, episodeClassName;
		public ExpandMode expandMode = ExpandMode.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> tracks = new ArrayList<>();

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder withTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId), titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId), types = res.getStringArray(typesResId);
			for (int i = 0; i < files.length; i++) {
				if (!TYPE_FEED.equals(at(types, i))) tracks.add(track(files[i], at(titles, i), at(descriptions, i), at(types, i)));
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = storageKey;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.setActivityClassName(episodeClassName);
			playlist.items.addAll(tracks);
			return playlist;
		}
	}

	/**
	 * Loads and saves a Playlist as JSON in the app's private files. It runs on a worker thread;
	 * setting saveState to CANCELLED from another thread stops it early.
	 */
	public static class PlaylistStore {
		public enum SaveState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		public volatile SaveState saveState = SaveState.IDLE;
		/** When the loaded or saved Playlist was saved. */
		public long savedTimeMillis;
		private final Playlist playlist;
		private JSONObject json;

		public PlaylistStore() {
			this(null);
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isReading() {
			return saveState == SaveState.READING;
		}

		public boolean isWriting() {
			return saveState == SaveState.WRITING;
		}

		public boolean isStopped() {
			return saveState == SaveState.CANCELLED;
		}

		public boolean isClosed() {
			return saveState == SaveState.FAILED;
		}

		private boolean begin(SaveState state) {
			if (isStopped()) return false;
			saveState = state;
			return true;
		}

		/** Reads the file and its save time; getPlaylist then builds the Playlist. */
		public void load(Context context, String fileName) throws IOException {
			if (!begin(SaveState.READING)) return;
			try (FileInputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; bytes.write(buffer, 0, n)) {
					if (isStopped()) return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				savedTimeMillis = json.getLong("savedTimeMillis");
				if (!isStopped()) saveState = SaveState.DONE;
			} catch (IOException | JSONException e) {
				if (!isStopped()) saveState = SaveState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		public Playlist getPlaylist(Context context) {
			if (json == null) return null;
			Playlist p = new Playlist();
			p.id = json.optString("id", null);
			p.creator = json.optString("creator", null);
			p.language = json.optString("language", null);
			p.description = json.optString("description", null);
			p.createdDate = json.optString("createdDate", null);
			p.setActivityClassName(json.optString("activityClassName", null));
			p.expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.MANUAL.name()));
			p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			JSONArray tracks = json.optJSONArray("items");
			for (int i = 0; tracks != null && i < tracks.length(); i++) {
				JSONObject t = tracks.optJSONObject(i);
				AudioItem item = new AudioItem();
				item.url = t.optString("url", null);
				item.title = t.optString("title", null);
				item.description = t.optString("description", null);
				item.artist = t.optString("artist", null);
				item.album = t.optString("album", null);
				item.releaseDate = t.optString("releaseDate", null);
				item.date = t.optString("date", null);
				item.duration = t.optInt("duration");
				item.source = AudioItem.Source.valueOf(t.optString("source", AudioItem.Source.REMOTE.name()));
				p.items.add(item);
			}
			return p;
		}

		/** Writes the Playlist with the current time as its save time; a cancel throws InterruptedIOException. */
		public void save(Context context, String fileName) throws IOException {
			if (!begin(SaveState.WRITING)) throw new InterruptedIOException("Save cancelled");
			try {
				JSONObject out = new JSONObject();
				out.put("savedTimeMillis", System.currentTimeMillis());
				out.put("id", playlist.id);
				out.put("creator", playlist.creator);
				out.put("language", playlist.language);
				out.put("description", playlist.description);
				out.put("createdDate", playlist.createdDate);
				out.put("activityClassName", playlist.activityClassName);
				out.put("expandMode", playlist.expandMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					if (isStopped()) throw new InterruptedIOException("Save cancelled");
					tracks.put(new JSONObject().put("url", item.url).put("title", item.title).put("description", item.description)
							.put("artist", item.artist).put("album", item.album).put("releaseDate", item.releaseDate)
							.put("date", item.date).put("duration", item.duration).put("source", item.source.name()));
				}
				out.put("items", tracks);
				byte[] data = out.toString().getBytes("UTF-8");
				if (isStopped()) throw new InterruptedIOException("Save cancelled");
				try (FileOutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
					file.write(data);
				}
				savedTimeMillis = out.getLong("savedTimeMillis");
				if (!isStopped()) saveState = SaveState.DONE;
			} catch (IOException | JSONException e) {
				if (!isStopped()) saveState = SaveState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}
	}

	/**
	 * Builds the expanded Playlist of a seed Playlist: each feed track is replaced by the episodes
	 * of its RSS feed, other tracks are kept. It copies the seed's id, screen and modes.
	 */
	public static class PlaylistExpander {
		private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
		private static final int PENDING = 0, RUNNING = 1, FINISHED = 2;

		/** Header of the expanded Playlist; the feed's channel fills those left null. */
		public String creator, language, description, createdDate;
		private final Playlist seed;
		private Playlist playlist;
		private volatile int state = PENDING;
		private volatile boolean cancelled;

		public PlaylistExpander(Playlist seed) {
			this.seed = seed;
		}

		/** True from creation until expand has finished. */
		public boolean isStarted() {
			return state != FINISHED;
		}

		public boolean isRunning() {
			return state == RUNNING;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}

		/** The expanded Playlist, or null when expand failed or was cancelled. */
		public Playlist getPlaylist() {
			return playlist;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = RUNNING;
			Playlist result = new Playlist();
			result.id = seed.id;
			result.expandMode = seed.expandMode;
			result.repeatMode = seed.repeatMode;
			result.shuffleMode = seed.shuffleMode;
			result.setActivityClassName(seed.activityClassName);
			result.creator = creator;
			result.language = language;
			result.description = description;
			result.createdDate = createdDate;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					if (TYPE_FEED.equals(at(types, i))) readFeed(result, files[i], at(titles, i), at(descriptions, i));
					else result.items.add(track(files[i], at(titles, i), at(descriptions, i), at(types, i)));
				}
				if (!cancelled) playlist = result;
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
			}
			state = FINISHED;
			return this;
		}

		private void readFeed(Playlist result, String url, String feedTitle, String feedDescription) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(connection.getInputStream(), null);
				String album = feedTitle, author = null, summary = feedDescription;
				AudioItem item = null;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					if (event == XmlPullParser.END_TAG && item != null && parser.getDepth() == 3) {
						if (item.album == null) item.album = album;
						if (item.artist == null) item.artist = author;
						if (item.url != null) result.items.add(item);
						item = null;
					}
					if (event != XmlPullParser.START_TAG) continue;
					String tag = (ITUNES.equals(parser.getNamespace()) ? "itunes:" : parser.getNamespace().isEmpty() ? "" : "?:") + parser.getName();
					if (item == null && parser.getDepth() == 3) {
						if ("item".equals(tag)) item = new AudioItem();
						else if ("title".equals(tag)) album = parser.nextText();
						else if ("itunes:author".equals(tag)) author = parser.nextText();
						else if ("description".equals(tag)) summary = parser.nextText();
						else if ("language".equals(tag) && result.language == null) result.language = parser.nextText();
						else if ("pubDate".equals(tag) && result.createdDate == null) result.createdDate = parser.nextText();
					} else if (item != null && parser.getDepth() == 4) {
						if ("title".equals(tag)) item.title = parser.nextText();
						else if ("description".equals(tag)) item.description = parser.nextText();
						else if ("pubDate".equals(tag)) item.date = parser.nextText();
						else if ("enclosure".equals(tag)) item.url = parser.getAttributeValue(null, "url");
						else if ("itunes:duration".equals(tag)) item.duration = parseDuration(parser.nextText());
						else if ("itunes:author".equals(tag)) item.artist = parser.nextText();
					}
				}
				if (result.creator == null) result.creator = author;
				if (result.description == null) result.description = summary;
			} finally {
				connection.disconnect();
			}
		}

		/** Seconds of "h:mm:ss", "m:ss" or "s"; 0 when unreadable. */
		private static int parseDuration(String text) {
			int seconds = 0;
			try {
				for (String part : text.trim().split(":")) seconds = seconds * 60 + (int) Double.parseDouble(part);
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}
	}
}
