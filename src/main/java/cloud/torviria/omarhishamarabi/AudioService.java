package cloud.torviria.omarhishamarabi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer. The screens bind to it, hand it their
 * Playlist instance and then send it PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it reports back
 * through local broadcasts.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Playing, Paused, Stopped, Preparing
	}

	private static final String ACTION_PLAY = "cloud.torviria.omarhishamarabi.audio.action.PLAY";
	private static final String ACTION_PAUSE = "cloud.torviria.omarhishamarabi.audio.action.PAUSE";
	private static final String ACTION_STOP = "cloud.torviria.omarhishamarabi.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "cloud.torviria.omarhishamarabi.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "cloud.torviria.omarhishamarabi.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "cloud.torviria.omarhishamarabi.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "cloud.torviria.omarhishamarabi.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_TO = "cloud.torviria.omarhishamarabi.extra.SEEK_TO";
	private static final String EXTRA_PLAYLIST_ID = "cloud.torviria.omarhishamarabi.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "cloud.torviria.omarhishamarabi.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "cloud.torviria.omarhishamarabi.extra.STATE";
	private static final String EXTRA_CURRENT_ITEM = "cloud.torviria.omarhishamarabi.extra.CURRENT_ITEM";
	private static final String EXTRA_FILE = "cloud.torviria.omarhishamarabi.extra.FILE";
	private static final String EXTRA_SEEK_POSITION = "cloud.torviria.omarhishamarabi.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "cloud.torviria.omarhishamarabi.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "cloud.torviria.omarhishamarabi.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "cloud.torviria.omarhishamarabi.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "cloud.torviria.omarhishamarabi.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "cloud.torviria.omarhishamarabi.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_ERROR = "cloud.torviria.omarhishamarabi.broadcast.ERROR";

	/** The shared cache index the screens switch AudioCacheService to. */
	private static final String CACHE_FILE = "audio_cache.dat";

	/** The running instance, for the playlist managers' static calls. */
	private static volatile AudioService instance;

	public int currentTrackIndex = -1;
	public int playerType;
	public PlaybackState playbackState = PlaybackState.Stopped;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private Playlist.RepeatMode repeatMode;
	private MediaPlayer mediaPlayer;
	// null while stopped
	private AudioItem item;
	private boolean prepared;
	private boolean playingLocalFile;
	private boolean playerActive;
	// ms to seek to once the player is prepared
	private int startPosition;
	private String nowPlayingText;

	/**
	 * A PLAY that came while the service held no playlist (or another one than PLAYLIST_ID names).
	 * It is played once setPlaylist or a manager's onPlaylistLoaded delivers the playlist.
	 */
	private boolean waitingForPlaylist;
	private int pendingIndex;
	private int pendingSeekTo;
	private String pendingPlaylistId;

	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (playbackState == PlaybackState.Playing && prepared)
			{
				Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
				intent.putExtra(EXTRA_FILE, item.url);
				intent.putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition());
				broadcastManager.sendBroadcast(intent);
				handler.postDelayed(this, 1000L);
			}
		}
	};

	/******************** STATIC CALLS FROM THE PLAYLIST MANAGERS ********************/

	/** Called on a manager's worker thread after it has loaded a playlist file. */
	public static void onPlaylistLoaded(Playlist loaded)
	{
		adoptLater(loaded);
	}

	/** Called on a manager's worker thread after it has expanded a playlist. */
	public static void onPlaylistExpanded(Playlist expanded)
	{
		adoptLater(expanded);
	}

	private static void adoptLater(final Playlist loaded)
	{
		final AudioService service = instance;
		if (service != null && loaded != null)
		{
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					service.adoptPlaylist(loaded);
				}
			});
		}
	}

	/**
	 * Takes a freshly loaded copy of the held playlist, moving the playing track's index and the
	 * playback state into it, or takes the playlist a pending PLAY waits for.
	 */
	private void adoptPlaylist(Playlist loaded)
	{
		if (waitingForPlaylist && (pendingPlaylistId == null || pendingPlaylistId.equals(loaded.id)))
		{
			setPlaylist(loaded);
		}
		else if (playlist != null && playlist != loaded && playlist.isSamePlaylist(loaded))
		{
			int index = playlist.getCurrentIndex();
			if (item != null) index = loaded.indexOfUrl(item.url);

			if (loaded.isValidIndex(index))
			{
				loaded.setCurrentIndex(index);
				currentTrackIndex = index;
			}
			loaded.playbackState = playbackState;
			setPlaylist(loaded);
		}
	}

	/******************** SERVICE METHODS ********************/

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		nowPlayingText = getNowPlayingText();
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		if (instance == this) instance = null;
		handler.removeCallbacksAndMessages(null);
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	/** START only makes sure the service runs; it needs no handling. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = (intent != null ? intent.getAction() : null);
		if (intent != null) playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

		if (ACTION_PLAY.equals(action))
		{
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			if (playlist == null || (playlistId != null && !playlistId.equals(playlist.id)))
			{
				waitingForPlaylist = true;
				pendingIndex = index;
				pendingSeekTo = seekTo;
				pendingPlaylistId = playlistId;
				// The list passes a PendingIntent that has its playlist manager load the saved
				// playlist; the manager then calls onPlaylistLoaded.
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				if (loadIntent != null)
				{
					try
					{
						loadIntent.send();
					}
					catch (PendingIntent.CanceledException e)
					{
						waitingForPlaylist = false;
						broadcastError(getString(R.string.error_no_playlist));
					}
				}
			}
			else
			{
				play(index, seekTo);
			}
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			waitingForPlaylist = false;
			stop();
			stopSelf(startId);
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null)
			{
				playlist.moveToPrevious();
				play(playlist.getCurrentIndex(), 0);
			}
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null)
			{
				int index = playlist.advance(Playlist.AdvanceReason.MANUAL);
				if (index != -1) play(index, 0);
			}
		}

		return START_NOT_STICKY;
	}

	/******************** MEDIA PLAYER CALLBACKS ********************/

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		if (startPosition > 0) mp.seekTo(startPosition);
		startPosition = 0;

		// A pause that came while preparing keeps the player paused.
		if (playbackState == PlaybackState.Preparing)
		{
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	/** Follows the playlist's repeat mode: the same track again, the next one, or a stop at the end. */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		int index = (playlist != null ? playlist.advance(Playlist.AdvanceReason.TRACK_ENDED) : -1);
		if (index == -1)
		{
			// advance clears the current index at the end; the finished track stays selected.
			if (playlist != null) playlist.setCurrentIndex(currentTrackIndex);
			stop();
		}
		else
		{
			// Released first, so that play() starts the track again when the index stays the same.
			releasePlayer();
			play(index, 0);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		failPlayback();
		return true;
	}

	/******************** PLAYBACK ********************/

	private void play(int index, int seekTo)
	{
		// The list's Play button sends the current index, -1 while none is selected: the first track then.
		if (index == -1 && playlist != null) index = Math.max(playlist.getCurrentIndex(), 0);
		AudioItem next = (playlist != null ? playlist.getItem(index) : null);
		if (next == null)
		{
			broadcastError(getString(playlist == null ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item));
			return;
		}

		boolean sameItem = (mediaPlayer != null && next.isSameItem(item));
		int oldIndex = currentTrackIndex;
		currentTrackIndex = index;
		playlist.setCurrentIndex(index);
		if (index != oldIndex)
		{
			Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			broadcastManager.sendBroadcast(intent);
		}

		if (sameItem)
		{
			// The loaded track is resumed; a PLAY while it plays or prepares changes nothing.
			if (playbackState == PlaybackState.Paused)
			{
				if (prepared)
				{
					mediaPlayer.start();
					setState(PlaybackState.Playing);
				}
				else
				{
					setState(PlaybackState.Preparing);
				}
			}
			return;
		}

		releasePlayer();
		item = next;
		startPosition = seekTo;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try
		{
			setDataSource(next);
			mediaPlayer.prepareAsync();
			setState(PlaybackState.Preparing);
		}
		catch (IOException | RuntimeException e)
		{
			failPlayback();
		}
	}

	/**
	 * Assets are opened under the playlist folder, local files by their path, and remote URLs from
	 * the shared download cache when the file is there; otherwise they are streamed.
	 */
	private void setDataSource(AudioItem next) throws IOException
	{
		playingLocalFile = !next.isRemote();
		if (next.isAsset())
		{
			String folder = playlist.folder;
			String path = (folder != null && !"".equals(folder) ? folder + "/" + next.url : next.url);
			AssetFileDescriptor afd = getAssets().openFd(path);
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			return;
		}

		String path = next.url;
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
		if (next.isRemote() && cacheMap != null && cacheMap.isDownloaded(next.url))
		{
			path = cacheMap.getFilePath(next.url);
			playingLocalFile = true;
		}
		mediaPlayer.setDataSource(path);
	}

	private void pause()
	{
		if (playbackState == PlaybackState.Playing)
		{
			mediaPlayer.pause();
			setState(PlaybackState.Paused);
		}
		else if (playbackState == PlaybackState.Preparing)
		{
			setState(PlaybackState.Paused);
		}
	}

	/** STATE_CHANGED still carries the stopped item; the service is idle afterwards. */
	private void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		item = null;
		updateNowPlayingText();
	}

	/** Stops and reports the track that could not be played. */
	private void failPlayback()
	{
		String title = (item.title != null ? item.title : item.url);
		stop();
		broadcastError(getString(R.string.error_message, title));
	}

	private void releasePlayer()
	{
		handler.removeCallbacks(positionUpdater);
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
		prepared = false;
		startPosition = 0;
	}

	private void setState(PlaybackState state)
	{
		playbackState = state;
		if (playlist != null) playlist.playbackState = state;

		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
		broadcastManager.sendBroadcast(intent);

		handler.removeCallbacks(positionUpdater);
		if (state == PlaybackState.Playing) handler.post(positionUpdater);
		updateNowPlayingText();
	}

	private void updateNowPlayingText()
	{
		String text = getNowPlayingText();
		if (!TextUtils.equals(text, nowPlayingText))
		{
			nowPlayingText = text;
			broadcastManager.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
		}
	}

	private void broadcastError(String message)
	{
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/******************** PUBLIC API ********************/

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** Keeps the given instance, so the screen and the service share one current index. */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (playlist == null) return;
		if (repeatMode != null) playlist.repeatMode = repeatMode;

		if (waitingForPlaylist && (pendingPlaylistId == null || pendingPlaylistId.equals(playlist.id)))
		{
			waitingForPlaylist = false;
			play(pendingIndex, pendingSeekTo);
		}
	}

	/** Marks the service as driven by a player screen. */
	public void setPlayerActive(boolean active)
	{
		playerActive = active;
	}

	/** Driven by a player screen and holding a track. */
	public boolean isActive()
	{
		return playerActive && item != null;
	}

	public AudioItem getCurrentItem()
	{
		return (item != null ? item : AudioItem.none());
	}

	public String getNowPlayingText()
	{
		return (item != null ? item.title : getString(R.string.no_track));
	}

	public PlaybackState getPlaybackState()
	{
		return playbackState;
	}

	public int getPlayerType()
	{
		return playerType;
	}

	public boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	public boolean isPreparing()
	{
		return playbackState == PlaybackState.Preparing;
	}

	public boolean isPrepared()
	{
		return prepared;
	}

	/** A remote URL played over the network, not from the cache. */
	public boolean isStreaming()
	{
		return mediaPlayer != null && !playingLocalFile;
	}

	/** A local file, an asset or a cached download. */
	public boolean isPlayingLocalFile()
	{
		return mediaPlayer != null && playingLocalFile;
	}

	/** In ms, -1 while no track is prepared. */
	public int getDuration()
	{
		return (prepared ? mediaPlayer.getDuration() : -1);
	}

	/** In ms, -1 while no track is prepared. */
	public int getCurrentPosition()
	{
		return (prepared ? mediaPlayer.getCurrentPosition() : -1);
	}

	/** Before the track is prepared the position is kept and applied once it is. */
	public void seekTo(int ms)
	{
		if (prepared)
		{
			mediaPlayer.seekTo(ms);
		}
		else if (mediaPlayer != null)
		{
			startPosition = ms;
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
		if (playlist != null) playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}
}
