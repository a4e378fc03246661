package cloud.torviria.omarhishamarabi;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Thread-safe map from an audio URL to its cache entry. It holds at most capacity entries; the
 * least recently used entry is evicted first, and an evicted downloaded file is deleted. Every
 * change of an entry is reported to statusListener with the entry's state.
 */
public class AudioCacheMap {
	public interface FileDeleteListener {
		void onFileDeleted(String uri, String path, boolean deletedOk);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public volatile AudioCacheStore.StatusListener statusListener;
	public volatile FileDeleteListener deleteListener;
	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	public synchronized boolean contains(String url) {
		return this.items.containsKey(url);
	}

	public synchronized CacheItem getItem(String url) {
		CacheItem item = this.items.get(url);
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized int getProgress(String url) {
		CacheItem item = this.items.get(url);
		return item != null ? item.progress : -1;
	}

	public synchronized CacheItem.CacheState getStatus(String url) {
		CacheItem item = this.items.get(url);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized boolean isDownloaded(String url) {
		CacheItem item = this.items.get(url);
		return item != null && item.retained;
	}

	public synchronized String getFilePath(String url) {
		CacheItem item = this.items.get(url);
		return item != null ? item.filePath : "";
	}

	/**
	 * The path the download of url is written to, as set by setDownloadPath.
	 */
	public String getDownloadPath(String url) {
		return getFilePath(url);
	}

	public void setProgress(String url, int progress) {
		update(url, progress, null, null, null);
	}

	public void setStatus(String url, CacheItem.CacheState state) {
		update(url, null, state, null, null);
	}

	public void setProgressAndStatus(String url, int progress, CacheItem.CacheState state) {
		update(url, progress, state, null, null);
	}

	public void setDownloaded(String url, boolean downloaded) {
		update(url, null, null, downloaded, null);
	}

	public void setDownloadPath(String url, String path) {
		update(url, null, null, null, path);
	}

	/**
	 * Directory the downloaded files are stored in: "audio_cache" in the app's external files
	 * directory, or in its internal files directory when external storage is not mounted.
	 */
	public String getDirectory() {
		Context context = NetworkChecker.context;
		File base = NetworkChecker.isExternalStorageAvailable() ? context.getExternalFilesDir(null) : null;
		if (base == null) {
			base = context.getFilesDir();
		}
		return new File(base, "audio_cache").getAbsolutePath();
	}

	/**
	 * A path inside getDirectory, named after the last segment of url, that neither exists nor
	 * belongs to another entry.
	 */
	public synchronized String createDownloadPath(String url) {
		String name = url;
		int end = name.length();
		if (name.indexOf('?') >= 0) {
			end = name.indexOf('?');
		}
		if (name.indexOf('#') >= 0 && name.indexOf('#') < end) {
			end = name.indexOf('#');
		}
		name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0 || name.startsWith(".")) {
			name = "audio" + name;
		}
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String directory = getDirectory();
		String path = new File(directory, name).getAbsolutePath();
		for (int n = 1; new File(path).exists() || isPathInUse(path); ++n) {
			path = new File(directory, base + "-" + n + extension).getAbsolutePath();
		}
		return path;
	}

	/**
	 * Copies the entries of other into this map; where both hold a URL, other's entry wins.
	 */
	public void mergeFrom(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> entries = other.snapshot();
		List<String[]> evicted;
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				this.items.put(entry.getKey(), entry.getValue());
			}
			evicted = evict();
		}
		deleteFiles(evicted);
	}

	void write(DataOutputStream out) throws IOException {
		List<Map.Entry<String, CacheItem>> entries = snapshot();
		out.writeInt(entries.size());
		for (Map.Entry<String, CacheItem> entry : entries) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
			out.writeBoolean(item.retained);
			out.writeUTF(item.filePath);
		}
		out.flush();
	}

	void read(DataInputStream in) throws IOException {
		List<String[]> evicted;
		synchronized (this) {
			for (int count = in.readInt(); count > 0; --count) {
				String url = in.readUTF();
				CacheItem item = new CacheItem();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				// No download survives the process that ran it, so it has to be queued again.
				if (item.state == CacheItem.CacheState.DOWNLOADING) {
					item.state = CacheItem.CacheState.QUEUED;
				}
				item.progress = in.readInt();
				item.retained = in.readBoolean();
				item.filePath = in.readUTF();
				this.items.put(url, item);
			}
			evicted = evict();
		}
		deleteFiles(evicted);
	}

	private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
		List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>(this.items.size());
		for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
			entries.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), entry.getValue().copy()));
		}
		return entries;
	}

	private boolean isPathInUse(String path) {
		for (CacheItem item : this.items.values()) {
			if (path.equals(item.filePath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Applies the non-null arguments to the entry of url, creating it when needed, and reports a
	 * change to statusListener outside the lock.
	 */
	private void update(String url, Integer progress, CacheItem.CacheState state, Boolean downloaded, String path) {
		List<String[]> evicted = null;
		CacheItem.CacheState current;
		boolean changed;
		synchronized (this) {
			CacheItem item = this.items.get(url);
			changed = item == null;
			if (item == null) {
				item = new CacheItem();
				this.items.put(url, item);
				evicted = evict();
			}
			if (progress != null && item.progress != progress) {
				item.progress = progress;
				changed = true;
			}
			if (state != null && item.state != state) {
				item.state = state;
				changed = true;
			}
			if (downloaded != null && item.retained != downloaded) {
				item.retained = downloaded;
				changed = true;
			}
			if (path != null && !path.equals(item.filePath)) {
				item.filePath = path;
				changed = true;
			}
			current = item.state;
		}
		deleteFiles(evicted);
		AudioCacheStore.StatusListener listener = this.statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(url, current);
		}
	}

	/**
	 * Removes the least recently used entries beyond capacity and returns {url, path} of those
	 * whose file was downloaded. Called with the lock held.
	 */
	private List<String[]> evict() {
		List<String[]> evicted = new ArrayList<String[]>();
		Iterator<Map.Entry<String, CacheItem>> iterator = this.items.entrySet().iterator();
		while (this.items.size() > this.capacity && iterator.hasNext()) {
			Map.Entry<String, CacheItem> entry = iterator.next();
			iterator.remove();
			CacheItem item = entry.getValue();
			if (item.retained && item.filePath.length() > 0) {
				evicted.add(new String[]{entry.getKey(), item.filePath});
			}
		}
		return evicted;
	}

	private void deleteFiles(List<String[]> evicted) {
		if (evicted != null) {
			for (String[] entry : evicted) {
				File file = new File(entry[1]);
				boolean deleted = !file.exists() || file.delete();
				FileDeleteListener listener = this.deleteListener;
				if (listener != null) {
					listener.onFileDeleted(entry[0], entry[1], deleted);
				}
			}
		}
	}
}
