package cloud.torviria.omarhishamarabi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Listens for clicks on its own transport buttons and for row clicks and long presses reported by
 * EpisodeListAdapter.
 */
public class Podcast26628 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.OnEpisodeClickListener, EpisodeListAdapter.OnEpisodeContextMenuListener
{
	/**
	 * Gates the download entries of the episode context menu; it is static, so every instance of
	 * this screen reads the same value.
	 */
	private static boolean downloadAllowed = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Each receiver field is non-null only between onStart and onStop; onStart creates and
	 * registers a receiver only while its field is null, so a repeated onStart never registers one
	 * twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;
	private AudioCacheStore cacheStore;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * At most one refresh pass runs at a time: startCacheRefresh cancels this task before
	 * replacing it, and onStop cancels and clears it.
	 */
	private Podcast26628.CacheRefreshTask cacheTask;
	/**
	 * Set from the binder in audioConnection and cleared only in onDestroy, so after onStop
	 * unbinds it still holds its last value; the checks in this class test it for null, not the
	 * bound flag.
	 */
	private AudioService audioService;
	/**
	 * Set in cacheConnection and cleared in onStop right after unbinding, which is why
	 * CacheRefreshTask copies it into a local before its loop.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * The bound flags turn true only inside the connection callbacks, while the matching requested
	 * flags turn true as soon as bindService is called, so onStart does not bind again while a
	 * connection is still pending; onStop resets both pairs.
	 */
	private boolean audioCacheBound, audioServiceBound;
	private boolean audioCacheBindRequested, audioServiceBindRequested;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * True when the track resources describe a playlist that the playlist manager must expand; it
	 * decides whether onStop saves the playlist and whether onRestart reloads it, and it is kept
	 * in the Bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 starts once the player connects or the list refreshes; onCreate clears it
	 * and each auto-play path clears it after use.
	 */
	private boolean autoPlayOnConnect;
	private boolean configChanging;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private StreamMode playMode = StreamMode.STREAM;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();
	/**
	 * Stays -1 until onCreate resolves it once; the share actions use it for their fallback text.
	 */
	int appTitleId = -1;

	/******************** STATE SAVED IN Bundle ********************/
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved in the Bundle so a
	 * recreated activity builds the same menu.
	 */
	private boolean refreshActionNeeded;
	/**
	 * Last text put in the track title view, such as a player error message; onCreate shows it
	 * again after recreation.
	 */
	private String statusText;

	/**
	 * Scroll offset of the track info dialog; onSaveInstanceState reads it from the open dialog
	 * and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	/**
	 * These strings carry the track info dialog's text from the moment it is filled until
	 * onPrepareDialog shows it, and across recreation; a null or empty field hides its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched; it is non-null while the progress dialog is pending,
	 * and a saved one makes onCreate skip the playlist age check.
	 */
	AudioItem trackInfoItem;
	/**
	 * URL of the last live stream whose stats request gave an empty result; isNewHtml compares
	 * against it so that stream is not asked again. It is volatile, so a write from any thread is
	 * seen by the next read.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is open; the dialog's OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	/******************** END STATE SAVED IN Bundle ********************/

	private View trackInfoView;
	/**
	 * The running track info request; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	InfoTask infoTask;
	/**
	 * Found in onCreateOptionsMenu when the refresh action is needed and null otherwise; the
	 * refresh progress methods act on it and defer their start while it is null.
	 */
	private MenuItem refreshMenuItem;

	// Ringtone type and track index waiting for a permission answer
	private int pendingPermissionRequest = -1;
	/**
	 * Both pending values stay -1 while nothing waits, and each answer path sets them back to -1.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries of the context menu and
	 * their handlers; shareMenuVisible decides whether the share item stays in the options menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareMenuVisible = false;

	/**************************** BROADCAST LISTENERS ****************************/

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the playlist manager's results: a loaded playlist is adopted and saved again, a
		 * missing one triggers an expansion, an expanded one is adopted and ends the refresh
		 * progress, and a cancelled or failed expansion ends the progress too.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced: true when the player has no
				// playlist or holds the one shown here, and only then is the player switched to
				// the new copy below.
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The loaded playlist's own modes are overwritten, repeat with OFF and shuffle
				// with getShuffleMode.
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Podcast26628_PlaylistManager.getPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncWithPlayer copies the player's current track and playback state into the
					// loaded playlist before the list redraws, so the highlighted row matches what
					// is playing.
					syncWithPlayer(playlist);
					refreshList();
					savePlaylist();

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Rebuilds the options menu so the go-to-current-track item follows the new
					// playlist.
					supportInvalidateOptionsMenu();
				}
			}
			else if ("cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored playlist could be loaded, so an expansion from the resource arrays
				// starts instead and its answer comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Podcast26628_PlaylistManager.getPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithPlayer(playlist);
					refreshList();
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// Ends the spinner started by expandPlaylist whether or not a playlist came back.
				stopRefreshProgress();
			}
			else if ("cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("cloud.torviria.omarhishamarabi.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						// Only a cancelled or failed expansion stops the refresh progress; other
						// error statuses leave it as it is.
						case CANCELLED_EXPANDING:
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("cloud.torviria.omarhishamarabi.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Do Nothing
			}
			else if ("cloud.torviria.omarhishamarabi.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}


	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to player broadcasts only while the player holds this screen's playlist;
		 * broadcasts about any other playlist are dropped by the first check.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) return;

			if ("cloud.torviria.omarhishamarabi.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.STATE");
				int playerType = intent.getIntExtra("cloud.torviria.omarhishamarabi.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					// Redraws every row so each one picks up the new player state.
					adapter.notifyDataSetChanged();
				}

				// Playback has started: the seek bar follows it through progressUpdater.
				if (seekBar != null && audioService.isPlaying())
				{
					// Removing pending callbacks before posting keeps a single updater loop
					// running even when several state broadcasts arrive in a row.
					seekBar.setMax(audioService.getDuration());
					seekBar.removeCallbacks(progressUpdater);
					seekBar.post(progressUpdater);
				}
			}
			else if ("cloud.torviria.omarhishamarabi.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The same position feeds the seek bar and TimeFormatter.formatMillis, so both
					// use one unit.
					int seekPos = intent.getIntExtra("cloud.torviria.omarhishamarabi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
				}
			}
			else if ("cloud.torviria.omarhishamarabi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("cloud.torviria.omarhishamarabi.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("cloud.torviria.omarhishamarabi.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.ERROR_MESSAGE");
				// The error text replaces the track title and is kept in statusText, so it
				// survives recreation.
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Keeps the list in step with the cache service: status changes redraw rows, a deletion of
		 * one of this playlist's URLs shows a toast, a finished load of this screen's cache files
		 * starts a refresh pass, and errors with text show a toast.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("cloud.torviria.omarhishamarabi.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("cloud.torviria.omarhishamarabi.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "cloud.torviria.omarhishamarabi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null)
				{
					playlist.indexOfUrl(fromUri);
				}
			}
			else if ("cloud.torviria.omarhishamarabi.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null)
				{
					int index = playlist.indexOfUrl(fromUri);
					// indexOfUrl gives -1 for a URL outside this playlist, so deletions made for
					// other playlists stay silent.
					if (index != -1)
					{
						Toast.makeText(Podcast26628.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("cloud.torviria.omarhishamarabi.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FILENAME");
				// Only the two cache files this screen switches to and loads in onStart and
				// cacheConnection trigger a refresh; loads of other cache files are ignored.
				if (filename != null && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast26628_cache.dat")))
				{
					startCacheRefresh();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("cloud.torviria.omarhishamarabi.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("cloud.torviria.omarhishamarabi.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.ERROR_MESSAGE");
				// An empty message shows no toast.
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast26628.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Runs one reconciliation pass over the playlist off the UI thread and returns a Boolean
	 * telling whether any cache state changed, so the UI redraws only when something did.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		public CacheRefreshTask()
		{
		}

		// Runs on a worker thread
		@Override
		protected final Object doInBackground(Object[] args)
		{
			// onStop and onDestroy clear these fields on the UI thread while this runs, so the
			// pass keeps the services it started with.
			final AudioCacheService audioCacheService = Podcast26628.this.audioCacheService;
			final AudioService audioService = Podcast26628.this.audioService;
			// changed stays false when there is no playlist or no cache service, and onPostExecute
			// then skips the redraw.
			boolean changed = false;
			if (playlist != null && audioCacheService != null)
			{
				// The network rules are read once per pass, so every item in the pass is judged by
				// the same answers.
				final boolean canRetain = NetworkChecker.canRetainDownloads();
				final boolean canDownload = NetworkChecker.canDownloadNow();
				if (audioService != null)
				{
					// When the player holds another playlist, currentItem is AudioItem.none(), so
					// no item here counts as current and none is marked PLAYING, STREAMING or
					// PAUSED.
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = (samePlaylist ? audioService.getCurrentItem() : AudioItem.none());

					int itemCount = playlist.size();
					for (int i = 0; i < itemCount; ++i)
					{
						// Checked per item so a cancel from startCacheRefresh or onStop ends the
						// loop early; changes already sent to the cache service stay in place.
						if (isCancelled()) break;

						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							boolean isCurrentItem = item.isSameItem(currentItem);
							if (audioCacheService.isCached(url))
							{
								CacheItem cacheItem = audioCacheService.getItem(url);

								// Check if any retained cache items should still be considered retained.
								if (cacheItem.retained)
								{
									// A retained item stays retained only while retention is
									// allowed and its file still exists on disk; otherwise the
									// retained flag is dropped.
									boolean shouldBeRetained = canRetain && isFileOnDisk(cacheItem.filePath);
									if (!shouldBeRetained)
									{
										audioCacheService.setRetained(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download becomes retained when it may be kept and
									// its file exists, and otherwise falls back to NONE; either
									// way the pass counts as a change.
									boolean shouldBeRetained = canRetain && isFileOnDisk(cacheItem.filePath);
									if (shouldBeRetained)
										audioCacheService.setRetained(url, true);
									else
										audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}

								// If this item was queued, check if we should start downloading it.
								CacheItem.CacheState state = cacheItem.state;
								// A queued item starts downloading only when downloads are allowed
								// now and it is streamable and not a live stream; any other queued
								// item waits for a later pass.
								if (canDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isStreamable() && !item.source.isLiveStream())
									{
										audioCacheService.download(item.url, false);
									}
								}

								// Check if this item is still playing or being streamed.
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// An item still marked PLAYING or STREAMING that is not the
									// player's current item of this playlist is set to STOPPED.
									if (!samePlaylist || !isCurrentItem)
									{
										audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The currently playing item gets the status PLAYING, STREAMING or PAUSED.
							if (samePlaylist && isCurrentItem)
							{
								// A current item whose player is neither playing nor paused keeps
								// whatever state it had.
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}

				// Without the player, only the retained and downloaded states are checked.
				else
				{
					// Repeats only the retained and downloaded checks of the branch above, leaving
					// queued, playing and streaming states as they are.
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount; ++i)
					{
						if (isCancelled()) break;

						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							if (audioCacheService.isCached(url))
							{
								CacheItem cacheItem = audioCacheService.getItem(url);

								// Check if any retained cache items should still be considered retained.
								if (cacheItem.retained)
								{
									boolean shouldBeRetained = canRetain && isFileOnDisk(cacheItem.filePath);
									if (!shouldBeRetained)
									{
										audioCacheService.setRetained(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean shouldBeRetained = canRetain && isFileOnDisk(cacheItem.filePath);
									if (shouldBeRetained)
										audioCacheService.setRetained(url, true);
									else
										audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changedResult = (Boolean) result;

			// AsyncTask runs onPostExecute on the UI thread, so the adapter is touched only here,
			// and a cancelled pass or a missing view skips the redraw.
			if (!isCancelled() && changedResult && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**************************** MAIN ACTIVITY METHODS ****************************/

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Shows an OK/Cancel dialog; the one click listener gets both buttons and tells them apart by
	 * its which argument, while backing out of the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Sets the chosen track as a ringtone, notification or alarm sound once writing to external
	 * storage is granted. The request code given to requestPermissions is the context menu group
	 * id itself, so onRequestPermissionsResult can map the answer back to the sound type, while
	 * the track index waits in pendingTrackIndex.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int index)
	{
		// Recorded first so the rationale dialog and the permission callback both know which
		// request to finish.
		pendingPermissionRequest = ringtoneType;
		pendingTrackIndex = index;

		// Request the storage permission if needed
		String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permissionName) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a rationale, the user confirms first: OK requests the
			// permission, while Cancel or backing out forgets the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast26628.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							case Dialog.BUTTON_NEGATIVE:

								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			else
			{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{permissionName},
						ringtoneType);
				return;
			}
		}

		// Already had permission to write external storage
		switch (ringtoneType)
		{
			// Maps the menu group id to the RingtoneManager type; for example
			// CONTEXT_MENU_SET_NOTIFICATION_SOUND, which is 2, becomes TYPE_NOTIFICATION.
			case CONTEXT_MENU_SET_RINGTONE:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case CONTEXT_MENU_SET_ALARM_SOUND:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		// The request is finished here, so nothing stays pending.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the user to allow changing system settings before a sound can be set, and on OK opens
	 * the system screen for this package. The answer returns through onActivityResult under
	 * REQUEST_CODE_WRITE_SETTINGS, with the sound type and track still held in the pending fields.
	 */
	private void requestWriteSettings(int ringtoneType, int index)
	{
		pendingPermissionRequest = ringtoneType;
		pendingTrackIndex = index;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:cloud.torviria.omarhishamarabi"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}

					case Dialog.BUTTON_NEGATIVE:

						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;

					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data)
	{
		// The settings screen's result code is not used; canWriteSettings is asked again, and when
		// it now passes the parked request moves on to the storage permission step.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Both pending values must still be set; if either was cleared meanwhile, nothing
				// happens.
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, responseCode, data);
	}

	/**
	 * The request code is the context menu group id recorded by setRingtoneWithPermission, so each
	 * case sets the matching sound type for pendingTrackIndex when the first result is a grant.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		// Take action depending on the request code
		switch (requestCode)
		{
			case CONTEXT_MENU_SET_RINGTONE:
			{
				// Empty grant results mean the request was cancelled
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case CONTEXT_MENU_SET_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			// Other request codes belong to the base class.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared whatever the answer was, including for request codes passed on to the base
		// class.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file; the answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes a maximum age of 0 when it restores
	 * track info and one day otherwise, and onRestart always passes one day.
	 */
	private void loadPlaylist(long expirationSpanMillisecs)
	{
		Intent intent = new Intent("cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager.action.LOAD", null, this, Podcast26628_PlaylistManager.class);
		intent.putExtra("cloud.torviria.omarhishamarabi.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
		intent.putExtra("cloud.torviria.omarhishamarabi.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationSpanMillisecs);
		startService(intent);
	}

	/**
	 * Builds a playlist from a builder given only this screen's storage key and modes, parks it in
	 * the playlist manager, and asks the manager service to expand it from the four resource
	 * arrays and save the result. The refresh progress starts at once and stops on
	 * PLAYLIST_EXPANDED or on a cancelled or failed expansion.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast26628_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Podcast26628/podcast_playlist_0";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.episodeClassName = "cloud.torviria.omarhishamarabi.Podcast26628_Episode";
		Podcast26628_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("cloud.torviria.omarhishamarabi.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26628_track_files);
		intent.putExtra("cloud.torviria.omarhishamarabi.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26628_track_titles);
		intent.putExtra("cloud.torviria.omarhishamarabi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26628_track_descriptions);
		intent.putExtra("cloud.torviria.omarhishamarabi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26628_track_types);
		intent.putExtra("cloud.torviria.omarhishamarabi.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
		intent.putExtra("cloud.torviria.omarhishamarabi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Called from an InfoTask result: clears the pending request and posts to the UI handler,
	 * where the progress dialog is removed, the dialog text is filled and the track info dialog is
	 * shown scrolled to the top.
	 */
	private void showTrackInfoDialog(final AudioItem item, final Download download)
	{
		infoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					populateTrackInfo(item, download);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from the item and, for a live stream with stats, from the Download.
	 * With stats, the stream's song title goes two line breaks below the item title and a block
	 * lists online status, listeners, peak, maximum and bitrate; without stats that block is empty
	 * and its row hidden. Artist, album and year are blanked here.
	 */
	private void populateTrackInfo(AudioItem item, Download download)
	{
		String shoutcast;
		// Download.empty() is compared by identity, so only that shared instance counts as having
		// no stats.
		if (download != null && download != Download.empty())
		{
			String newLine = System.getProperty("line.separator");
			trackInfoTitle = (download.getSongTitle().length() > 0 ? item.title + newLine + newLine + download.getSongTitle() : item.title);
			// A serverStatus of zero shows offline; any other value shows online.
			shoutcast = getString(download.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newLine
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(download.currentListeners), Integer.valueOf(download.uniqueListeners))
					+ newLine
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(download.peakListeners))
					+ newLine
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(download.maxListeners))
					+ newLine
					+ getString(R.string.metadata_bitrate, Integer.valueOf(download.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True for a non-null URL other than the last one whose stats came back empty; onPrepareDialog
	 * uses it to skip a stats request that already failed.
	 */
	private boolean isNewHtml(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Applies the repeat mode to the player and the playlist, stores its name in shared
	 * preferences under REPEAT_MODE, and shows the message when one is given; the options menu
	 * passes null, so it shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;

		// Save repeat mode when changed
		SharedPreferences prefs = getSharedPreferences("cloud.torviria.omarhishamarabi.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes the preference synchronously on this thread.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				// One Toast is kept and its text replaced, so quick taps on the repeat indicator
				// update a single toast instead of queueing several.
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time and afterwards hands it the current playlist and cache
	 * service, restores the saved scroll row, and then handles any pending auto-play.
	 * autoPlayTrack from the launch intent wins over autoPlayOnConnect, and either plays only when
	 * the player is preparing or is paused on another playlist.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast26628));
		}
		else
		{
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				// A null cache service is not passed on, so the adapter keeps its previous store.
				if (audioCacheService != null) adapter.setCacheStore(audioCacheService);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			// autoPlayTrack is consumed here whether or not it played, so it fires at most once.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing()
						|| (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayOnConnect)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing()
						|| (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// With nothing to auto-play the method ends without touching autoPlayOnConnect.
				return;
			}

			autoPlayOnConnect = false;
		}
	}

	private void setCurrentTimeText(String currentTimeText)
	{
		// The time view is found on first use and kept in blinkClock, which the blinker also
		// toggles.
		if (blinkClock == null)
		{
			blinkClock = findViewById(R.id.time_current);
		}

		if (blinkClock != null)
		{
			blinkClock.setText(currentTimeText);
		}
	}

	private void setTrackTitle(String title)
	{
		// Stored before the view lookup, so the text survives recreation even when the view is
		// missing; onStop and playTrack clear trackTitleView so the next call finds the view
		// again.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds the share text for a track: the title, then artist, album and a formatted release
	 * date in parentheses when present, then the URL. For example title T with artist A and a date
	 * gives T (A, date) followed by the URL; with only a URL the text is just the URL, and with
	 * neither the listening_to string gets an empty description.
	 */
	private String describeTrack(AudioItem descItem)
	{
		String description = "";
		if (descItem != null && descItem.title != null && descItem.title.length() > 0)
		{
			String artist = descItem.artist;
			String album = descItem.album;
			String year = descItem.releaseDate;
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			description = descItem.title;
			if (hasArtist || hasAlbum || hasYear)
			{
				description += " (";
				if (hasArtist)
				{
					description += artist;
					if (hasAlbum) description += ", " + album;
					if (hasYear)
					{
						// The release date string is parsed and shown as an abbreviated date
						// rather than as the raw text.
						Date date = DateParser.parse(year);
						description += ", " + DateUtils.formatDateTime(Podcast26628.this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
				}
				else if (hasAlbum)
				{
					description += album;
					if (hasYear)
					{
						Date date = DateParser.parse(year);
						description += ", " + DateUtils.formatDateTime(Podcast26628.this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
				}
				else if (hasYear)
				{
					Date date = DateParser.parse(year);
					description += DateUtils.formatDateTime(Podcast26628.this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
				}

				description += ")";
			}

			if (description.length() > 0) description += " ";
			description += descItem.url;
		}
		else if (descItem != null && descItem.url != null && descItem.url.length() > 0)
		{
			description = descItem.url;
		}

		return getString(R.string.listening_to, description);
	}

	private static String getEventName()
	{
		// Gives podcast_event: the lower-cased type name plus a fixed suffix.
		return "Podcast".toLowerCase() + "_event";
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The go-to-current-track item shows only when the player holds this playlist and the
		// playlist has a current index; without a known player it stays hidden.
		MenuItem currentTrackMenuItem = menu.findItem(R.id.goto_current_track);
		if (currentTrackMenuItem != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isPlayingThisPlaylist && currentIndex != -1)
				{
					visible = true;
				}
			}

			currentTrackMenuItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Repeat items count as handled only with a playlist loaded; anything not handled goes to
		// the base class.
		boolean handled = false;
		int id = item.getItemId();
		switch (id)
		{
			case R.id.goto_current_track:
			{
				boolean handledGotoCurrent = false;
				if (playlist != null && audioService != null)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (samePlaylist && currentIndex != -1)
					{
						// FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already on the back
						// stack; the playlist is handed over through the manager while the intent
						// carries only the index.
						Intent intent = new Intent(this, Podcast26628_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast26628_PlaylistManager.setPlaylist(playlist);
						startActivity(intent);
						handledGotoCurrent = true;
					}
				}

				if (!handledGotoCurrent)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll row is saved first so refreshList brings the rebuilt list back to it.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.repeat_mode_off:
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null)
				{
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null)
				{
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist != null)
				{
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					// The stop request goes to the service as an intent built from the service's
					// own action and class.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}

			case R.id.share:
			{
				String description = "";
				// The share text prefers what the player reports as now playing plus its current
				// URL; otherwise the playlist's current item is described, and when both give
				// nothing the app title is used.
				if (audioService != null && audioService.isActive())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track)))
					{
						description = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (description.length() > 0) description += " ";
						description += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					description = describeTrack(playlist.getCurrentItem());
				}

				if (description.length() == 0)
				{
					description = getString(R.string.listening_to, AppTitleHelper.getAppTitle(this, appTitleId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Hands a new copy of this playlist to the player while keeping the player's position. It
	 * returns early when there is no player or no new playlist, or when the player's playlist
	 * differs from this one and is not the same playlist; otherwise the current index is carried
	 * over, the playback state copied, and the new playlist set on the player.
	 */
	private void syncWithPlayer(Playlist newPlaylist)
	{
		// If the player currently has a playlist, make sure the current track is the same in the list.
		if (audioService == null || newPlaylist == null) return;
		Playlist playerPlaylist = audioService.getPlaylist();
		if (playerPlaylist != null)
		{
			Playlist.ensureLoaded();
			if (!playerPlaylist.matches(playlist))
			{
				// A player busy with a different playlist is left alone.
				if (!playerPlaylist.isSamePlaylist(newPlaylist)) return;

				int currentIndex = playerPlaylist.getCurrentIndex();

				// If the item at the current index is not the one the service is playing,
				// look the playing item up in the new playlist.
				if (currentIndex == -1 || !AudioItem.isSame(playerPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						// The playing item is looked up in the new playlist first as an item and
						// then by URL.
						currentIndex = newPlaylist.indexOf(currentItem);
						if (currentIndex == -1)
						{
							currentIndex = newPlaylist.indexOfUrl(currentItem.url);
						}
					}
					else
					{
						currentIndex = -1;
					}
				}

				// An index of -1 fails isValidIndex, so the new playlist then keeps its own
				// current index.
				if (newPlaylist.isValidIndex(currentIndex))
				{
					newPlaylist.setCurrentIndex(currentIndex);
				}
			}

			// Set playback state before setting new playlist on service
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		// Set new playlist on the service
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 2;
	}

	private void startRefreshProgress()
	{
		// While the menu is not built yet, the start is remembered in startProgressWhenReady and
		// onCreateOptionsMenu replays it; the flag is kept in the Bundle, so the spinner also
		// returns after recreation.
		if (refreshMenuItem != null)
		{
			// Expands the refresh item's progress action view. collapseActionView stops it.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// The deferred start is cleared too, so a later menu build does not show progress.
		startProgressWhenReady = false;
	}

	private void savePlaylist()
	{
		// The playlist itself reaches the manager through its static setter and the intent carries
		// only the file name; the PLAYLIST_SAVED answer needs no action here.
		Intent intent = new Intent("cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager.action.SAVE", null, this, Podcast26628_PlaylistManager.class);
		intent.putExtra("cloud.torviria.omarhishamarabi.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
		Podcast26628_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void restoreListPosition()
	{
		// Reads the top row stored by saveListPosition in this activity's own preferences, 0 when
		// none was stored, and scrolls there.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int topRow = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(topRow);
			}
		}
	}

	private void saveListPosition()
	{
		// Stores the first fully visible row, using 0 when none is fully visible and the layout
		// manager gives -1, together with the playback state and current track index. It runs from
		// onPause and before a manual refresh, and writes nothing while the layout manager is
		// missing.
		int topRow = 0;
		if (layoutManager != null)
		{
			topRow = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topRow == -1) topRow = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", topRow);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public final void onEpisodeClick(int index)
	{
		// Opens the episode screen for the tapped row through AdHelper.launchWithAd, handing the
		// playlist over through the manager and the index in TRACK_INDEX; negative indexes are
		// ignored.
		if (index >= 0)
		{
			Intent intent = new Intent(this, Podcast26628_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast26628_PlaylistManager.setPlaylist(playlist);
			AdHelper.launchWithAd(this, new IntentLaunch(this, intent));
		}
	}

	@Override
	public final void onEpisodeContextMenu(ContextMenu menu, int index)
	{
		// Builds the long-press menu for one row: the group id of each entry is its action and the
		// item id is the row index, which onContextItemSelected reads back. Remote streamable
		// items not in the cache get download, stream and playback entries based on their cache
		// state; other items get play, pause, stop, rewind and delete based on the playlist's
		// playback state.
		if (playlist == null || !playlist.isValidIndex(index)) return;
		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (audioCacheService != null)
		{
			if (item != null && item.isStreamable() && !item.isLocal() && !audioCacheService.isInCache(item.url))
			{
				if (downloadAllowed)
				{
					CacheItem.CacheState state = audioCacheService.getStatus(item.url);
					// Download entries are offered only when the item is not queued, downloading,
					// downloaded or playing, and download-and-play is also left out while the item
					// streams.
					boolean downloadable = (state != CacheItem.CacheState.QUEUED
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING);
					if (downloadable)
					{
						if (audioCacheService.getStatus(item.url) != CacheItem.CacheState.STREAMING)
						{
							menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
						}

						menu.add(CONTEXT_MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
					}
				}

				if (audioCacheService.getStatus(item.url) == CacheItem.CacheState.DOWNLOADING)
				{
					menu.add(CONTEXT_MENU_STOP_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheState streamState = audioCacheService.getStatus(item.url);
				if (streamState != CacheItem.CacheState.STREAMING
						&& streamState != CacheItem.CacheState.DOWNLOADING
						&& streamState != CacheItem.CacheState.DOWNLOADED
						&& streamState != CacheItem.CacheState.PLAYING)
				{
					menu.add(CONTEXT_MENU_STREAM, index, 0, R.string.audio_context_menu_stream);
				}

				// isPlaying means this playlist is in the player and this row is its current
				// track; the service state then decides pause, stop and rewind.
				boolean isPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayingAt(index));
				if (isPlaying && audioService.isPlaying())
				{
					menu.add(CONTEXT_MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
				}

				if (isPlaying && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(CONTEXT_MENU_STOP, index, 0, R.string.audio_context_menu_stop);
					// Rewind appears once playback has moved past 0; for a row not in the player
					// it depends on a stored progress above 0 instead.
					if (audioService != null && audioService.getCurrentPosition() > 0)
					{
						menu.add(CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(item.url) > 0)
				{
					menu.add(CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				boolean isPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayingAt(index));
				AudioService.PlaybackState playbackState = playlist.playbackState;

				// Play is offered unless this exact row is already playing.
				if (!isPlaying || playbackState != AudioService.PlaybackState.Playing)
				{
					menu.add(CONTEXT_MENU_PLAY, index, 0, R.string.audio_context_menu_play);
				}

				if (isPlaying)
				{
					if (playbackState == AudioService.PlaybackState.Playing
							|| playbackState == AudioService.PlaybackState.Preparing)
					{
						menu.add(CONTEXT_MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
					}

					if (playbackState != AudioService.PlaybackState.Stopped)
					{
						menu.add(CONTEXT_MENU_STOP, index, 0, R.string.audio_context_menu_stop);
					}

					if (audioService != null && audioService.getCurrentPosition() > 0)
					{
						menu.add(CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(item.url) > 0)
				{
					menu.add(CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
				}

				if (item != null && audioCacheService.isInCache(item.url))
				{
					menu.add(CONTEXT_MENU_DELETE, index, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		// Show description and, when allowed, share are added for every valid row.
		menu.add(CONTEXT_MENU_SHOW_DESCRIPTION, index, 0, R.string.audio_context_menu_show_description);

		if (shareAllowed)
		{
			menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	private void startCacheRefresh()
	{
		// A task that is still running is cancelled, so only the newest one runs and onStop
		// cancels it.
		if (cacheTask != null) cacheTask.cancel(true);
		cacheTask = new CacheRefreshTask();
		if (cacheTask != null)
		{
			// The task takes no arguments; it reads the playlist and both services from the
			// activity.
			cacheTask.execute(new Void[0]);
		}
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 there is no runtime check and the answer is true; from 6.0 on
		// Settings.System.canWrite decides.
		boolean retval = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			retval = Settings.System.canWrite(this);
		}

		return retval;
	}

	// True when the device has telephony or its type cannot be told
	private boolean isPhoneDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setAsRingtone(int index, int ringtoneType)
	{
		// Checks storage, playlist and item in turn, with a toast for each failure, and refuses
		// live streams; otherwise SetRingtoneService does the work with the item, the playlist
		// folder and the type.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}

				if (item != null)
				{
					if (item.source.isLiveStream())
					{
						Toast.makeText(Podcast26628.this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG)
								.show();
						return;
					}

					// A plain ringtone is refused on a device with no telephony, while
					// notification and alarm sounds pass this check on any device.
					if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(Podcast26628.this, SetRingtoneService.class);
						intent.putExtra("cloud.torviria.omarhishamarabi.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("cloud.torviria.omarhishamarabi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("cloud.torviria.omarhishamarabi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else
					{
						Toast.makeText(Podcast26628.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Podcast26628.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Podcast26628.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Podcast26628.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		// Turns a RingtoneManager type into its display name for toasts; any other type throws
		// IllegalArgumentException.
		int resId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return getString(resId);
	}

	/**
	 * Created with the activity on the UI thread and bound to its looper, so posted runnables may
	 * touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
	{
		// Builds the intent that starts AudioService playing one track of this playlist, named by
		// playlist id and index, with player type 2 and the manager prefix. It also carries a
		// PendingIntent that loads the saved playlist file, with a fresh request code so it does
		// not replace other pending intents.
		Intent intent = new Intent("cloud.torviria.omarhishamarabi.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("cloud.torviria.omarhishamarabi.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("cloud.torviria.omarhishamarabi.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			intent.putExtra("cloud.torviria.omarhishamarabi.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("cloud.torviria.omarhishamarabi.extra.PLAYLIST_MANAGER_PREFIX", Podcast26628_PlaylistManager.getPrefix());
		// A null or empty title is left out of the intent.
		if (title != null && !title.isEmpty())
		{
			intent.putExtra("cloud.torviria.omarhishamarabi.extra.TITLE", title);
		}

		Intent loadIntent = Podcast26628_PlaylistManager.createLoadIntent(context, AUDIO_PLAYLIST_FILENAME);
		intent.putExtra("cloud.torviria.omarhishamarabi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

		return intent;
	}

	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		Intent playIntent = Podcast26628.createPlayIntent(context, playlist, trackIndex, title);
		// Wraps the play intent for later delivery, such as the auto-play action of a download;
		// FLAG_IMMUTABLE keeps whoever fires it from changing its extras.
		return PendingIntent.getService(context, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Dispatches on the group id set in onEpisodeContextMenu, with the row index as item id;
		// an item id of -1 and unknown groups go to the base class. Where a bound service is
		// missing, several cases fall back to an intent that starts the service instead.
		final int index = item.getItemId();
		if (index == -1) return super.onContextItemSelected(item);
		Intent intent = null;
		switch (item.getGroupId())
		{
			case CONTEXT_MENU_PLAY:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null && downloadItem.isStreamable() && !downloadItem.source.isLiveStream())
					{
						// Each download gets its own request code, so the pending play intents of
						// different rows do not replace one another.
						int requestCode = RequestCodeGenerator.next();
						PendingIntent autoPlayIntent = Podcast26628.createPlayPendingIntent(this, playlist, index, downloadItem.title, requestCode);
						if (autoPlayIntent != null)
						{
							// With the cache service bound the request is a direct call; otherwise
							// the same URL, auto-play flag and pending intent go as extras in a
							// DOWNLOAD intent to AudioCacheService.
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(downloadItem.url, false, true, autoPlayIntent);
							}
							else
							{
								intent = new Intent("cloud.torviria.omarhishamarabi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI", downloadItem.url);
								intent.putExtra("cloud.torviria.omarhishamarabi.extra.AUTOPLAY", true);
								intent.putExtra("cloud.torviria.omarhishamarabi.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;

			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null && downloadItem.isStreamable() && !downloadItem.source.isLiveStream())
					{
						if (audioCacheService == null)
						{
							intent = new Intent("cloud.torviria.omarhishamarabi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI", downloadItem.url);
							intent.putExtra("cloud.torviria.omarhishamarabi.extra.AUTOPLAY", false);
							startService(intent);
						} else
						{
							audioCacheService.download(downloadItem.url, false);
						}
					}
				}

				break;

			case CONTEXT_MENU_STOP_DOWNLOAD:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null)
					{
						audioCacheService.cancelDownload(downloadItem.url);
					}
				}

				break;

			case CONTEXT_MENU_STREAM:
			{
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case CONTEXT_MENU_PAUSE:
			{
				if (audioService != null && playlist != null)
				{
					// Pause acts only when this row is the player's current track of this
					// playlist.
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayingAt(index);
					if (playingThis)
					{
						audioService.playerType = 2;
						audioService.setPlayerActive(true);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case CONTEXT_MENU_STOP:
			{
				if (audioService != null && playlist != null)
				{
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayingAt(index);
					if (playingThis)
					{
						audioService.playerType = 2;
						audioService.setPlayerActive(true);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case CONTEXT_MENU_REWIND:
			{
				if (audioService != null && playlist != null)
				{
					boolean refresh = false;
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayingAt(index);
					if (playingThis)
					{
						audioService.playerType = 2;
						audioService.setPlayerActive(true);
						// Rewind seeks the player to 0 when the row is playing and resets the
						// stored progress in either case, which playTrack later reads as the seek
						// target for the next start.
						audioService.seekTo(0);
						if (audioCacheService != null) audioCacheService.setProgress(playlist.urlAt(index), 0);
						refresh = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.urlAt(index), 0);
						refresh = true;
					}

					if (refresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case CONTEXT_MENU_DELETE:
				if (playlist != null)
				{
					AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null)
					{
						if (audioCacheService == null)
						{
							intent = new Intent("cloud.torviria.omarhishamarabi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI", downloadItem.url);
							startService(intent);
						}
						else
						{
							audioCacheService.deleteCache(downloadItem.url);
						}
					}
				}

				break;

			case CONTEXT_MENU_SHOW_DESCRIPTION:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null)
					{
						// The item is parked in trackInfoItem before showDialog, because
						// onPrepareDialog reads it to start the info request.
						trackInfoItem = trackItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case CONTEXT_MENU_SET_RINGTONE:
				if (ringtoneAllowed)
				{
					// Write settings access comes first; without it the request is parked and
					// resumed from onActivityResult.
					if (canWriteSettings())
					{
						setRingtoneWithPermission(CONTEXT_MENU_SET_RINGTONE, index);
					}
					else
					{
						requestWriteSettings(CONTEXT_MENU_SET_RINGTONE, index);
					}
				}
				break;

			case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index);
					}
					else
					{
						requestWriteSettings(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index);
					}
				}
				break;

			case CONTEXT_MENU_SET_ALARM_SOUND:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(CONTEXT_MENU_SET_ALARM_SOUND, index);
					}
					else
					{
						requestWriteSettings(CONTEXT_MENU_SET_ALARM_SOUND, index);
					}
				}
				break;

			case CONTEXT_MENU_SHARE:
			{
				if (shareAllowed)
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null)
						{
							String description = describeTrack(trackItem);
							if (description.length() == 0)
							{
								description = getString(R.string.listening_to, AppTitleHelper.getAppTitle(this, appTitleId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					// intent stays null when no text could be built, so only the toast is shown.
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	private boolean blinkVisible;
	/**
	 * Reused by setRepeatMode for each of its messages.
	 */
	private Toast toast;
	private int toolbarColor;
	private int seekPosition = -536870913;
	private int seekTarget = -536870913;
	/**
	 * The current-time view, found lazily by setCurrentTimeText.
	 */
	private TextView blinkClock;
	/**
	 * Looked up in onStart and cleared in onStop; the audio receiver and progressUpdater skip
	 * their work while it is null.
	 */
	private SeekBar seekBar;
	private TextView trackTitleView;

	/**
	 * Each run flips the time view between visible and invisible; BlinkController decides when it
	 * runs.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (blinkClock != null)
			{
				blinkClock.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * On connect, adopts the player's playlist when it is the same playlist, so both share one
	 * object; gives the player this playlist when the player has none or an empty one; and leaves
	 * a different non-empty one in place. It then starts a cache refresh and any pending
	 * auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.playerType = 2;
						audioService.setPlayerActive(true);

						EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(audioPlaylist);
					}
				}
				else
				{
					// The service has no playlist, so hand it the one loaded here.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlayerActive(true);
				}

				startCacheRefresh();

				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnConnect = false;
				}
				else if (autoPlayOnConnect)
				{
					playTrack(0);
					autoPlayOnConnect = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag is cleared; audioService keeps its last value.
			audioServiceBound = false;
		}
	};

	/**
	 * On connect, switches the cache service to the shared cache file, loads this screen's cache
	 * file, gives the adapter the store and starts a refresh; startCacheRefresh cancels any
	 * earlier pass, so the pass started by the later LOADED broadcast replaces this one.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.loadCache("Podcast26628_cache.dat");
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setPlayerActive(true);
			}

			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setCacheStore(audioCacheService);
			startCacheRefresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// On disconnect the adapter loses its store, so rows stop reading cache state.
			audioCacheBound = false;
			cacheStore = null;
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setCacheStore(null);
		}
	};

	/**
	 * Copies the player position to the seek bar and time text, then reposts itself every second
	 * while the player plays; it stops by itself once playback stops, and the next STATE_CHANGED
	 * broadcast restarts it. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int current = audioService.getCurrentPosition();
					if (current != -1)
					{
						seekBar.setProgress(current);
						setCurrentTimeText(TimeFormatter.formatMillis(current));
					}
					else
					{
						seekBar.setProgress(current);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/******************** ANDROID ACTIVITY METHODS ********************/

	@Override
	protected boolean isParentReachable()
	{
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the content ad again into the same layout that onCreate filled.
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast26628_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// A color of -1 is ignored and toolbarColor keeps its value.
		if (color != -1)
		{
			toolbarColor = color;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the list, restores the saved dialog and status state, reads AutoPlayTrack from
		// the launch intent, and gets a playlist: loaded through the manager when expandable,
		// built straight from the resource arrays when not, or left to the manager when a load is
		// already under way.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Podcast26628_activity_title);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTitleId == -1) appTitleId = AppTitleHelper.getAppTitleId(this);

		boolean needSaveInstanceState = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			// True when a track info dialog was shown or pending before recreation, in which case
			// the playlist age check is skipped.
			needSaveInstanceState = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (trackInfoItem != null) needSaveInstanceState = true;
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
			refreshActionNeeded = savedInstanceState.getBoolean(KEY_REFRESH_ACTION_NEEDED);

			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnConnect = false;

		// While the manager is already loading, no second load starts here; only the expandable
		// flag is worked out on a fresh start, and the spinner resumes if an expansion is running.
		if (!Podcast26628_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26628_track_types, R.array.Podcast26628_track_files);
			if (playlistExpandable)
			{
				refreshActionNeeded = true;

				// Skip the age check when restoring a shown or pending track info dialog
				boolean checkTime = !showingTrackInfo && !needSaveInstanceState;

				long expirationSpanMillisecs = (checkTime ? DateUtils.DAY_IN_MILLIS : 0L);
				loadPlaylist(expirationSpanMillisecs);
			}
			else
			{
				// A playlist that needs no expansion is built at once from the resource arrays
				// with the same storage key and modes that expandPlaylist uses, and shown without
				// the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = "Podcast26628/podcast_playlist_0";
				Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this,
								R.array.Podcast26628_track_files,
								R.array.Podcast26628_track_titles,
								R.array.Podcast26628_track_descriptions,
								R.array.Podcast26628_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.episodeClassName = "cloud.torviria.omarhishamarabi.Podcast26628_Episode";
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26628_track_types, R.array.Podcast26628_track_files);
				refreshActionNeeded = playlistExpandable;
			}

			if (Podcast26628_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// The hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	@Override
	public void onStart()
	{
		// Binds the player and the cache service unless each is already bound or pending, and
		// registers the four local receivers. The cache service is started as well as bound, so it
		// keeps running after onStop unbinds; when it is still bound it is only pointed back at
		// this screen's cache files.
		super.onStart();

		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// Looked up here because onStop clears it.
		seekBar = findViewById(R.id.seekbar);
		if (!audioServiceBound && !audioServiceBindRequested)
		{
			audioServiceBindRequested = true;
			Intent intent = new Intent("cloud.torviria.omarhishamarabi.audio.action.START", null, this, AudioService.class);
			intent.putExtra("cloud.torviria.omarhishamarabi.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheBindRequested)
		{
			audioCacheBindRequested = true;
			Intent intent = new Intent("cloud.torviria.omarhishamarabi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null)
		{
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.loadCache("Podcast26628_cache.dat");
		}

		// Register receivers
		if (cacheReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("cloud.torviria.omarhishamarabi.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.DELETED");
			filter.addAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.LOADED");
			filter.addAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.CANCELLED");
			filter.addAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("cloud.torviria.omarhishamarabi.broadcast.STATE_CHANGED");
			filter.addAction("cloud.torviria.omarhishamarabi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("cloud.torviria.omarhishamarabi.broadcast.POSITION_CHANGED");
			filter.addAction("cloud.torviria.omarhishamarabi.broadcast.TRACK_CHANGED");
			filter.addAction("cloud.torviria.omarhishamarabi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("cloud.torviria.omarhishamarabi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("cloud.torviria.omarhishamarabi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop()
	{
		// Undoes onStart in order: saves the expandable playlist unless a save is running, cancels
		// the cache pass, unbinds the player, detaches the store and saves the cache if it
		// changed, unbinds the cache service, and unregisters all four receivers.
		super.onStop();

		// Save playlist for later loading next time the activity is created.
		if (playlistExpandable && !Podcast26628_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioServiceBound)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}

		// The adapter drops the store before the cache is saved and the service unbound, so no row
		// reads a service that is going away.
		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		if (adapter != null) adapter.setCacheStore(null);

		// The cache is saved while audioCacheService still holds the service, since the next block
		// clears it.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);
		if (audioCacheBound)
		{
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again on next use. seekBar is looked up again in onStart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onRestart()
	{
		// For an expandable playlist coming back from the background, reloads according to the
		// manager's last status: EXPANDED starts a new expansion and SAVED a load with a one day
		// maximum age, while any other status does nothing.
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.resetAdState();
			PlaylistStatus status = Podcast26628_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position is saved here, before the activity may be stopped or killed.
		saveListPosition();

		configChanging = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		// Cancels any running track info request and drops the references that outlive onStop.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the marked state so a recreated activity can show the same track info dialog and
		// status. The scroll offset is written only while the dialog is shown and its view exists;
		// otherwise onCreate reads 0.
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
			outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
		}

		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(KEY_REFRESH_ACTION_NEEDED, refreshActionNeeded);
		outState.putBoolean(KEY_PLAYLIST_IS_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Creates the two managed dialogs: the track info dialog around an inflated layout that
		// onPrepareDialog fills, and an indeterminate progress dialog shown while the info is
		// fetched. Cancelling the progress dialog cancels the request and removes the dialog, so
		// it is created fresh next time.
		Dialog retval;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				retval = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				retval = dialog;
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
				retval = super.onCreateDialog(id);
				break;
		}

		return retval;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For the info dialog, fills each row from the track info fields and hides heading, line
		// and text for any empty field. For the progress dialog, starts the request that fills
		// those fields: a stats request for a live stream, asset tag reading for a packaged file,
		// or stream tag reading otherwise; with no item pending, the progress dialog is just
		// removed.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView text;
				View heading;
				View line;

				// Display title - this is always shown.
				text = trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					String titleText = null;
					// The title row is never hidden; a null or empty title shows the
					// track_has_no_title text.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0)
					{
						titleText = getString(R.string.track_has_no_title);
					}
					else
					{
						titleText = trackInfoTitle;
					}

					text.setText(titleText);
				}

				// Display artist - may be missing, so may or may not show.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				// Display Album - may be missing, so may or may not show.
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				// Display Year - may be missing, so may or may not show.
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}


				// Display shoutcast data
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}


				// Display description - may or may not be missing, so may or may not show.
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The saved offset is applied in a posted runnable, so it runs after
							// the new text has been laid out.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}
		}

		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			if (trackInfoItem != null)
			{
				final AudioItem item = trackInfoItem;
				if (item.source.isLiveStream())
				{
					// Live streams get their stats from the server unless the last request failed
					if (isNewHtml(item.url))
					{
						trackInfoItem = item;
						InfoTask.ResultListener listener = new InfoTask.ResultListener()
						{
							@Override
							public void onResult(Object result)
							{
								// Any result other than a Download counts as no stats.
								Download download = (result instanceof Download ? (Download) result : Download.empty());
								if (download == Download.empty())
								{
									// Remember the address so that the stats are not requested again
									lastBadHtml = item.url;
								}

								showTrackInfoDialog(item, download);
							}
						};

						Downloader task = new Downloader(listener);
						infoTask = task;
						task.execute(new String[]{item.url});
					}
					else
					{
						showTrackInfoDialog(item, Download.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					InfoTask.ResultListener listener = new InfoTask.ResultListener()
					{
						@Override
						public void onResult(Object result)
						{
							infoTask = null;
							trackInfoItem = null;
							// Tags that could not be read fall back to the playlist item, and an
							// empty tag title also falls back to the item title.
							final AudioItem tags = (result instanceof AudioItem ? (AudioItem) result : item);
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoTitle = (tags.title != null && tags.title.length() > 0 ? tags.title : item.title);
										trackInfoArtist = tags.artist;
										trackInfoAlbum = tags.album;
										trackInfoYear = tags.releaseDate;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try
						{
							String fileName = item.url;
							String folder = (playlist != null ? playlist.folder : null);
							// Assets sit under the playlist folder when it is set; for example
							// folder audio and file a.mp3 give audio/a.mp3, while a null or empty
							// folder reads the file name from the asset root.
							String path = (folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName);
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the progress dialog is removed and
							// the file name is shown in a toast.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Podcast26628.this, item.url, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{item.url});
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the list menu and trims it: the share item stays, pinned to the toolbar with an
		// icon, only when shareMenuVisible, and the refresh item stays only when
		// refreshActionNeeded, where a spinner start deferred by startRefreshProgress is replayed
		// now that the item exists.
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshActionNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onClick(View v)
	{
		// Handles the transport buttons; prev and next go through the player when it holds this
		// playlist, and otherwise only move the playlist's own current index and redraw the list.
		if (v == null) return;
		int id = v.getId();
		switch (id)
		{
			case R.id.play:
			{
				if (audioService != null)
				{
					// Play gives the player this playlist before asking it to start the current
					// track, so the index refers to this list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the player is asked for track 0.
					intent.putExtra("cloud.torviria.omarhishamarabi.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("cloud.torviria.omarhishamarabi.extra.PLAYER_TYPE", 2);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}

			case R.id.pause:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.prev:
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.next:
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.indicator_shuffle:
			{
				Playlist.ShuffleMode shuffleMode = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
				String description = getString((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.string.audio_shuffle_is_off : R.string.audio_shuffle_is_on));
				break;
			}

			case R.id.indicator_repeat:
			{
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
				break;
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True when a player is known and holds the same playlist as this screen; it gates the
		// audio receiver and the prev and next buttons.
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * The file counts as present only when the cache service is bound and the non-empty path
	 * names an existing file.
	 */
	private boolean isFileOnDisk(String filePath)
	{
		return (audioCacheService != null
				&& filePath != null && filePath.length() > 0
				&& new File(filePath).exists());
	}

	/**************************** TRACK CONTROL METHODS ****************************/
	private void playTrack(int index)
	{
		// Moves the playlist to the track; then, when the adapter has that row and the player is
		// known, gives the player this playlist and sends a play intent.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem trackItem = null;
		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			trackItem = adapter.getItem(index);
		}

		if (trackItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlayerActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("cloud.torviria.omarhishamarabi.extra.TRACK_INDEX", index);

			if (audioCacheService != null)
			{
				// A stored progress of 0 or more becomes the SEEK_TO extra, so a rewound track
				// starts from 0 and a partly heard one resumes where it stopped.
				int seekPosition = audioCacheService.getProgress(trackItem.url);
				if (seekPosition >= 0)
					intent.putExtra("cloud.torviria.omarhishamarabi.extra.SEEK_TO", seekPosition);
			}

			startService(intent);
			// The title view is looked up again on its next use.
			trackTitleView = null;

			// If the player is not bound yet, the same play intent is used to bind, so
			// audioConnection runs for it.
			if (!audioServiceBound)
			{
				audioServiceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private static Playlist.RepeatMode getRepeatModeDefault()
	{
		// Repeat mode given to every loaded or expanded playlist.
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Bundle keys for the state written in onSaveInstanceState and read in onCreate.
	 */
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

	private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_REFRESH_ACTION_NEEDED = "NeedRefreshAction";

	private static final String KEY_PLAYLIST_IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Managed dialog ids for showDialog, removeDialog and the dialog callbacks.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final String AUDIO_PLAYLIST_FILENAME = "Podcast26628_playlist.json";

	/**
	 * Request code that ties the system write settings screen to onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids, one per action; the ringtone ones, 1 to 3, also serve as permission
	 * request codes.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_SHOW_DESCRIPTION = 6;
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
}
