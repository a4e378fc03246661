/*
 * Requests reach the service through onStartCommand, which queues each one in the downloads list
 * and on a single-thread executor, so they run one after another in arrival order. The worker and
 * the main thread share that list under its own lock: cancel() and each worker decide under it who
 * reports CANCELLED, and the worker removes its request there when done. After each request,
 * stopIfIdle is posted back to the main thread, where new requests also arrive, so the service
 * stops only once the list is empty.
 */
package cloud.torviria.omarhishamarabi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on a worker thread; further
 * requests wait in a queue. The file is written to TO_PATH + ".part" and renamed when complete.
 * It broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each with the extras of the
 * request (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME and the autoplay extras). The CANCEL action
 * stops the running download of FROM_URI, deleting the partial file, or drops it from the queue.
 */
public class FileDownloader extends Service {
	private static final String PREFIX = "cloud.torviria.omarhishamarabi.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
	private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
	private static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	/** Requests not yet finished, the running one included. Guarded by itself. */
	private final List<Download> downloads = new ArrayList<Download>();
	private ExecutorService executor;
	private Handler handler;
	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// One worker thread is what keeps downloads from running in parallel.
		this.executor = Executors.newSingleThreadExecutor();
		this.handler = new Handler(Looper.getMainLooper());
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancel(intent.getStringExtra(EXTRA_FROM_URI));
		} else {
			Download download = new Download(intent);
			synchronized (this.downloads) {
				this.downloads.add(download);
			}
			this.executor.execute(download);
		}
		// A CANCEL that leaves nothing pending stops the service here; after an add, the list is
		// not empty and the service stays.
		stopIfIdle();
		// A process kill is not followed by a restart, so queued requests are lost with it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		synchronized (this.downloads) {
			for (Download download : this.downloads) {
				download.cancel();
			}
		}
		this.executor.shutdown();
		super.onDestroy();
	}

	private void stopIfIdle() {
		synchronized (this.downloads) {
			if (this.downloads.isEmpty()) {
				stopSelf();
			}
		}
	}

	/**
	 * A waiting request is dropped at once and reported CANCELLED; the running one is stopped and
	 * reports CANCELLED from the worker.
	 */
	private void cancel(String fromUri) {
		synchronized (this.downloads) {
			Iterator<Download> iterator = this.downloads.iterator();
			while (iterator.hasNext()) {
				Download download = iterator.next();
				if (download.fromUri.equals(fromUri)) {
					download.cancel();
					// A running request stays in the list; its worker reports CANCELLED and
					// removes it in its finally block.
					if (!download.running) {
						iterator.remove();
						broadcast(download, "CANCELLED");
					}
				}
			}
		}
	}

	private void broadcast(Download download, String name) {
		this.localBroadcastManager.sendBroadcast(createBroadcast(download, name));
	}

	private Intent createBroadcast(Download download, String name) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every broadcast carries all extras of the request, so receivers can match it by FROM_URI
		// or TO_PATH.
		intent.putExtras(download.request);
		return intent;
	}

	private final class Download implements Runnable {
		final Intent request;
		final String fromUri;
		final String toPath;
		/** set under the downloads lock when the worker takes the request */
		boolean running;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;

		Download(Intent request) {
			this.request = request;
			this.fromUri = request.getStringExtra(EXTRA_FROM_URI);
			this.toPath = request.getStringExtra(EXTRA_TO_PATH);
		}

		/**
		 * Disconnecting makes a blocked read fail at once.
		 */
		void cancel() {
			this.cancelled = true;
			HttpURLConnection connection = this.connection;
			if (connection != null) {
				connection.disconnect();
			}
		}

		@Override
		public void run() {
			// Setting running under the lock that cancel() holds means a request is either removed
			// and reported by cancel() or taken by the worker, never both. A request cancelled
			// first returns here without broadcasting.
			synchronized (FileDownloader.this.downloads) {
				if (this.cancelled) {
					return;
				}
				this.running = true;
			}
			File target = new File(this.toPath);
			File part = new File(this.toPath + ".part");
			try {
				broadcast(this, "DOWNLOADING");
				// An existing target without OVERWRITE short-circuits to DOWNLOADED with no fetch.
				// Otherwise download() runs, and false means it was cancelled.
				if (target.exists() && !this.request.getBooleanExtra(EXTRA_OVERWRITE, false) || download(target, part)) {
					broadcast(this, "DOWNLOADED");
				} else {
					part.delete();
					broadcast(this, "CANCELLED");
				}
			} catch (IOException e) {
				part.delete();
				// cancel() disconnects the connection, which surfaces here as an IOException; the
				// flag tells that apart from a real failure.
				if (this.cancelled) {
					broadcast(this, "CANCELLED");
				} else {
					Intent intent = createBroadcast(this, "ERROR");
					// getMessage() may be null, so toString() gives the error a text.
					intent.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
					FileDownloader.this.localBroadcastManager.sendBroadcast(intent);
				}
			} finally {
				synchronized (FileDownloader.this.downloads) {
					FileDownloader.this.downloads.remove(this);
				}
				// Posting the check to the main thread orders it against onStartCommand, so a
				// request added meanwhile keeps the service alive.
				FileDownloader.this.handler.post(new Runnable() {
					@Override
					public void run() {
						stopIfIdle();
					}
				});
			}
		}

		/**
		 * Returns true once the file is in place, or false early, leaving the part file, when
		 * cancelled.
		 */
		private boolean download(File target, File part) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(this.fromUri).openConnection();
			this.connection = connection;
			// cancel() may have run before the connection was stored, when it had nothing to
			// disconnect; this check catches that case.
			if (this.cancelled) {
				return false;
			}
			try {
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				String accept = this.request.getStringExtra(EXTRA_ACCEPT_HEADER);
				if (accept != null && accept.length() > 0) {
					connection.setRequestProperty("Accept", accept);
				}
				int responseCode = connection.getResponseCode();
				if (responseCode < 200 || responseCode >= 300) {
					throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
				}
				String contentType = connection.getContentType();
				ArrayList<String> unacceptable = this.request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
				if (contentType != null && unacceptable != null) {
					// Parameters after ';' are dropped, so "audio/mpeg; charset=x" is compared as
					// "audio/mpeg".
					String mimeType = contentType.split(";")[0].trim();
					for (String type : unacceptable) {
						if (mimeType.equalsIgnoreCase(type)) {
							throw new IOException("Unacceptable content type " + mimeType);
						}
					}
				}
				long total = connection.getContentLength();
				// PROGRESS goes out about every 1% of a known size, or every 64 KB.
				long step = total > 0 ? Math.max(total / 100, 8192) : 65536;
				File directory = part.getParentFile();
				if (directory != null) {
					directory.mkdirs();
				}
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				long received = 0;
				long reported = 0;
				try {
					byte[] buffer = new byte[8192];
					for (int count; (count = in.read(buffer)) != -1; ) {
						if (this.cancelled) {
							return false;
						}
						out.write(buffer, 0, count);
						received += count;
						if (received - reported >= step) {
							reported = received;
							sendProgress(received, total);
						}
					}
				} finally {
					out.close();
					in.close();
				}
				if (this.cancelled) {
					return false;
				}
				// A last PROGRESS goes out only when the final bytes were not yet reported, so
				// receivers always see the full count once.
				if (received != reported) {
					sendProgress(received, total);
				}
				// An existing target is deleted first so the rename can take its place. A failed
				// delete or rename is thrown as an IOException, and run() then deletes the part
				// file.
				if (target.exists() && !target.delete() || !part.renameTo(target)) {
					throw new IOException("Unable to write " + target.getPath());
				}
				return true;
			} finally {
				connection.disconnect();
			}
		}

		private void sendProgress(long received, long total) {
			Intent intent = createBroadcast(this, "PROGRESS");
			intent.putExtra(EXTRA_PROGRESS_BYTES, received);
			intent.putExtra(EXTRA_TOTAL_BYTES, total);
			FileDownloader.this.localBroadcastManager.sendBroadcast(intent);
		}
	}
}
