/*
 * Shows one episode of a podcast playlist, with play and pause buttons, a seek bar, elapsed and
 * total time, a status line, and menus for streaming, downloading, cancelling and deleting the
 * cached file. onStart binds to AudioService and AudioCacheService and registers three local
 * broadcast receivers; onStop saves the cache, unbinds and unregisters them all. The shared state
 * is the playlist, the shown trackIndex and the two service references. Every receiver filters
 * events by the URL or index of the shown track. Playback commands reach AudioService as
 * startService intents. Seek positions and cache states are stored per URL in AudioCacheService,
 * so a track resumes where it stopped.
 */
package cloud.torviria.omarhishamarabi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The overridden hooks further down (setContentView, isToolbarEnabled, isDetailActivity,
 * onToolbarSwatchReady and the analytics getters) give the base activity its layout and toolbar
 * choices. The rest of the class is driven by the binding in onStart and the teardown in onStop.
 */
@SuppressWarnings("CanBeFinal")
public class Podcast26628_Episode
        extends AndromoActivity {

	/**
	 * The AudioService actions are START, PLAY, PAUSE and STOP. START is only the bind intent in
	 * onStart. PLAY comes from startPlayback, PAUSE from pausePlayback, and STOP from the stop
	 * options and context entries.
	 */
	private static final String INTENT_ACTION_AUDIO_START =
			"cloud.torviria.omarhishamarabi.audio.action.START";

	private static final String INTENT_ACTION_AUDIO_PLAY =
			"cloud.torviria.omarhishamarabi.audio.action.PLAY";

	private static final String INTENT_ACTION_AUDIO_PAUSE =
			"cloud.torviria.omarhishamarabi.audio.action.PAUSE";

	private static final String INTENT_ACTION_AUDIO_STOP =
			"cloud.torviria.omarhishamarabi.audio.action.STOP";

	/**
	 * Carries the playlist index. It is sent with every PLAY intent and read back from
	 * TRACK_CHANGED broadcasts, where -1 stands for "absent".
	 */
	private static final String EXTRA_TRACK_INDEX =
			"cloud.torviria.omarhishamarabi.extra.TRACK_INDEX";

	/**
	 * The activity always sends the value 2 here and on the service fields, and its state-change
	 * handler ignores broadcasts that carry any other player type.
	 */
	private static final String EXTRA_PLAYER_TYPE =
			"cloud.torviria.omarhishamarabi.extra.PLAYER_TYPE";

	/**
	 * The five BROADCAST_ actions are exactly the ones registered for AudioServiceReceiver in
	 * onStart.
	 */
	private static final String BROADCAST_POSITION_CHANGED =
			"cloud.torviria.omarhishamarabi.broadcast.POSITION_CHANGED";

	private static final String BROADCAST_STATE_CHANGED =
			"cloud.torviria.omarhishamarabi.broadcast.STATE_CHANGED";

	private static final String BROADCAST_TRACK_CHANGED =
			"cloud.torviria.omarhishamarabi.broadcast.TRACK_CHANGED";

	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
			"cloud.torviria.omarhishamarabi.broadcast.NOW_PLAYING_TEXT_CHANGED";

	private static final String BROADCAST_ERROR =
			"cloud.torviria.omarhishamarabi.broadcast.ERROR";

	/**
	 * The start position in milliseconds, taken from the seek bar's progress when a PLAY intent is
	 * built.
	 */
	private static final String EXTRA_SEEK_TO =
			"cloud.torviria.omarhishamarabi.extra.SEEK_TO";

	/**
	 * These intents go to AudioCacheService. START is sent in onStart before binding. DOWNLOAD and
	 * DELETE are sent only when no bound audioCacheService is available yet, as a fallback for the
	 * menu and context entries.
	 */
	private static final String INTENT_ACTION_AUDIO_CACHE_START =
			"cloud.torviria.omarhishamarabi.AudioCache.action.START";

	private static final String INTENT_ACTION_AUDIO_CACHE_DOWNLOAD =
			"cloud.torviria.omarhishamarabi.AudioCache.action.DOWNLOAD";

	private static final String INTENT_ACTION_AUDIO_CACHE_DELETE =
			"cloud.torviria.omarhishamarabi.AudioCache.action.DELETE";

	/**
	 * Actions filtered for FileDownloaderReceiver; its onReceive acts on PROGRESS, CANCELLED and
	 * ERROR for the shown URL.
	 */
	private static final String FILE_DOWNLOADER_BROADCAST_DOWNLOADED =
			"cloud.torviria.omarhishamarabi.FileDownloader.broadcast.DOWNLOADED";

	private static final String FILE_DOWNLOADER_BROADCAST_PROGRESS =
			"cloud.torviria.omarhishamarabi.FileDownloader.broadcast.PROGRESS";

	private static final String FILE_DOWNLOADER_BROADCAST_CANCELLED =
			"cloud.torviria.omarhishamarabi.FileDownloader.broadcast.CANCELLED";

	private static final String FILE_DOWNLOADER_BROADCAST_ERROR =
			"cloud.torviria.omarhishamarabi.FileDownloader.broadcast.ERROR";

	/**
	 * Actions AudioCacheServiceReceiver branches on; each branch first checks that the event
	 * concerns the shown track.
	 */
	private static final String CACHE_BROADCAST_LOADED =
			"cloud.torviria.omarhishamarabi.AudioCache.broadcast.LOADED";

	private static final String CACHE_BROADCAST_DOWNLOADING =
			"cloud.torviria.omarhishamarabi.AudioCache.broadcast.DOWNLOADING";

	private static final String CACHE_BROADCAST_DOWNLOADED =
			"cloud.torviria.omarhishamarabi.AudioCache.broadcast.DOWNLOADED";

	private static final String CACHE_BROADCAST_ALREADY_IN_CACHE =
			"cloud.torviria.omarhishamarabi.AudioCache.broadcast.ALREADY_IN_CACHE";

	private static final String CACHE_BROADCAST_CANCELLED =
			"cloud.torviria.omarhishamarabi.AudioCache.broadcast.CANCELLED";

	private static final String CACHE_BROADCAST_ERROR =
			"cloud.torviria.omarhishamarabi.AudioCache.broadcast.ERROR";

	private static final String CACHE_BROADCAST_DELETED =
			"cloud.torviria.omarhishamarabi.AudioCache.broadcast.DELETED";

	private static final String CACHE_BROADCAST_STATUS_CHANGE =
			"cloud.torviria.omarhishamarabi.AudioCache.broadcast.STATUS_CHANGE";

	/** The name of the intent extra passing the source url of the file being downloaded. */
	private static final String EXTRA_FROM_URI =
			"cloud.torviria.omarhishamarabi.extra.FROM_URI";

	/** The name of the intent extra passing the error message. */
	private static final String EXTRA_ERROR_MESSAGE =
			"cloud.torviria.omarhishamarabi.extra.ERROR_MESSAGE";

	/** The name of the intent extra passing a current position in an audio stream. */
	private static final String EXTRA_SEEK_POSITION =
			"cloud.torviria.omarhishamarabi.extra.SEEK_POSITION";

	/** The name of the intent extra passing the total number of bytes being downloaded. */
	private static final String EXTRA_TOTAL_BYTES =
			"cloud.torviria.omarhishamarabi.extra.TOTAL_BYTES";

	/** The name of the intent extra passing the number of bytes downloaded. */
	private static final String EXTRA_PROGRESS_BYTES =
			"cloud.torviria.omarhishamarabi.extra.PROGRESS_BYTES";

	/** The name of the intent extra passing the cache status of a file. */
	private static final String EXTRA_STATUS =
			"cloud.torviria.omarhishamarabi.extra.STATUS";

	/** The name of the intent extra passing the state of the audio player. */
	private static final String EXTRA_STATE =
			"cloud.torviria.omarhishamarabi.extra.STATE";

	/** The name of the intent extra passing the url of an audio file. */
	private static final String EXTRA_FILE =
			"cloud.torviria.omarhishamarabi.extra.FILE";

	/** The name of the intent extra passing the name of a loaded cache index file. */
	private static final String EXTRA_FILENAME =
			"cloud.torviria.omarhishamarabi.extra.FILENAME";

	/** The name of the intent extra passing the current audio item. */
	private static final String EXTRA_CURRENT_ITEM =
			"cloud.torviria.omarhishamarabi.extra.CURRENT_ITEM";

	/**
	 * Boolean extra for cache DOWNLOAD intents. It is true only in context entry 11, which also
	 * puts the play PendingIntent under EXTRA_AUTOPLAY_INTENT.
	 */
	private static final String EXTRA_AUTOPLAY =
			"cloud.torviria.omarhishamarabi.extra.AUTOPLAY";

	private static final String EXTRA_AUTOPLAY_INTENT =
			"cloud.torviria.omarhishamarabi.extra.AUTOPLAY_INTENT";

	/**
	 * Static flag that gates the Download options-menu item and the two download context entries
	 * (11 and 12).
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private static boolean downloadsEnabled;

	// Lookup class that determines whether the parent activity can be reached
	private static ParentLookup parentChecker = new ParentLookup();

	/**
	 * Set from onToolbarSwatchReady and used as the background of the music controls and the
	 * episode header.
	 */
	private int toolbarColor;

	/**
	 * Obtained in onCreate. onStart registers the receivers with it and onStop unregisters them,
	 * so every registration has a matching removal within one start/stop cycle.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set in audioConnection.onServiceConnected and cleared in onStop or on disconnect. Every user
	 * null-checks it, because it stays null until the asynchronous bind completes.
	 */
	private AudioService audioService;
	/**
	 * Set before bindService so onStart doesn't issue a second bind while the first is still
	 * pending; reset in onStop together with serviceConnected.
	 */
	private boolean audioBindRequested;
	/**
	 * True only after a bind delivered a non-null AudioService. startPlaybackService uses it to
	 * choose between binding and refreshing the seek bar directly.
	 */
	private boolean serviceConnected;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Same pattern as the audio service: set by audioCacheConnection, null until bound, and
	 * cleared in onStop.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Guards against a second cache bind while one is pending; onStart reloads the indexes instead
	 * when already bound.
	 */
	private boolean cacheBindRequested;
	private boolean cacheServiceBound;
	private AudioCacheServiceReceiver audioCacheReceiver;

	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Taken from Podcast26628_PlaylistManager in onStart or onNewIntent, or adopted from the bound
	 * service. It can be swapped for the service's own instance when isSamePlaylist holds, so the
	 * current index is read from the shared object.
	 */
	private Playlist playlist;

	/**
	 * -1 until onCreate resolves it through AppTitleHelper; showTrack passes it back to
	 * AppTitleHelper.getAppTitle.
	 */
	int podcastId = -1;

	/**
	 * -1 means no track is shown. showTrack changes it only when playlist.getItem returns an item.
	 * It is saved as "Track" in onSaveInstanceState and restored in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * Initialized to false and not changed in this class, so onCreateOptionsMenu takes the branch
	 * that removes the share item.
	 */
	private boolean shareEnabled = false;

	/**
	 * Captured in onCreateOptionsMenu and null before the menu exists, which is why
	 * updateGotoItem, updateMenuItems and onPrepareOptionsMenu check each one.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Looked up lazily by the progress helpers; GONE whenever no download is in progress for the
	 * shown track.
	 */
	private ProgressBar downloadProgress;

	/**
	 * The control views are fetched lazily with findViewById by the helpers that use them. onStop
	 * nulls statusText and seekBar so they are fetched again after a restart.
	 */
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Toggled by the blinker runnable on every tick to alternate the elapsed-time text between
	 * visible and invisible.
	 */
	private boolean timeVisible;
	/**
	 * STREAM by default and re-read from PodcastPreferences in every onStart. The play button and
	 * context entry 15 start playback in this mode; entry 14 always streams.
	 */
	private StreamMode playMode = StreamMode.STREAM;

	/**
	 * Posts the delayed status refresh after a cache deletion.
	 */
	private final Handler handler =
			new Handler();

	/**
	 * The starting tint; applyTintColor replaces it with a theme or palette color and applies it
	 * to the controls and texts.
	 */
	private int tintColor = 0xdfffffff;

	/**
	 * Single listener instances, so setPlayPauseVisible can swap them on the buttons row without
	 * allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Class for handling single-clicks on the play button of the music control
	final class PlayClickListener
			implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			// Starts the shown track in the stream-or-download mode read from the preferences.
			startPlayback(playMode);

			getActivityTitleForAnalytics();
		}
	}

	// Class for handling single-clicks on the pause button of the music control
	final class PauseClickListener
			implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	// Intent receiver for messages from the audio service
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// State changes are applied to the controls only if the player type is 2, the
			// playlist's current index equals the shown index, and the service's item is the same
			// item. Otherwise another track is active, so the controls revert to a play button
			// with a steady zero time.
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String state = intent.getStringExtra(EXTRA_STATE);
				int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				AudioItem currentItem =
						intent.getParcelableExtra(EXTRA_CURRENT_ITEM);

				if (playerType == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameItem(playlist.getCurrentItem())) {
					// Enum.valueOf throws IllegalArgumentException for an unknown name and
					// NullPointerException if the EXTRA_STATE extra is missing.
					onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));

					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						// Entering Playing may change whether "Goto current track" should be
						// offered.
						updateGotoItem();
					}
				} else {
					resetSeekBar();
					setPlayPauseVisible(false);
					stopBlinking();
				}
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				// Position ticks are applied only for the shown URL. The seek bar and the elapsed
				// text are moved, and the position is stored in the cache service so a later visit
				// resumes there.
				String file = intent.getStringExtra(EXTRA_FILE);

				if (isCurrentUrl(file)) {
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress(file, seekPosition);
					}
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				// Nothing to update
			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
				// -1 is the default when the extra is missing. showTrack does nothing for an index
				// whose playlist item is null, so an invalid index leaves the screen as it was.
				int newTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
				if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
					showTrack(newTrackIndex);
				}
			} else if (BROADCAST_ERROR.equals(action)) {
				// A player error shows the ERROR status only while the service is bound.
				if (audioService != null) {
					showStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	// Intent receiver for messages from FileDownloader
	public class FileDownloaderReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// With a known total (for example 3 MB of 10 MB), the status shows the "x of y" text
			// and the progress bar. With totalBytes of 0 or less only the byte count is shown, and
			// the bar is left as it was.
			if (FILE_DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				// Only handle the broadcast if it originates from the current file
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUrl())) {
					long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
					long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);

					if (totalBytes > 0) {
						String status =
								TimeFormatter.formatByteProgress(
										context, progressBytes, totalBytes,
										context.getString(
												R.string.downloading_x_of_y_bytesize
										)
								);

						showStatusMessage(status);
						// ProgressBar takes int values, so both long byte counts pass through
						// scaleBytes before setMax and setProgress.
						setDownloadProgress(
								TimeFormatter.scaleBytes(progressBytes),
								TimeFormatter.scaleBytes(totalBytes)
						);
					} else {
						showStatusMessage(
								TimeFormatter.formatByteCount(
										context, progressBytes,
										context.getString(
												R.string.downloading_x_bytesize
										)
								)
						);
					}

					// Download progress changes which of Download and Cancel should be visible.
					updateMenuItems();
				}
			} else if (FILE_DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				// Only handle the broadcast if it originates from the current file
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUrl())) {
					// A cancelled download clears the bar and shows CANCELLED.
					showStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if (FILE_DOWNLOADER_BROADCAST_ERROR.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				// Only handle the broadcast if it originates from the current file
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUrl())) {
					// The service's own message wins over the generic ERROR label when it is
					// non-empty.
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

					// Show the error message if there is one, otherwise the error status
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusMessage(
								context.getString(R.string.error_message, errorMessage)
						);
					} else {
						showStatus(CacheItem.CacheState.ERROR);
					}

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	// Intent receiver for messages from cache
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// LOADED carries the name of an index file. Only the two files this activity loads
			// ("audio_cache.dat" and "Podcast26628_cache.dat") trigger a menu refresh.
			if (CACHE_BROADCAST_LOADED.equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				if (fileName != null &&
						(fileName.equals("audio_cache.dat")
								|| fileName.equals("Podcast26628_cache.dat"))) {
					updateMenuItems();
				}
			} else if (CACHE_BROADCAST_DOWNLOADING.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				// Only handle the broadcast if it originates from the current file
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUrl())) {
					updateMenuItems();
				}
			} else if (CACHE_BROADCAST_DOWNLOADED.equals(action)
					|| CACHE_BROADCAST_ALREADY_IN_CACHE.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				// Only handle the broadcast if it originates from the current file
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUrl())) {
					hideDownloadProgress();
					updateMenuItems();
					showStatus(CacheItem.CacheState.DOWNLOADED);
					updateCacheStatusWithProgress(fromUri, CacheItem.CacheState.DOWNLOADED);
				}
			} else if (CACHE_BROADCAST_DELETED.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				// Only handle the broadcast if it originates from the current file
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUrl())) {
					// The "deleted" text stays for 4500 ms. The posted runnable then recomputes
					// the status: PLAYING or PAUSED from the player when bound, otherwise the
					// cache's status for the shown URL.
					showStatusMessage(context.getString(R.string.status_deleted));
					// Make sure that the last status is removed after a few seconds
					if (handler != null) {
						handler.postDelayed(
								new Runnable() {
									@Override
									public void run() {
										// The runnable reads the service fields when it runs, not
										// when it is posted. If onStop nulled both services in the
										// meantime, only updateMenuItems runs.
										if (audioService != null) {
											if (audioService.isPlaying()) {
												showStatus(CacheItem.CacheState.PLAYING);
											} else if (audioService.isPaused()) {
												showStatus(CacheItem.CacheState.PAUSED);
											} else {
												if (audioCacheService != null) {
													showStatus(
															audioCacheService
																	.getStatus(getCurrentUrl())
													);
												}
											}
										} else {
											if (audioCacheService != null) {
												showStatus(audioCacheService.getStatus(getCurrentUrl()));
											}
										}

										updateMenuItems();
									}
								},
								4500
						);
					}

					Toast.makeText(
							Podcast26628_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG
					).show();
				}
			} else if (CACHE_BROADCAST_CANCELLED.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				// Only handle the broadcast if it originates from the current file
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUrl())) {
					showStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if (CACHE_BROADCAST_ERROR.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FILE);

				// Only handle the broadcast if it originates from the current file
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUrl())) {
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

					// Show the error message if there is one, otherwise the error status
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusMessage(
								context.getString(R.string.error_message, errorMessage)
						);
					} else {
						showStatus(CacheItem.CacheState.ERROR);
					}

					updateMenuItems();
				}
			} else if (CACHE_BROADCAST_STATUS_CHANGE.equals(action)) {
				// Status changes identify the file through EXTRA_FILE rather than EXTRA_FROM_URI.
				// valueOf throws for a name outside CacheState, and a null status string is
				// ignored.
				String file = intent.getStringExtra(EXTRA_FILE);

				// Only handle the broadcast if it originates from the current file
				if (file != null && file.length() > 0
						&& file.equals(getCurrentUrl())) {
					String statusString = intent.getStringExtra(EXTRA_STATUS);

					if (statusString != null) {
						CacheItem.CacheState status =
								CacheItem.CacheState.valueOf(statusString);

						showStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	// Helper for adding a menu item to the context menu
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		// onCreateContextMenu can add the same id from more than one branch; the findItem check
		// keeps each entry single. Group and order are both 0, so entries appear in insertion
		// order.
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleId);
		}
	}

	// Helper for getting the seekbar
	private SeekBar getSeekBar() {
		// Lazy lookup; callers still dereference the seekBar field after this null check.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	// Helper for updating the current time
	private void setCurrentTimeText(String timeText) {
		if (timeCurrentText == null) {
			timeCurrentText = findViewById(R.id.time_current);
		}

		if (timeCurrentText != null) {
			timeCurrentText.setText(timeText);
		}
	}

	// Helper for updating the total time
	private void setTotalTimeText(String timeText) {
		if (timeTotalText == null) {
			timeTotalText = findViewById(R.id.time_total);
		}

		if (timeTotalText != null) {
			timeTotalText.setText(timeText);
		}
	}

	// Helper for updating the status text
	private void showStatusMessage(String text) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(text);
		}
	}

	// Helper for updating the download status
	private void showStatus(CacheItem.CacheState status) {
		// STOPPED and READY blank the line, and every other state shows its label from getLabel.
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (status == CacheItem.CacheState.STOPPED
					|| status == CacheItem.CacheState.READY) {
				// Blank the status text when Stopped or Ready
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. The receivers reject empty
	 * URIs before comparing, so "" never matches an event.
	 */
	private String getCurrentUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.url;
			}
		}

		return "";
	}

	// Helper for checking whether a url is the url of the shown track
	private boolean isCurrentUrl(String uriString) {
		// Null or empty input gives false, so broadcasts without a file never count as the shown
		// track.
		return uriString != null && uriString.length() > 0 && uriString.equals(getCurrentUrl());
	}

	// Helper for getting the cache status of a file
	private CacheItem.CacheState getCacheStatus(String uriString) {
		// NONE is the answer when the cache service isn't bound yet.
		if (audioCacheService != null) {
			return audioCacheService.getStatus(uriString);
		}

		return CacheItem.CacheState.NONE;
	}

	// Helper for pausing the playback
	private void pausePlayback() {
		// Pauses only when the service holds an equal playlist and its own current index is the
		// shown index. PAUSED is written to the cache before the PAUSE intent goes out, so the
		// cache already reflects the pause when the service reacts.
		if (audioService != null
				&& playlist != null
				&& (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) {
			// Update the cache with the "paused" status
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
			}

			Intent intent =
					new Intent(
							INTENT_ACTION_AUDIO_PAUSE, null, getApplicationContext(),
							AudioService.class
					);

			startService(intent);
		}
	}

	// Helper for getting the current seek position
	private int getSeekPosition() {
		// The seek bar's progress doubles as the resume position, in milliseconds, for the next
		// PLAY intent.
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}

		return 0;
	}

	// Helper for starting the playback
	private void startPlayback(StreamMode streamMode) {
		// Check for null track
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// Hand the current playlist to the service, but don't start (yet)
		if (audioService != null) {
			// The playlist goes to the service before any PLAY intent, so the track index in the
			// intent refers to the same list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayerActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);

		if (item != null) {
			if (item.isLocal() || item.isAsset()) {
				Intent intent =
						new Intent(
								INTENT_ACTION_AUDIO_PLAY, null, getApplicationContext(),
								AudioService.class
						);
				intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
				intent.putExtra(EXTRA_PLAYER_TYPE, 2);

				// The position is also written to the cache service, so the cache and the PLAY
				// intent agree on where playback resumes.
				int seekToPosition = getSeekPosition();

				intent.putExtra(EXTRA_SEEK_TO, seekToPosition);
				if (audioCacheService != null) {
					audioCacheService.setProgress(item.url, seekToPosition);
				}
				showStatus(CacheItem.CacheState.PLAYING);
				startPlaybackService(intent);

			} else if (!item.source.isLiveStream() && item.isRemote()) {
				if (audioCacheService != null) {
					if (audioCacheService.isInCache(item.url)) {
						// Playback is from cache
						Intent intent =
								new Intent(
										INTENT_ACTION_AUDIO_PLAY, null, getApplicationContext(),
										AudioService.class
								);
						intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
						intent.putExtra(EXTRA_PLAYER_TYPE, 2);

						int seekToPosition = getSeekPosition();

						intent.putExtra(EXTRA_SEEK_TO, seekToPosition);
						audioCacheService.setProgress(item.url, seekToPosition);

						if (audioService != null) {
							// A cached file can still show STREAMING when the service's current
							// item is this URL and the service reports it is still streaming it.
							showStatus(
									isCurrentUrl(audioService.getCurrentItem().url)
											&& audioService.isStreaming()
											? CacheItem.CacheState.STREAMING :
											CacheItem.CacheState.PLAYING
							);
						} else {
							showStatus(CacheItem.CacheState.PLAYING);
						}

						startPlaybackService(intent);
					} else {
						if (streamMode == StreamMode.STREAM) {
							Intent intent =
									new Intent(
											INTENT_ACTION_AUDIO_PLAY, null, getApplicationContext(),
											AudioService.class
									);
							intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
							intent.putExtra(EXTRA_PLAYER_TYPE, 2);

							int seekToPosition = getSeekPosition();

							intent.putExtra(EXTRA_SEEK_TO, seekToPosition);
							audioCacheService.setProgress(item.url, seekToPosition);

							if (audioService != null) {
								// For a stream the label flips to PLAYING when the service is
								// already playing this URL from a local file.
								showStatus(
										isCurrentUrl(audioService.getCurrentItem().url)
												&& audioService.isPlayingLocalFile() ?
												CacheItem.CacheState.PLAYING :
												CacheItem.CacheState.STREAMING
								);
							} else {
								showStatus(CacheItem.CacheState.STREAMING);
							}

							startPlaybackService(intent);
						} else if (isDownloadable(item.url)) {
							String urlString = item.url;

							if (urlString != null && urlString.length() > 0) {
								if (NetworkChecker.isExternalStorageAvailable()) {
									audioCacheService.setProgress(item.url, getSeekPosition());

									// The play PendingIntent plays the track once the download
									// completes; the options menu and context entry 12 pass none.
									if (!audioCacheService.downloadFile(urlString, false, true, Podcast26628.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodeGenerator.next()))) {
										Toast.makeText(
												this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG
										).show();
									}
								} else {
									Toast.makeText(
											this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG
									).show();
								}
							}
						}
					}
				} else {
					// Cache service not available
					Toast.makeText(
							this,
							R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG
					).show();
				}
			}
		}
	}

	// Helper for updating the visibility of the play/pause button
	private void setPlayPauseVisible(boolean isPlaying) {
		// The buttons are looked up lazily because this is reached from receivers and from
		// onCreate alike.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			// Set the appropriate click listener for the buttons view
			buttonsView.setOnClickListener(
					isPlaying ?
							pauseClickListener :
							playClickListener
			);
		}

		if (playButton != null) {
			// Hide the play button while the track is playing
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			// Show the pause button only while the track is playing
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	// Helper for updating the Goto Current option in the options menu
	private void updateGotoItem() {
		// Visible when the service is bound, a track is shown, the service has an equal playlist,
		// and the playlist's current index differs from the shown one. The menu is invalidated
		// only when the visibility actually flips.
		if (gotoTrackItem != null) {
			boolean isBeingShown =
					gotoTrackItem.isVisible();

			boolean canBeShown =
					audioService != null && trackIndex != -1
							&& isPlaylistPlaying()
							&& !isCurrentTrack();

			if (isBeingShown != canBeShown) {
				gotoTrackItem.setVisible(canBeShown);
				supportInvalidateOptionsMenu();
			}
		}
	}

	// Helper for hiding the download progress indicator
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	// Helper for updating the download progress indicator
	private void setDownloadProgress(int downloaded, int total) {
		// The bar hides once downloaded reaches total. For example, 512 of 1024 stays VISIBLE,
		// while 1024 of 1024 turns GONE.
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(total);
			downloadProgress.setProgress(downloaded);
			downloadProgress.setVisibility(downloaded < total ? View.VISIBLE : View.GONE);
		}
	}

	// Helper for starting the audio service
	private void startPlaybackService(Intent intent) {
		// Starting the service before binding keeps it running after this activity unbinds in
		// onStop. Without a connection it binds, and onServiceConnected then calls updateSeekBar;
		// when already connected the seek bar is refreshed right away.
		startService(intent);

		if (!serviceConnected) {
			audioBindRequested = true;

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	// Helper for checking whether a file can be downloaded (again)
	private boolean isDownloadable(String uriString) {
		// Re-downloading is allowed from any state except QUEUED, DOWNLOADING, DOWNLOADED and
		// PLAYING, so NONE, CANCELLED and ERROR all return true. An unbound cache gives false.
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheState status = audioCacheService.getStatus(uriString);

		// The status allows a (re)download, if
		// - not queued
		// - not downloading
		// - not downloaded
		// - not playing
		return status != CacheItem.CacheState.QUEUED
				&& status != CacheItem.CacheState.DOWNLOADING
				&& status != CacheItem.CacheState.DOWNLOADED
				&& status != CacheItem.CacheState.PLAYING;
	}

	// Helper for checking whether a file is being downloaded
	private boolean isDownloading(String uriString) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheState status = audioCacheService.getStatus(uriString);

		return status == CacheItem.CacheState.DOWNLOADING;
	}

	// Helper for checking whether a file awaits downloading or is being downloaded
	private boolean isQueuedOrDownloading(String uriString) {
		// Cancel is offered for QUEUED and DOWNLOADING only; an unbound cache gives false.
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheState status = audioCacheService.getStatus(uriString);

		// The status allows a cancel of a download, if
		// - queued
		// - downloading
		return status == CacheItem.CacheState.QUEUED
				|| status == CacheItem.CacheState.DOWNLOADING;
	}

	// Helper for checking whether the current track is the track in the list
	private boolean isCurrentTrack() {
		// Compares against the playlist object's current index, which after adoption is shared
		// with the service.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Unlike isCurrentTrack, this compares against the service's currentTrackIndex and needs an
	 * equal playlist on the service side.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null
				&& playlist != null
				&& (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * True when the service holds a playlist equal to the shown one, regardless of which track it
	 * is on.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Helper for updating the state of the seekbar
	private void updateSeekBar() {
		// Refresh the seekbar reference
		seekBar = findViewById(R.id.seekbar);

		// Needs both the view and the service; otherwise the bar keeps whatever showTrack or
		// restoreSavedProgress set.
		if (seekBar != null && audioService != null) {
			boolean isPlayingCurrentPlaylist =
					playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist());

			boolean isCurrentTrackPlaying =
					isPlayingCurrentPlaylist && audioService.currentTrackIndex == trackIndex;

			// When the shown track is the service's prepared track, the bar shows the live
			// duration and position, and a 1000 ms progressUpdater chain starts if it is playing.
			if (audioService.isPrepared() && isCurrentTrackPlaying) {
				seekBar.setMax(audioService.getDuration());

				int currentPosition = audioService.getCurrentPosition();

				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Otherwise the saved cache position is shown, or 0 when none was stored or the
				// cache isn't bound.
				AudioItem item = playlist != null ?
						playlist.getItem(trackIndex) : null;

				if (audioCacheService != null && item != null) {
					int cachePosition = audioCacheService.getProgress(item.url);

					if (cachePosition > 0) {
						seekBar.setProgress(cachePosition);
						setCurrentTimeText(TimeFormatter.formatMillis(cachePosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// The listener is replaced on every call. Only user drags act: they seek the player if
			// this track is loaded, and always update the time text and the cached position. All
			// of this happens only while audioService is non-null.
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							if (fromUser) {
								if (audioService != null) {
									boolean isCurrentTrackPlaying =
											playlist != null
													&& playlist.isSamePlaylist(audioService.getPlaylist())
													&& audioService.currentTrackIndex == trackIndex;

									if (isCurrentTrackPlaying) {
										audioService.seekTo(progress);
									}

									setCurrentTimeText(TimeFormatter.formatMillis(progress));

									// Also store the position in the audio cache service
									if (audioCacheService != null) {
										audioCacheService.setProgress(getCurrentUrl(), progress);
									}
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					}
			);

			// Pause is shown only when the service plays and its current track is the shown one.
			setPlayPauseVisible(audioService.isPlaying()
					&& isCurrentTrackPlaying);
		}
	}

	// Helper for the paused state: starts the time indicator blinking
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	// Helper for the other states: stops the time indicator blinking and leaves it steady
	private void stopBlinking() {
		// Does nothing until timeCurrentText has been looked up. The text is made visible so
		// it does not stay hidden after the last blink.
		if (blinker != null && timeCurrentText != null) {
			// Stop the indicator blinking
			blinker.stop();
			// Leave it in the ON state
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeroes the bar and the elapsed text; used when another track is active and on Stopped.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * -1 means "resolve from the theme". The toolbar_theme attribute is resolved, and if none is
	 * found the previous tintColor is kept. Any other value is used directly. The color tints the
	 * play and pause icons (SRC_IN) and colors the five text views.
	 */
	private void applyTintColor(int newTintColor) {
		if (newTintColor == -1) {
			// No color given, use the toolbar theme to obtain a new tint color
			int toolbarTheme =
					ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);

			// If a toolbar theme is found, use its tint color
			if (toolbarTheme != 0) {
				tintColor =
						ThemeUtils.getTintColor(
								ThemeUtils.obtainTheme(
										this,
										toolbarTheme
								)
						);
			}
		} else {
			// Use the new tint color
			tintColor = newTintColor;
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeText = findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(tintColor);
		}

		TextView statusText = findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}

		TextView totalTimeText = findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(tintColor);
		}

		TextView trackText = findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}

		TextView dateText = findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

	// Helper for displaying a (new) track
	private void showTrack(int i) {
		// The central refresh for a track. trackIndex is set before anything else, so
		// getCurrentUrl and the menu helpers see the new track. Indices without an item are
		// ignored and leave trackIndex unchanged.
		if (playlist != null) {
			AudioItem item = playlist.getItem(i);

			if (item != null) {
				trackIndex = i;

				String title = item.title;
				String description = item.description;

				String dateTime = "";

				if (item.date != null && item.date.length() > 0) {
					// A parseable date becomes a relative span with minute resolution
					// and abbreviated units and months. An unparseable one is shown as its raw
					// string.
					Date pubDate = DateParser.parse(item.date);
					Date now = new Date();

					if (pubDate != null) {
						dateTime =
								DateUtils.getRelativeTimeSpanString(
										pubDate.getTime(),
										now.getTime(),
										DateUtils.MINUTE_IN_MILLIS,
										DateUtils.FORMAT_ABBREV_RELATIVE
												| DateUtils.FORMAT_ABBREV_MONTH
								)
										.toString();
					} else {
						dateTime = item.date;
					}
				}

				TextView titleText = findViewById(R.id.title_text);

				if (titleText != null) {
					titleText.setText(title);
				}

				TextView trackText = findViewById(R.id.track_text);

				if (trackIndex != -1 && playlist != null) {
					// The position is shown 1-based, so index 0 in a 12-item playlist reads as 1
					// of 12.
					String trackTextString =
							getString(R.string.x_of_y, trackIndex + 1, playlist.size());

					if (trackText != null) {
						trackText.setText(trackTextString);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateText = findViewById(R.id.date_text);

				if (dateTime != null && dateTime.length() > 0) {
					if (dateText != null) {
						dateText.setText(dateTime);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				TextView descriptionText = findViewById(R.id.description_text);

				if (descriptionText != null) {
					// Falls back to the no_description string when the item has no description.
					descriptionText.setText(
							description != null
									? description :
									getString(R.string.no_description)
					);
				}

				TextView artistHeadingText = findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistText = findViewById(R.id.artist_text);

				if ("".length() > 0) {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.VISIBLE);
					}

					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText("");
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.GONE);
					}

					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// The cache status is shown first, then the progress bar is cleared unless this
				// URL is downloading, and then the saved position is restored onto the seek bar.
				updateCacheStatus(item.url);

				// Clear the download progress indicator if not downloading
				if (getCacheStatus(item.url) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				restoreSavedProgress(item.url);

				// item.duration is in seconds and the bar works in milliseconds, so 300 seconds
				// gives a max of 300000. A duration of 0 or less leaves the total text and the max
				// unchanged.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Menus and playback state are synced last, after trackIndex and the cache status
				// are in place.
				updateGotoItem();
				updateMenuItems();

				// Sync the state of the playback
				syncPlaybackState();

				// Analytics title and label of the shown track
				getActivityTitleForAnalytics();

				new StringBuilder("Podcast (")
						.append(AppTitleHelper.getAppTitle(this, podcastId))
						.append(")");
			}
		}
	}

	// Helper for updating the controls after a state change of the audio player
	private void onPlaybackStateChanged(AudioService.PlaybackState state) {
		// Playing shows the live bar with a steady time and the cache's status (PLAYING when the
		// cache reports NONE). Paused blinks the time text. Stopped zeroes the bar. Preparing shows
		// "buffering" only for remote items not held in the cache.
		setPlayPauseVisible(state == AudioService.PlaybackState.Playing);

		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			showStatus(
					resolveStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING)
			);
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlinking();
			showStatus(CacheItem.CacheState.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();
			showStatus(
					resolveStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED)
			);
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopBlinking();

			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);

				// Don't show the buffering message for cached files
				if (item != null && item.isRemote()
						&& (audioCacheService == null || !audioCacheService.isInCache(item.url))) {
					showStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	// Helper for determining the state of the audio player service and update the play/pause button accordingly
	private void syncPlaybackState() {
		// Same mapping as onPlaybackStateChanged, but the state is read from the bound service
		// instead of a broadcast; it does nothing while unbound.
		if (audioService == null) {
			return;
		}

		// The play/pause choice here follows the service's playing flag alone.
		setPlayPauseVisible(audioService.isPlaying());

		AudioService.PlaybackState state = audioService.getPlaybackState();

		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			showStatus(
					resolveStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING)
			);
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlinking();
			showStatus(CacheItem.CacheState.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();
			showStatus(
					resolveStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED)
			);
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopBlinking();

			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);

				// Don't show the buffering message for cached files
				if (item != null && item.isRemote()
						&& (audioCacheService == null || !audioCacheService.isInCache(item.url))) {
					showStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Recomputes the Download, Cancel and Delete visibility and invalidates the menu only if one
	 * of them changed. With no cache service or no playlist, all three are hidden.
	 */
	private void updateMenuItems() {
		// Flag indicating whether a menu item requires resetting
		boolean resetItems = false;

		if (audioCacheService != null && playlist != null) {
			String uriString = getCurrentUrl();

			// The download options are only available for remote files
			// that haven't been cached locally
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemoteNotCached = item != null
					&& item.isRemote()
					&& !audioCacheService.isInCache(uriString);

			if (downloadItem != null) {
				boolean currentVisibility = downloadItem.isVisible();

				boolean visibility = isRemoteNotCached
						&& isDownloadable(uriString);

				if (currentVisibility != visibility) {
					downloadItem.setVisible(visibility);
					resetItems = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentVisibility = cancelDownloadItem.isVisible();

				// Here Cancel follows isDownloading only; onPrepareOptionsMenu also accepts
				// QUEUED.
				boolean visibility = isRemoteNotCached
						&& isDownloading(uriString);

				if (currentVisibility != visibility) {
					cancelDownloadItem.setVisible(visibility);
					resetItems = true;
				}
			}
			if (deleteItem != null) {
				boolean currentVisibility = deleteItem.isVisible();

				boolean visibility = item != null && item.isRemote()
						&& audioCacheService.isInCache(getCurrentUrl());

				if (currentVisibility != visibility) {
					deleteItem.setVisible(visibility);
					resetItems = true;
				}
			}
		} else {
			// Hide all options if the cache service or the playlist isn't available
			if (downloadItem != null) {
				boolean currentVisibility = downloadItem.isVisible();
				if (currentVisibility) {
					downloadItem.setVisible(false);
					resetItems = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentVisibility = cancelDownloadItem.isVisible();
				if (currentVisibility) {
					cancelDownloadItem.setVisible(false);
					resetItems = true;
				}
			}
			if (deleteItem != null) {
				boolean currentVisibility = deleteItem.isVisible();
				if (currentVisibility) {
					deleteItem.setVisible(false);
					resetItems = true;
				}
			}
		}

		// If anything changed to the menu items, redraw the menu
		if (resetItems) {
			supportInvalidateOptionsMenu();
		}
	}

	// Helper for updating the cache status based on the current progess
	private void updateCacheStatusWithProgress(String uriString,
	                                           CacheItem.CacheState status) {
		// Stores the status together with the service's current position when the player is bound;
		// without it the position stays -1 and only the status is written.
		if (uriString != null && audioCacheService != null && playlist != null) {
			int progress = -1;

			if (audioService != null) {
				progress = audioService.getCurrentPosition();
			}

			if (progress != -1) {
				audioCacheService.setProgressAndStatus(uriString, progress, status);
			} else {
				audioCacheService.setStatus(uriString, status);
			}
		}
	}

	// Helper for updating the cache status
	private void updateCacheStatus(String uriString) {
		// Shows the cache's view of the URL, which is NONE for unknown files.
		if (audioCacheService != null) {
			CacheItem.CacheState availability =
					audioCacheService.getStatus(uriString);
			showStatus(availability);
		}
	}

	// Helper for restoring the saved progress position
	private void restoreSavedProgress(String uriString) {
		// Only a stored position above 0 moves the bar, so a fresh track keeps the zeroed display.
		if (audioCacheService != null) {
			int seekPosition =
					audioCacheService.getProgress(uriString);

			if (seekPosition > 0
					&& getSeekBar() != null) {
				seekBar.setProgress(seekPosition);

				setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
			}
		}
	}


	// Class names of the parent activities
	@Override
	public String[] getParentClassNamesArray() {
		// The parent activities are listed in the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Whether the parent of the activity can be reached
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static ParentLookup with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	// Whether the activity uses a toolbar
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Whether the activity handles a custom window color
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Helper for returning whether this activity should display a detail page
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	// Helper for returning the human-readable type of the activity
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	// Helper for returning the human-readable title of the activity
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast26628_activity_title);
	}

	// Helper for handling the toolbar palette
	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int bodyTextColor) {
		// -1 means no palette color was found, so the backgrounds keep their layout colors.
		// bodyTextColor is passed on as is, and in applyTintColor -1 again means a theme lookup.
		if (statusBarColor != -1) {
			// A toolbar color has been found, use it as background of the music controls and the header
			toolbarColor = statusBarColor;

			LinearLayout musicControlsView = findViewById(R.id.music_controls);

			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(toolbarColor);
			}

			LinearLayout episodeHeaderView = findViewById(R.id.episode_header);

			if (episodeHeaderView != null) {
				episodeHeaderView.setBackgroundColor(toolbarColor);
			}
		}

		applyTintColor(bodyTextColor);
	}

	// Helper for setting the content view
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	// Handle the (hardware) Back button
	@Override
	public void onBackPressed() {
		// Finish and head back to the parent
		finish();
		super.onBackPressed();
	}

	// Create the activity (contents)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call the ancestor implementation first
		super.onCreate(savedInstanceState);

		// Must be set before onStart registers the receivers, which the activity lifecycle
		// guarantees.
		localBroadcastManager =
				LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast26628_activity_title);

		// Inflate the appropriate music controls and bind them to the click handlers, if any
		ViewStub controlsStub = findViewById(R.id.music_controls);

		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(ViewStub.NO_ID);

			View controlsView = controlsStub.inflate();

			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Long-pressing play, pause or the buttons row opens the context menu built in
		// onCreateContextMenu.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Resolved once from the podcast's class name string; used for the title in showTrack.
		if (podcastId == -1) {
			podcastId = AppTitleHelper.getId(
					this,
					"cloud.torviria.omarhishamarabi.Podcast26628"
			);
		}

		// Restore any earlier track state
		if (savedInstanceState != null) {
			// A restored index is shown only if a playlist already exists. On a new instance
			// playlist is still null here, so onStart shows the track later.
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null
					&& trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null
				&& trackIndex == -1) {
			// Check if the activity was started from an intent
			Intent intent = getIntent();

			if (intent != null) {
				int id = intent.getIntExtra("TRACK_INDEX", -1);

				// Get the playlist
				playlist = Podcast26628_PlaylistManager.getPlaylist();

				showTrack(id);
			}
		}

		// Hook up the ad service
		AdHelper.loadContentAd(
				this,
				findViewById(R.id.contentAdLayout)
		);

		// Set the volume control stream of the activity
		// (hardware buttons control the stream volume)
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 starts with the theme tint until onToolbarSwatchReady supplies a palette color.
		applyTintColor(-1);
	}

	// Load the ad once it is allowed to
	@Override
	public void onDelayedAdLoad() {
		// Repeats the ad load once the base class reports it is allowed.
		super.onDelayedAdLoad();

		AdHelper.loadContentAd(
				this,
				findViewById(R.id.contentAdLayout)
		);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// Reload an activity instance from an intent
	@Override
	public void onNewIntent(Intent intent) {
		// The new intent replaces getIntent() so onStart reads the same extras. The playlist is
		// replaced only when the manager has one, and a missing TRACK_INDEX (-1) leaves the shown
		// track as it is.
		if (intent != null) {
			setIntent(intent);

			Playlist passedPlaylist =
					Podcast26628_PlaylistManager.getPlaylist();

			if (passedPlaylist != null) {
				playlist = passedPlaylist;
			}

			int id = intent.getIntExtra("TRACK_INDEX", -1);

			if (id != -1) {
				showTrack(id);
			}
		}
	}

	// Create the app menubar
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The four item references are kept for the visibility helpers. The share item is removed
		// unless shareEnabled, and the base class gets the inflater and menu to finish setup.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				// Always show as an action button
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Set the share icon for the action bar
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	// Handle the selection of a menubar item
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			// Delete and Download call the bound cache service directly, or fall back to a service
			// intent carrying the URL when it isn't bound.
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentUrl());
				} else {
					intent = new Intent(
							INTENT_ACTION_AUDIO_CACHE_DELETE, null, getApplicationContext(),
							AudioCacheService.class
					);
					intent.putExtra(EXTRA_FROM_URI, getCurrentUrl());
					startService(intent);
				}
				return true;

			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUrl(), false);
				} else {
					intent = new Intent(
							INTENT_ACTION_AUDIO_CACHE_DOWNLOAD, null, getApplicationContext(),
							AudioCacheService.class
					);
					intent.putExtra(EXTRA_FROM_URI, getCurrentUrl());
					intent.putExtra(EXTRA_AUTOPLAY, false);
					startService(intent);
				}
				return true;

			// Cancel only works while the cache service is bound; there is no intent fallback.
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;

			// Jumps to the playlist's current index; -1 means nothing is current and gives a
			// toast.
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						showTrack(currentTrackIndex);
					} else {
						Toast.makeText(
								this,
								R.string.no_current_track,
								Toast.LENGTH_LONG
						).show();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
					).show();
				}
				return true;

			// Stop is sent only when the service holds an equal playlist.
			case R.id.stop:
				if (isPlaylistPlaying()) {
					Intent stopPlaybackIntent =
							new Intent(
									INTENT_ACTION_AUDIO_STOP, null,
									getApplicationContext(),
									AudioService.class
							);
					startService(stopPlaybackIntent);
				}

				return true;

			// Rewind seeks the service to 0 and stores 0 for the playlist's current item, which is
			// the playing one. The shown bar is reset only when the shown track is the playing
			// track.
			case R.id.rewind:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem playlistItem = playlist.getCurrentItem();

						if (playlistItem != null) {
							audioCacheService.setProgress(playlistItem.url, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);

						setCurrentTimeText("0:00");
					}
				}
				return true;

			// The text is built as title, then optional "(author, website, date)", then the URL.
			// For example, with author A, website W and a parseable date D it reads "Title (A, W,
			// D) url". An unparseable date is omitted. Without a playlist only the podcast title
			// is shared.
			case R.id.share:
				// Share the current item
				String message = "";

				String podcastTitle = getTitle().toString();
				String itemTitle = "";

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);

					if (currentItem != null) {
						itemTitle = currentItem.title;

						String author = currentItem.artist;
						String website = currentItem.album;
						String itemDate = currentItem.date;

						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasWebsite = website != null && website.length() > 0;
						boolean hasDate = itemDate != null && itemDate.length() > 0;

						if (hasAuthor || hasWebsite || hasDate) {
							itemTitle += " (";

							if (hasAuthor) {
								itemTitle += author;

								if (hasWebsite) {
									itemTitle += ", " + website;
								}
								if (hasDate) {
									Date date =
											DateParser.parse(itemDate);

									if (date != null) {
										itemTitle +=
												", " +
														DateUtils.formatDateTime(
																this,
																date.getTime(),
																DateUtils.FORMAT_SHOW_DATE
																		| DateUtils.FORMAT_ABBREV_ALL
														)
										;
									}
								}
							} else if (hasWebsite) {
								itemTitle += website;

								if (hasDate) {
									Date date =
											DateParser.parse(itemDate);

									if (date != null) {
										itemTitle +=
												", " +
														DateUtils.formatDateTime(
																this,
																date.getTime(),
																DateUtils.FORMAT_SHOW_DATE
																		| DateUtils.FORMAT_ABBREV_ALL
														)
										;
									}
								}
							} else if (hasDate) {
								Date date =
										DateParser.parse(itemDate);

								if (date != null) {
									itemTitle +=
											DateUtils.formatDateTime(
													this,
													date.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL
											)
									;
								}
							}

							itemTitle += ")";
						}

						// The URL is always appended after a space once an item exists.
						itemTitle +=  " ";
						itemTitle += currentItem.url;
					}

					message = itemTitle;
				} else {
					message = podcastTitle;
				}

				// A plain-text ACTION_SEND intent wraps the message in the listening_to string.
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(
						android.content.Intent.EXTRA_TEXT,
						getString(R.string.listening_to, message)
				);

				startActivity(intent);

				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	// Handle the selection of a context menu item
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Check for corresponding identifiers
		Intent intent;

		// The ids match the entries added in onCreateContextMenu. 11 is download and play, 12
		// download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete.
		switch (item.getItemId()) {
			// Play uses the preference mode, while 14 forces streaming.
			case 15: {
				startPlayback(playMode);
				break;
			}

			case 14: {
				startPlayback(StreamMode.STREAM);
				break;
			}

			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						// The PendingIntent is built with a request code from RequestCodeGenerator
						// and handed to the cache service, which can start playback of this track
						// once the download completes.
						int id = RequestCodeGenerator.next();

						PendingIntent autoplayIntent =
								Podcast26628.createPlayPendingIntent(
										this,
										playlist,
										trackIndex,
										audioItem.title,
										id
								);

						if (audioCacheService != null) {
							audioCacheService.downloadFile(getCurrentUrl(), false, true, autoplayIntent);
						} else {
							intent = new Intent(
									INTENT_ACTION_AUDIO_CACHE_DOWNLOAD, null, getApplicationContext(),
									AudioCacheService.class
							);
							intent.putExtra(EXTRA_FROM_URI, getCurrentUrl());
							intent.putExtra(EXTRA_AUTOPLAY, true);
							intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
							startService(intent);
						}
						// break leads to the analytics call after the switch. If the playlist or
						// item is missing, true is returned straight away.
						break;
					}
				}
				return true;
			}

			case 12: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUrl(), false);
				} else {
					intent = new Intent(
							INTENT_ACTION_AUDIO_CACHE_DOWNLOAD, null, getApplicationContext(),
							AudioCacheService.class
					);
					intent.putExtra(EXTRA_FROM_URI, getCurrentUrl());
					intent.putExtra(EXTRA_AUTOPLAY, false);
					startService(intent);
				}
				return true;
			}

			case 13: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}

				return true;
			}

			// Pause, stop and rewind repeat the checks of the options-menu entries, so they do
			// nothing when another playlist or track is active.
			case 16: {
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}

				return true;
			}

			case 17: {
				if (isPlaylistPlaying()) {
					// Stop the audio player service
					intent =
							new Intent(
									INTENT_ACTION_AUDIO_STOP, null,
									getApplicationContext(),
									AudioService.class
							);
					startService(intent);
				}
				return true;
			}

			case 18: {
				if (isPlaylistPlaying()) {
					// Rewind to the beginning
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem playlistItem =
								playlist.getCurrentItem();

						if (playlistItem != null) {
							audioCacheService.setProgress(playlistItem.url, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);

						setCurrentTimeText("0:00");
					}
				}

				return true;
			}

			case 19: {
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentUrl());
				} else {
					intent = new Intent(
							INTENT_ACTION_AUDIO_CACHE_DELETE, null, getApplicationContext(),
							AudioCacheService.class
					);
					intent.putExtra(EXTRA_FROM_URI, getCurrentUrl());
					startService(intent);
				}
				return true;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		getActivityTitleForAnalytics();

		return true;
	}

	// Prepare the menubar
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show the Goto Current option only if another track of this playlist is current
		if (gotoTrackItem != null) {
			// Goto is visible only when the service holds an equal playlist and that playlist's
			// current index is set and differs from the shown one.
			if (playlist != null && audioService != null) {
				boolean isCurrentlyReloaded =
						playlist.isSamePlaylist(audioService.getPlaylist());

				int currentTrackIndex =
						playlist.getCurrentIndex();

				gotoTrackItem.setVisible(
						isCurrentlyReloaded
								&& currentTrackIndex != -1
								&& currentTrackIndex != trackIndex
				);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// If the download option is enabled
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String uriString = getCurrentUrl();

			// The download options are only available for remote files
			// that haven't been cached locally
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemoteNotCached = item != null
					&& item.isRemote()
					&& !audioCacheService.isInCache(uriString);

			if (downloadItem != null) {
				downloadItem.setVisible(
						isRemoteNotCached && isDownloadable(uriString)
				);
			}
			if (cancelDownloadItem != null) {
				// Cancel covers QUEUED as well as DOWNLOADING here.
				cancelDownloadItem.setVisible(
						isRemoteNotCached && isQueuedOrDownloading(uriString)
				);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(
						item != null && item.isRemote() && audioCacheService.isInCache(getCurrentUrl())
				);
			}
		} else {
			// Hide all download options
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Handle the creation of a context menubar item
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Call the superclass implementation to set up the default menu items
		super.onCreateContextMenu(menu, v, menuInfo);

		// Ignore a missing menu
		if (menu == null) {
			return;
		}

		// Add the menu items of the context menu
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemoteNotCached = item != null
					&& item.isRemote()
					&& !audioCacheService.isInCache(getCurrentUrl());

			if (isRemoteNotCached) {
				if (downloadsEnabled) {
					// The download options are available if the current file
					// isn't cached locally
					if (isDownloadable(getCurrentUrl())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
				}

				if (isQueuedOrDownloading(getCurrentUrl())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				// The stream option is available
				// if the current file isn't currently downloading
				// and isn't downloaded yet
				// and isn't currently streaming, playing or paused
				String urlString = getCurrentUrl();

				boolean isStreamable = false;

				if (audioCacheService != null) {
					CacheItem.CacheState status = audioCacheService.getStatus(urlString);

					// Streaming is offered unless the file is already streaming, downloading,
					// downloaded, playing or paused.
					isStreamable = status != CacheItem.CacheState.STREAMING
							&& status != CacheItem.CacheState.DOWNLOADING
							&& status != CacheItem.CacheState.DOWNLOADED
							&& status != CacheItem.CacheState.PLAYING
							&& status != CacheItem.CacheState.PAUSED;
				}

				if (isStreamable) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// The rewind option is available when the position is past the start
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// The delete option is available if the current file has been downloaded
			if (audioCacheService.isInCache(getCurrentUrl())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	// Do things when the activity is started
	@Override
	public void onStart() {
		// The order is: load the playlist and show the track, read the play mode, bind the audio
		// service, start and bind the cache, register receivers, then refresh the seek bar. The
		// bind results arrive later through the connection callbacks.
		super.onStart();

		// The playlist field survives stop/start, so the manager is queried only when none is
		// held.
		if (playlist == null) {
			playlist =
					Podcast26628_PlaylistManager.getPlaylist();
		}

		if (playlist != null) {
			// A retained or restored index wins over the launch intent's TRACK_INDEX.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				// Check if the activity was started from an intent
				Intent intent = getIntent();
				if (intent != null) {
					int passedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

					if (passedTrackIndex != -1) {
						showTrack(passedTrackIndex);
					}
				}
			}
		}

		// Get the setting for streaming or downloading (and playing) tracks
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the music player service if it isn't yet
		if (!serviceConnected && !audioBindRequested) {
			// The audio service is only bound here, not started. With bindService the START action
			// reaches the service through onBind rather than onStartCommand.
			audioBindRequested = true;

			Intent playerIntent =
					new Intent(
							INTENT_ACTION_AUDIO_START, null,
							getApplicationContext(),
							AudioService.class
					);

			// Pass the player type used by this activity
			playerIntent.putExtra(EXTRA_PLAYER_TYPE, 2);

			bindService(
					playerIntent,
					audioConnection,
					Context.BIND_AUTO_CREATE
			);
		}

		// Bind to the cache service
		if (!cacheServiceBound && !cacheBindRequested) {
			// The cache service is started before binding so it stays alive after onStop unbinds.
			// If already bound, only the two index files are reloaded.
			cacheBindRequested = true;

			// Starting the Cache service makes sure it keeps running until explicitly stopped
			Intent intent = new Intent(
					INTENT_ACTION_AUDIO_CACHE_START, null, getApplicationContext(),
					AudioCacheService.class
			);
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

		} else if (cacheServiceBound) {
			// Reload the cache indexes if a Cache service is already bound
			if (audioCacheService != null) {
				audioCacheService.switchTo("audio_cache.dat");
				audioCacheService.loadCache("Podcast26628_cache.dat");
			}
		}

		// Receivers are created only when null. onStop nulls them, so each start registers a fresh
		// set.
		if (audioServiceReceiver == null) {
			// Set up the listener for messages from the audio service
			IntentFilter audioServiceIntentFilter =
					new IntentFilter(BROADCAST_STATE_CHANGED);

			audioServiceIntentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			audioServiceIntentFilter.addAction(BROADCAST_POSITION_CHANGED);
			audioServiceIntentFilter.addAction(BROADCAST_TRACK_CHANGED);
			audioServiceIntentFilter.addAction(BROADCAST_ERROR);
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver =
					new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			// Set up the listener for messages from the downloader
			IntentFilter downloaderIntentFilter =
					new IntentFilter(FILE_DOWNLOADER_BROADCAST_DOWNLOADED);

			downloaderIntentFilter.addAction(FILE_DOWNLOADER_BROADCAST_PROGRESS);
			downloaderIntentFilter.addAction(FILE_DOWNLOADER_BROADCAST_CANCELLED);
			downloaderIntentFilter.addAction(FILE_DOWNLOADER_BROADCAST_ERROR);
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver =
					new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderIntentFilter);
			}
		}

		if (audioCacheReceiver == null) {
			// Set up the listener for messages from the audio cache
			IntentFilter audioCacheFilter =
					new IntentFilter(CACHE_BROADCAST_DOWNLOADED);

			audioCacheFilter.addAction(CACHE_BROADCAST_STATUS_CHANGE);
			audioCacheFilter.addAction(CACHE_BROADCAST_ALREADY_IN_CACHE);
			audioCacheFilter.addAction(CACHE_BROADCAST_DELETED);
			audioCacheFilter.addAction(CACHE_BROADCAST_CANCELLED);
			audioCacheFilter.addAction(CACHE_BROADCAST_ERROR);
			audioCacheFilter.addAction(CACHE_BROADCAST_LOADED);
			audioCacheFilter.addAction(CACHE_BROADCAST_DOWNLOADING);
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver =
					new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
			}
		}

		// Update the seekbar in case it wasn't filled before
		updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// Restore the state after an orientation change
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass to restore all views
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Manage persistent state during an orientation change
	// and being stopped to free up memory in the background
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass to save all views
		super.onSaveInstanceState(savedInstanceState);

		// Save member variables in case app is killed (and restarted) when in the background
		savedInstanceState.putInt("Track", trackIndex);
	}

	// Stop the activity by saving the cache and unbinding from the services
	@Override
	public void onStop() {
		// The cache is saved before unbinding, while audioCacheService is still set.
		super.onStop();

		AudioCacheService.saveCacheIfChanged(this, audioCacheService);

		// Make sure to unbind from the stream service to allow it to idle away
		if (serviceConnected) {
			unbindService(audioConnection);
			serviceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		// Make sure to unbind from the cache service to allow it to idle away
		if (cacheServiceBound) {
			unbindService(audioCacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		// Make sure that the broadcast receiver is unregistered
		// if the receiver is still registered
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Dropping these view references makes the lazy helpers look them up again after a
		// restart.
		statusText = null;
		seekBar = null;
	}

	/**
	 * The cache's status wins unless it is NONE. For example, a DOWNLOADED file that starts
	 * playing shows DOWNLOADED, while an unknown file shows the fallback PLAYING. An unbound cache
	 * counts as NONE.
	 */
	private CacheItem.CacheState resolveStatus(String file, CacheItem.CacheState fallback) {
		CacheItem.CacheState status =
				audioCacheService != null ?
						audioCacheService.getStatus(file) : CacheItem.CacheState.NONE;

		return status != CacheItem.CacheState.NONE ?
				status : fallback;
	}

	/**
	 * Each tick applies timeVisible and then flips it, so the elapsed text alternates between
	 * visible and invisible. startBlinking starts it on Paused and stopBlinking stops it.
	 */
	private BlinkController blinker =
			new BlinkController(
					new Runnable() {
						@Override
						public void run() {
							if (timeCurrentText != null) {
								timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
								timeVisible = !timeVisible;
							}
						}
					}
			);

	/**
	 * Runs on the seek bar's message queue. It updates the bar only for the shown track of an
	 * equal playlist and reposts itself every 1000 ms while playing, so a pause ends the chain
	 * until updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isCurrentlyReloaded =
							// The podcast is reloaded if it shares the same playlist
							(playlist != null
									&& playlist.isSamePlaylist(audioService.getPlaylist()));

					// The current track is the requested track
					// if the indexes match
					boolean isCurrentTrack =
							audioService.currentTrackIndex == trackIndex;

					if (isCurrentlyReloaded && isCurrentTrack) {
						int position = audioService.getCurrentPosition();

						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatMillis(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Connection to the audio player service
	private ServiceConnection audioConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					// The service comes from the binder's serviceRef. If it is null the
					// connection is ignored, and serviceConnected stays false.
					audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

					if (audioService == null) {
						return;
					}

					serviceConnected = true;

					// Update the seekbar in case it wasn't filled before
					updateSeekBar();

					if (playlist != null) {
						// Attempt to restore the current playlist
						Playlist servicePlaylist =
								audioService.getPlaylist();

						// An empty service playlist receives ours. An equal one is adopted, so
						// both sides share one object. A different one is replaced only when the
						// service is not Preparing, Playing or Paused.
						if (servicePlaylist == null
								|| servicePlaylist.size() == 0) {
							// Hand the playlist to the service
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						} else {
							if (playlist.isSamePlaylist(servicePlaylist)) {
								// Playlist can be reloaded,
								// because it contains the same audio tracks
								playlist = servicePlaylist;
							} else {
								// Playlist can't be reloaded,
								// because it contains a different collection
								// of audio tracks than the pending playlist
								AudioService.PlaybackState currentState =
										servicePlaylist != null
												? servicePlaylist.playbackState : null;

								if (currentState == AudioService.PlaybackState.Preparing
										|| currentState == AudioService.PlaybackState.Playing
										|| currentState == AudioService.PlaybackState.Paused) {
									// Service already playing, do nothing
								} else {
									// Stream isn't playing, add playlist to the audio service
									audioService.setPlaylist(playlist);
									audioService.playerType = 2;
								}
							}
						}

						// Make sure to invalidate the options menu to
						// reflect the result of reloading the playlist
						supportInvalidateOptionsMenu();

						// Blink the time indicator
						// if the shown track is the paused track of the service
						if (audioService != null
								&& playlist.getCurrentIndex() == trackIndex
								&& audioService.playbackState == AudioService.PlaybackState.Paused) {
							AudioItem currentItem = playlist.getCurrentItem();

							if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
								startBlinking();
							}
						}
					} else {
						// Attempt to restore the callback activity for the current playlist
						Playlist servicePlaylist =
								audioService.getPlaylist();

						// Without a playlist of its own, the activity adopts the service's if the
						// player type is 2. The playlist's activityClassName must equal this class
						// name, or activityName must appear in it. The service's current track is
						// then shown.
						if (servicePlaylist != null
								&& servicePlaylist.size() > 0
								&& audioService.getPlayerType() == 2
								) {
							String receiverName =
									Podcast26628_Episode.this.getClass().getName();

							if (receiverName.equals(servicePlaylist.activityClassName)
									|| receiverName.contains(servicePlaylist.activityName)) {
								playlist = servicePlaylist;

								// Restore track if necessary
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					// Only the connection state is cleared; audioBindRequested stays set.
					serviceConnected = false;
					audioService = null;
				}
			};

	// Connection to the audio caching service
	private ServiceConnection audioCacheConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					// The two index files are loaded, then the shown track's status is displayed.
					// Its saved position is restored unless the player is on this track, since
					// updateSeekBar shows the live position then. The menus are refreshed last.
					audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
					cacheServiceBound = true;

					// Load the cache indexes
					if (audioCacheService != null) {
						audioCacheService.switchTo("audio_cache.dat");
						audioCacheService.loadCache("Podcast26628_cache.dat");

						if (playlist != null) {
							// Check whether the current track is available in the downloaded cache,
							// so the appropriate menu items can be shown
							AudioItem item = playlist.getItem(trackIndex);

							if (item != null) {
								// Set the cache status
								updateCacheStatus(item.url);

								// Restore the previous playtime position
								boolean playlistPlaying = audioService != null
										&& playlist.isSamePlaylist(audioService.getPlaylist())
										&& audioService.currentTrackIndex == trackIndex;

								if (!playlistPlaying) {
									restoreSavedProgress(item.url);
								}
							}

							// Update the menu items (e.g. availabilty of delete option)
							updateMenuItems();
						}
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					cacheServiceBound = false;
					audioCacheService = null;
				}
			};
}
