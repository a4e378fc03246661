/*
 * Shows one playlist of episodes in a RecyclerView and drives an AudioService and an
 * AudioCacheService, which are bound in onStart and unbound in onStop. onCreate gets the playlist
 * in one of three ways. It can wait for a load or expansion that is already running. It can ask
 * Podcast26629_PlaylistManager to load the saved file when the track arrays contain a feed.
 * Otherwise it builds the playlist at once from the arrays. The manager answers through local
 * broadcasts that Receiver hands to takePlaylist, and buttons, menus and the context menu send
 * intents to the audio service only while isPlayingThisPlaylist holds. Track-info lookups run as
 * background tasks that end in one of two dialogs, whose fields are carried across a restart by
 * onSaveInstanceState and onCreate.
 */
package cloud.torviria.omarhishamarabi;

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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Lists the episodes of podcast 26629 and drives the shared audio and cache services, as
 * Podcast26628 does for its podcast. The playlist comes from Podcast26629_PlaylistManager (loaded
 * from its file, or expanded from the feed); the track-info lookup reports back through
 * the Podcast26629_StatsPageListener and Podcast26629_TrackInfo* classes.
 */
public class Podcast26629 extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.OnEpisodeClickListener, EpisodeListAdapter.OnEpisodeContextMenuListener
{
	/**
	 * Full action names are these prefixes plus a suffix such as LOAD, EXPAND or PLAYLIST_LOADED;
	 * the IntentFilter in onStart lists the same suffixes, so a new broadcast must be added both
	 * there and in Receiver.
	 */
	private static final String MANAGER_ACTION = "cloud.torviria.omarhishamarabi.Podcast26629.PlaylistManager.action.";
	private static final String MANAGER_BROADCAST = "cloud.torviria.omarhishamarabi.Podcast26629.PlaylistManager.broadcast.";
	private static final String MANAGER_EXTRA = "cloud.torviria.omarhishamarabi.PlaylistManager.extra.";
	private static final String AUDIO_BROADCAST = "cloud.torviria.omarhishamarabi.broadcast.";
	private static final String CACHE_ACTION = "cloud.torviria.omarhishamarabi.AudioCache.action.";
	private static final String CACHE_BROADCAST = "cloud.torviria.omarhishamarabi.AudioCache.broadcast.";
	private static final String EXTRA = "cloud.torviria.omarhishamarabi.extra.";
	/**
	 * One file in app-private storage is used by loadPlaylist, by expandPlaylist for its save, and
	 * by the load request inside createPlayPendingIntent, so all three see the same saved
	 * playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast26629_playlist.json";
	/**
	 * Sent with every play request and set on the service each time this screen hands it a
	 * playlist.
	 */
	private static final int PLAYER_TYPE = 2;

	/**
	 * Ids for showDialog and onCreateDialog: DIALOG_GETTING_TRACK_INFO is the progress dialog
	 * shown while a lookup runs, and DIALOG_TRACK_INFO shows its result; they are package-visible
	 * so the helper classes can use them.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu group ids; the item id is the row index.
	private static final int CONTEXT_MENU_PLAY = 1;
	/**
	 * STREAM differs from PLAY only in its label; onContextItemSelected sends both to playTrack.
	 */
	private static final int CONTEXT_MENU_STREAM = 2;
	private static final int CONTEXT_MENU_PAUSE = 3;
	private static final int CONTEXT_MENU_STOP = 4;
	private static final int CONTEXT_MENU_REWIND = 5;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 6;
	private static final int CONTEXT_MENU_DELETE = 7;
	private static final int CONTEXT_MENU_SHOW_DESCRIPTION = 8;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; KEY_GETTING_TRACK_INFO
	 * holds the AudioItem of a lookup that was still running.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBadHtml";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO = "TrackInfo";
	private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

	/**
	 * Static, so every instance of this screen shares one lookup.
	 */
	private static AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();

	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private LocalBroadcastManager localBroadcastManager;
	private final BroadcastReceiver receiver = new Receiver();
	/**
	 * Created with the activity on the main thread, so the track-info runnables it posts run
	 * there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Null until a load, expansion or build finishes; onServiceConnected may replace it with the
	 * service's own instance.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Record whether bindService succeeded, so onStop unbinds only what was bound.
	 */
	private boolean audioServiceBound, audioCacheBound;
	/**
	 * Set in onCreate; it decides both whether the playlist comes from the manager and whether the
	 * options menu keeps its refresh item.
	 */
	private boolean playlistExpandable;
	/**
	 * A spinner request made before the options menu exists; it is also kept across a restart.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Null when the playlist cannot be expanded or before onCreateOptionsMenu has run; the spinner
	 * methods check for this.
	 */
	private MenuItem refreshMenuItem;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView trackTitleView;
	private Toast toast;

	// Track-info state, also used by Podcast26629_StatsPageListener and the Podcast26629_TrackInfo* classes
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from showTrackInfoDialog until the dialog's OK or cancel; onSaveInstanceState stores
	 * the scroll position only while it holds, and onCreate then accepts a saved playlist of any
	 * age.
	 */
	boolean showingTrackInfo;
	/**
	 * The URL of the last live stream whose stats page could not be used, so it is not asked
	 * again.
	 */
	volatile String lastBadHtml;
	/**
	 * Non-null only while a lookup runs, from the context menu until resetTrackInfo; it is saved
	 * as a Parcelable so onCreate can start the lookup again.
	 */
	AudioItem trackInfoItem;
	/**
	 * Kept so that cancelling the progress dialog, or onDestroy, can cancel the running task.
	 */
	InfoTask infoTask;
	/**
	 * Inflated once and reused by every track-info dialog, so its text is refilled before each
	 * show.
	 */
	private View trackInfoView;
	/**
	 * Restored from the Bundle and set back to 0 by resetTrackInfo, so a new dialog opens at the
	 * top.
	 */
	private int trackInfoScrollY;

	/**************************** BROADCASTS AND SERVICES ****************************/

	private class Receiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Both results are read from the manager's static slot, not from the intent. Only the
			// expansion stops the spinner, because loadPlaylist never starts it.
			if ((MANAGER_BROADCAST + "PLAYLIST_LOADED").equals(action) || (MANAGER_BROADCAST + "PLAYLIST_EXPANDED").equals(action))
			{
				Playlist loaded = Podcast26629_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) takePlaylist(loaded);
				if ((MANAGER_BROADCAST + "PLAYLIST_EXPANDED").equals(action)) stopRefreshProgress();
			}
			else if ((MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action))
			{
				// No saved playlist, or one older than the maximum age: build it from the feed.
				expandPlaylist();
			}
			else if ((MANAGER_BROADCAST + "ERROR").equals(action))
			{
				// A manager error only stops the spinner, and the list keeps the playlist it
				// already shows.
				stopRefreshProgress();
			}
			else if (action.startsWith(CACHE_BROADCAST))
			{
				String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
				// The deletion toast appears only for a URL in this playlist; an absent or null
				// URL gives index -1.
				if ((CACHE_BROADCAST + "DELETED").equals(action) && playlist != null && playlist.indexOfUrl(fromUri) != -1)
				{
					Toast.makeText(Podcast26629.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
				else if ((CACHE_BROADCAST + "ERROR").equals(action))
				{
					String errorMessage = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
					// A null or empty message shows nothing, but the rows below are still redrawn.
					if (errorMessage != null && errorMessage.length() > 0) Toast.makeText(Podcast26629.this, errorMessage, Toast.LENGTH_LONG).show();
				}
				// Every cache broadcast redraws all rows, whichever branch above ran.
				refreshRows();
			}
			// The player's broadcasts count only while it plays this playlist.
			else if (isPlayingThisPlaylist())
			{
				if ((AUDIO_BROADCAST + "STATE_CHANGED").equals(action) || (AUDIO_BROADCAST + "TRACK_CHANGED").equals(action))
				{
					// A state or track change can start playback, so the update loop is restarted;
					// startProgressUpdates does nothing unless the service is playing.
					refreshRows();
					startProgressUpdates();
				}
				else if ((AUDIO_BROADCAST + "POSITION_CHANGED").equals(action))
				{
					// A missing position extra shows 0.
					showPosition(intent.getIntExtra(EXTRA + "SEEK_POSITION", 0));
				}
				else if ((AUDIO_BROADCAST + "ERROR").equals(action))
				{
					String errorMessage = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
					// The error text replaces the track title in place; nothing here restores the
					// title afterwards.
					if (errorMessage != null && trackTitleView != null) trackTitleView.setText(errorMessage);
				}
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds the service through serviceRef; a null get leaves audioService
			// null, and nothing is set up.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) return;
			if (playlist != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				// An empty service playlist counts as none, so this screen installs its own. A
				// different non-empty playlist is left alone, and this screen does not make itself
				// the active player.
				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					// The service's instance of this playlist is taken over, so both share one
					// current index.
					if (playlist.isSamePlaylist(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.setPlayerActive(true);
						refreshList();
					}
				}
				else
				{
					// Player type and active flag are set here as in playTrack, so later requests
					// address the right player.
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setPlayerActive(true);
				}
			}

			// Runs on every connection, including when the service kept its own playlist; the menu
			// is rebuilt so goto_current_track reflects the service.
			startProgressUpdates();
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Later code tests audioService for null, so the screen acts as if no service were
			// bound until it connects again.
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			if (audioCacheService == null) return;
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.loadCache("Podcast26629_cache.dat");
			// If no adapter exists yet, refreshList passes audioCacheService in when it creates
			// one.
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setCacheStore(audioCacheService);
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioCacheService = null;
			// The adapter loses its cache store, so it no longer reads from a disconnected
			// service.
			EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setCacheStore(null);
		}
	};

	/**
	 * Posts itself every second while the service plays this playlist.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && isPlayingThisPlaylist())
			{
				// isPlayingThisPlaylist has already checked that audioService is non-null.
				showPosition(audioService.getCurrentPosition());
				// The repost happens only while playing, so a pause or stop ends the loop;
				// startProgressUpdates starts it again.
				if (audioService.isPlaying()) seekBar.postDelayed(this, 1000L);
			}
		}
	};

	/**************************** PLAYLIST ****************************/

	/**
	 * Builds this podcast's playlist from the track arrays; without the tracks it is the empty
	 * base the manager expands.
	 */
	private Playlist buildPlaylist(boolean withTracks)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// This key becomes playlist.id, which isSamePlaylist compares, so the built list and the
		// expanded list count as the same playlist when their URLs match.
		builder.storageKey = "Podcast26629/podcast_playlist_0";
		if (withTracks)
		{
			// Feed tracks are skipped here, so without an expansion only the plain tracks appear.
			builder = builder.withTracks(this, R.array.Podcast26629_track_files, R.array.Podcast26629_track_titles,
					R.array.Podcast26629_track_descriptions, R.array.Podcast26629_track_types);
		}
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// setActivityClassName in build also derives the short name from this value.
		builder.episodeClassName = "cloud.torviria.omarhishamarabi.Podcast26629_Episode";
		return builder.build();
	}

	/**
	 * Asks the manager for the saved playlist; it answers PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED
	 * when there is none younger than maxAgeMillisecs (0: any age).
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		// The manager is started as a service; its answer comes back as a local broadcast to
		// Receiver.
		Intent intent = new Intent(MANAGER_ACTION + "LOAD", null, this, Podcast26629_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Has the manager rebuild the playlist from the feed and save it; the refresh spinner runs until
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		// The manager expands the playlist in its static slot.
		Podcast26629_PlaylistManager.setCurrentPlaylist(buildPlaylist(false));
		Intent intent = new Intent(MANAGER_ACTION + "EXPAND", null, getApplicationContext(), Podcast26629_PlaylistManager.class);
		intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Podcast26629_track_files);
		intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Podcast26629_track_titles);
		intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast26629_track_descriptions);
		intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast26629_track_types);
		intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
		// The expanded list is saved under the same FILENAME, so the next loadPlaylist finds it.
		intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner is started after the request, and Receiver stops it on PLAYLIST_EXPANDED or
		// ERROR.
		startRefreshProgress();
	}

	/**
	 * Shows a loaded or expanded playlist. When the service has no playlist or plays this one, it
	 * gets the new instance with its current track and state carried over.
	 */
	private void takePlaylist(Playlist newPlaylist)
	{
		// The repeat mode shown on screen survives the swap; the shuffle and expand modes come
		// from the new instance.
		if (playlist != null) newPlaylist.repeatMode = playlist.repeatMode;
		if (audioService != null)
		{
			Playlist playerPlaylist = audioService.getPlaylist();
			// isSamePlaylist compares id, size and URLs. If an expansion adds one episode, the
			// sizes differ, so a service that is playing keeps its old instance while the screen
			// shows the new one.
			if (playerPlaylist == null || playerPlaylist.isSamePlaylist(newPlaylist))
			{
				if (playerPlaylist != null)
				{
					// setCurrentIndex turns an index outside the new list into -1.
					newPlaylist.setCurrentIndex(playerPlaylist.getCurrentIndex());
					newPlaylist.playbackState = audioService.getPlaybackState();
				}
				audioService.setPlaylist(newPlaylist);
				audioService.playerType = PLAYER_TYPE;
			}
		}

		playlist = newPlaylist;
		refreshList();
		// The options menu is rebuilt because goto_current_track depends on the new playlist.
		supportInvalidateOptionsMenu();
	}

	/**
	 * Creates the adapter on first use (and scrolls to the saved row), otherwise swaps in the
	 * playlist.
	 */
	private void refreshList()
	{
		// The adapter is created only once. Later playlists only replace its data, so the saved
		// scroll position is applied on first creation only.
		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		if (adapter == null)
		{
			// audioCacheService may still be null here; cacheConnection hands it to the adapter
			// once it connects.
			recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast26629));
			// Uses the row stored by saveListPosition, or 0 when nothing has been stored.
			layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
		}
		else
		{
			adapter.setPlaylist(playlist);
		}
	}

	private void refreshRows()
	{
		// Redraws every row, since play, pause and cache state can change any of them.
		if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
	}

	private void saveListPosition()
	{
		// -1 (no row fully visible) is stored as row 0.
		int topRow = Math.max(layoutManager.findFirstCompletelyVisibleItemPosition(), 0);
		// commit writes before returning, so the row is stored even if the activity is torn down
		// next.
		getPreferences(MODE_PRIVATE).edit().putInt("listIndex", topRow).commit();
	}

	/**
	 * Before the options menu exists, the request is kept and onCreateOptionsMenu starts the
	 * spinner.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			// The refresh item's action view stays expanded while an expansion runs and is
			// collapsed by stopRefreshProgress; the pending flag is cleared because the request
			// has now been served.
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
		// A pending request is dropped as well, so a stop before the menu exists cancels it.
		startProgressWhenReady = false;
	}

	/**************************** PLAYER ****************************/

	private boolean isPlayingThisPlaylist()
	{
		// isSamePlaylist returns false for null, so a service without a playlist never counts as
		// playing this one.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void sendToPlayer(String action)
	{
		// The caller must ensure audioService is non-null; every call in this class checks it
		// directly or through isPlayingThisPlaylist.
		startService(new Intent(action, null, this, audioService.getClass()));
	}

	/**
	 * Plays a track from its saved position.
	 */
	private void playTrack(int index)
	{
		// Does nothing, with no message, when the index is invalid or the service has not
		// connected.
		AudioItem item = (playlist != null ? playlist.getItem(index) : null);
		if (item == null || audioService == null) return;
		// The current index is set on the playlist before the service gets it.
		playlist.setCurrentIndex(index);
		audioService.setPlaylist(playlist);
		audioService.playerType = PLAYER_TYPE;
		audioService.setPlayerActive(true);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra(EXTRA + "TRACK_INDEX", index);
		intent.putExtra(EXTRA + "PLAYER_TYPE", PLAYER_TYPE);
		// Playback resumes from the position the cache service recorded for this URL; 0 or less
		// starts from the beginning.
		if (audioCacheService != null && audioCacheService.getProgress(item.url) > 0)
		{
			intent.putExtra(EXTRA + "SEEK_TO", audioCacheService.getProgress(item.url));
		}
		startService(intent);
	}

	private void startProgressUpdates()
	{
		// The seek bar's maximum is set to the track's duration on every start; removeCallbacks
		// before post keeps a single update loop running.
		if (seekBar != null && isPlayingThisPlaylist() && audioService.isPlaying())
		{
			seekBar.setMax(audioService.getDuration());
			seekBar.removeCallbacks(progressUpdater);
			seekBar.post(progressUpdater);
		}
	}

	private void showPosition(int position)
	{
		if (seekBar == null) return;
		// Negative positions are shown as 0.
		position = Math.max(position, 0);
		seekBar.setProgress(position);
		if (timeView != null) timeView.setText(TimeFormatter.formatMillis(position));
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, int messageId)
	{
		// The mode goes to the service, the playlist and shared preferences; nothing in this class
		// reads REPEAT_MODE back.
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		getSharedPreferences("cloud.torviria.omarhishamarabi.SoundBoardActivity", Context.MODE_PRIVATE).edit()
				.putString("REPEAT_MODE", repeatMode.name()).commit();
		// Menu choices pass 0 and show no toast; the repeat button passes a message.
		if (messageId != 0)
		{
			// One Toast is reused, so quick taps replace the message.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(messageId);
			toast.show();
		}
	}

	/**
	 * The AudioService PLAY request for a track, for example to start once a download ends. It
	 * carries a PendingIntent that has the manager load the playlist file, for a service that has
	 * no playlist in memory.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		// Static, so code without this activity can build it; it targets AudioService's PLAY
		// action directly.
		Intent intent = new Intent("cloud.torviria.omarhishamarabi.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
		intent.putExtra(EXTRA + "PLAYER_TYPE", PLAYER_TYPE);
		// PLAYLIST_ID is included only when a playlist is given.
		if (playlist != null) intent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
		Intent loadIntent = Podcast26629_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		// The load request gets a new request code from RequestCodeGenerator on every call, so it
		// never matches an earlier PendingIntent.
		intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
		// PendingIntent matching ignores extras, and FLAG_IMMUTABLE without FLAG_UPDATE_CURRENT
		// returns an existing match unchanged. Two tracks given the same requestCode would
		// therefore both get the first track's intent.
		return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	/**************************** LIST, MENUS AND BUTTONS ****************************/

	@Override
	public final void onEpisodeClick(int index)
	{
		// Negative indexes from the adapter are ignored.
		if (index < 0) return;
		Intent intent = new Intent(this, Podcast26629_Episode.class);
		// CLEAR_TOP brings back an episode screen already in the task instead of stacking another.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		// The episode screen takes the playlist from the manager's static slot.
		Podcast26629_PlaylistManager.setCurrentPlaylist(playlist);
		// The slot is set before the launch, which may wait for an ad, so the episode screen reads
		// the list current at click time.
		AdHelper.launchWithAd(this, new IntentLaunch(this, intent));
	}

	@Override
	public final void onEpisodeContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index)) return;
		AudioItem item = playlist.getItem(index);
		menu.setHeaderTitle(item.title);

		// cached, current and playing decide which items appear; current needs the service to be
		// playing this playlist with this row as its track.
		boolean cached = (audioCacheService != null && audioCacheService.isInCache(item.url));
		boolean current = (isPlayingThisPlaylist() && playlist.isPlayingAt(index));
		boolean playing = (current && audioService.isPlaying());
		if (!playing)
		{
			// Remote episodes not in the cache are streamed.
			if (item.isStreamable() && !item.isLocal() && !cached)
				menu.add(CONTEXT_MENU_STREAM, index, 0, R.string.audio_context_menu_stream);
			else
				menu.add(CONTEXT_MENU_PLAY, index, 0, R.string.audio_context_menu_play);
		}
		// Stop appears while this row plays or is paused; Pause only while it plays.
		if (playing) menu.add(CONTEXT_MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
		if (playing || (current && audioService.isPaused())) menu.add(CONTEXT_MENU_STOP, index, 0, R.string.audio_context_menu_stop);
		// For the current track the live position counts; for any other row, the saved cache
		// progress. A non-current row with 120000 saved shows Rewind.
		if (current ? audioService.getCurrentPosition() > 0 : audioCacheService != null && audioCacheService.getProgress(item.url) > 0)
		{
			menu.add(CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
		}
		// Cancel appears only while the cache service reports this URL as downloading.
		if (audioCacheService != null && audioCacheService.getStatus(item.url) == CacheItem.CacheState.DOWNLOADING)
		{
			menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
		}
		if (cached) menu.add(CONTEXT_MENU_DELETE, index, 0, R.string.audio_context_menu_delete);
		// Show description is added for every valid row.
		menu.add(CONTEXT_MENU_SHOW_DESCRIPTION, index, 0, R.string.audio_context_menu_show_description);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The group id is the action, the item id the row index.
		int index = menuItem.getItemId();
		// The row index comes from the item id; if the playlist has changed since the menu opened,
		// getItem returns null and the superclass handles the item.
		AudioItem item = (playlist != null ? playlist.getItem(index) : null);
		if (item == null) return super.onContextItemSelected(menuItem);
		// Worked out once, before the action; Pause and Stop do nothing unless this row is the
		// service's current track.
		boolean current = (isPlayingThisPlaylist() && playlist.isPlayingAt(index));
		switch (menuItem.getGroupId())
		{
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_STREAM:
				playTrack(index);
				break;

			case CONTEXT_MENU_PAUSE:
				if (current) sendToPlayer(audioService.getPauseAction());
				break;

			case CONTEXT_MENU_STOP:
				if (current) sendToPlayer(audioService.getStopAction());
				break;

			case CONTEXT_MENU_REWIND:
				// The saved position is cleared too, so the next play starts at 0.
				if (current) audioService.seekTo(0);
				if (audioCacheService != null) audioCacheService.setProgress(item.url, 0);
				// The rows are redrawn because the saved progress is shown in the list.
				refreshRows();
				break;

			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (audioCacheService != null) audioCacheService.cancelDownload(item.url);
				break;

			case CONTEXT_MENU_DELETE:
				// Without a bound cache service, a DELETE intent is sent, which starts the service
				// to delete the file.
				if (audioCacheService != null)
				{
					audioCacheService.deleteCache(item.url);
				}
				else
				{
					Intent intent = new Intent(CACHE_ACTION + "DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra(EXTRA + "FROM_URI", item.url);
					startService(intent);
				}
				break;

			case CONTEXT_MENU_SHOW_DESCRIPTION:
				// trackInfoItem must be set before the lookup, which reads it; the progress dialog
				// is shown first, so a result posted back replaces it.
				trackInfoItem = item;
				showDialog(DIALOG_GETTING_TRACK_INFO);
				startTrackInfoLookup();
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// This list offers neither share nor shuffle.
		for (int id : new int[]{R.id.share, R.id.shuffle_mode_off, R.id.shuffle_mode_on})
		{
			MenuItem item = menu.findItem(id);
			if (item != null) item.setVisible(false);
		}

		// The refresh item exists only for an expandable playlist, and a spinner request made
		// before this point is served here.
		if (playlistExpandable)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem currentTrackMenuItem = menu.findItem(R.id.goto_current_track);
		if (currentTrackMenuItem != null)
		{
			// Visible only while the service plays this playlist and a track is current.
			currentTrackMenuItem.setVisible(isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// Checked again at tap time, since playback can stop after the menu was prepared.
				if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1)
				{
					Intent intent = new Intent(this, Podcast26629_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
					// The episode screen reads the playlist from this slot, so it is set before
					// the start.
					Podcast26629_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				return true;

			case R.id.repeat_mode_off:
				setRepeatMode(Playlist.RepeatMode.OFF, 0);
				return true;

			case R.id.repeat_mode_single:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 0);
				return true;

			case R.id.repeat_mode_all:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 0);
				return true;

			case R.id.stop:
				if (audioService != null) sendToPlayer(audioService.getStopAction());
				return true;

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.play:
				// Plays the current track, or the first when there is none: -1 becomes 0.
				if (playlist != null) playTrack(Math.max(playlist.getCurrentIndex(), 0));
				break;

			case R.id.pause:
				if (audioService != null) sendToPlayer(audioService.getPauseAction());
				break;

			case R.id.stop:
				if (audioService != null) sendToPlayer(audioService.getStopAction());
				break;

			case R.id.prev:
			case R.id.next:
				// They go to the service when it plays this list; otherwise they move the
				// selection.
				if (isPlayingThisPlaylist())
				{
					sendToPlayer(v.getId() == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
				}
				else if (playlist != null)
				{
					// The selection moves locally and wraps: in 5 tracks, Next from 4 or from -1
					// gives 0, and Prev from -1 gives 4.
					if (v.getId() == R.id.prev) playlist.moveToPrevious();
					else playlist.advance(Playlist.AdvanceReason.MANUAL);
					refreshRows();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_repeat:
			{
				Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
				// mode counts as OFF, so the tap sets ONE_TRACK.
				if (repeatMode == Playlist.RepeatMode.OFF)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song);
				else if (repeatMode == Playlist.RepeatMode.ONE_TRACK)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
				else
					setRepeatMode(Playlist.RepeatMode.OFF, R.string.repeat_is_off);
				break;
			}
		}
	}

	/**************************** TRACK INFO ****************************/

	/**
	 * Starts the lookup for trackInfoItem: server stats for a live stream, tags otherwise. The
	 * result arrives on the main thread through Podcast26629_StatsPageListener or
	 * Podcast26629_TrackInfoCallback; Podcast26629_TrackInfoWithoutStats is posted for a stream
	 * whose stats failed before, Podcast26629_TrackInfoError when the file cannot be read.
	 */
	private void startTrackInfoLookup()
	{
		// A final copy for the listener, since resetTrackInfo can clear trackInfoItem while the
		// task runs.
		final AudioItem item = trackInfoItem;
		if (item.source.isLiveStream())
		{
			// A URL equal to lastBadHtml skips the stats download and shows the dialog without
			// stats.
			if (item.url.equals(lastBadHtml))
			{
				// Posted rather than run, so it runs on the main thread after the current callback
				// has returned.
				handler.post(new Podcast26629_TrackInfoWithoutStats(this, item));
			}
			else
			{
				Downloader task = new Downloader(new Podcast26629_StatsPageListener(this, item));
				// Kept in infoTask so the progress dialog's cancel or onDestroy can stop it.
				infoTask = task;
				task.execute(item.url);
			}
			return;
		}

		// Tag lookups for assets and other files both report through this callback; live streams
		// took the path above.
		final ResultCallback callback = new Podcast26629_TrackInfoCallback(this, item);
		InfoTask.ResultListener listener = new InfoTask.ResultListener()
		{
			@Override
			public void onResult(Object result)
			{
				// The tag readers give an AudioItem; anything else means the file could not be read.
				if (result instanceof AudioItem)
				{
					// The AudioItem read from the file is wrapped in a TrackInfo for the callback.
					callback.onResult(new TrackInfo((AudioItem) result));
				}
				else
				{
					// The lookup state is cleared before the error is posted, so nothing is saved
					// for a restart.
					resetTrackInfo();
					handler.post(new Podcast26629_TrackInfoError(Podcast26629.this));
				}
			}
		};
		if (item.isAsset())
		{
			// Assets lie under the playlist folder when it has one.
			String path = (playlist != null && playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url);
			try
			{
				// openFd can throw before any task exists, so the catch only clears the state and
				// posts the error.
				AssetInfoTask task = new AssetInfoTask(listener);
				task.execute(getAssets().openFd(path));
				infoTask = task;
			}
			catch (IOException e)
			{
				resetTrackInfo();
				handler.post(new Podcast26629_TrackInfoError(this));
			}
		}
		else
		{
			// Any other item is read from its URL.
			StreamInfoTask task = new StreamInfoTask(listener);
			infoTask = task;
			task.execute(item.url);
		}
	}

	/**
	 * Shows the stats of a live stream (Download.empty() when there are none) with its title and
	 * description.
	 */
	void showTrackInfoDialog(AudioItem item, Download download)
	{
		// Removed rather than dismissed, so the next lookup builds a fresh progress dialog.
		removeDialog(DIALOG_GETTING_TRACK_INFO);
		// Clears the earlier lookup and scroll position before the new values are set.
		resetTrackInfo();
		trackInfoTitle = item.title;
		// Compared by identity with Download.empty(); that object means there are no stats to
		// show.
		if (download != Download.empty())
		{
			String newLine = System.getProperty("line.separator");
			// The song title follows the item's title after two line breaks: "Live" and "X" give
			// "Live", an empty line, then "X".
			if (download.getSongTitle().length() > 0) trackInfoTitle += newLine + newLine + download.getSongTitle();
			// A non-zero serverStatus reads as online.
			trackInfoShoutcast = getString(download.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newLine + getString(R.string.metadata_current_listeners, download.currentListeners, download.uniqueListeners)
					+ newLine + getString(R.string.metadata_peak_listeners, download.peakListeners)
					+ newLine + getString(R.string.metadata_max_listeners, download.maxListeners)
					+ newLine + getString(R.string.metadata_bitrate, download.bitrate);
		}
		trackInfoDescription = item.description;
		// The view is filled before showDialog because onCreateDialog runs only the first time for
		// an id; after that the cached dialog reuses this same view.
		prepareTrackInfoDialog();
		refreshTrackInfoDisplay();
		showingTrackInfo = true;
		showDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Ends the lookup and empties the fields for the next dialog.
	 */
	void resetTrackInfo()
	{
		infoTask = null;
		trackInfoItem = null;
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	/**
	 * Creates the view of the track-info dialog, so it can be filled before the dialog is shown.
	 */
	void prepareTrackInfoDialog()
	{
		// Inflated without a parent, since the AlertDialog becomes its container.
		if (trackInfoView == null) trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	}

	/**
	 * Puts the trackInfo* fields into the dialog's view; parts without a value are hidden.
	 */
	void refreshTrackInfoDisplay()
	{
		if (trackInfoView == null) return;
		TextView title = trackInfoView.findViewById(R.id.title_text);
		// A null or empty title shows the no-title string instead.
		title.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
		showTrackInfoPart(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showTrackInfoPart(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showTrackInfoPart(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showTrackInfoPart(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		showTrackInfoPart(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);

		// Posted, so the scroll comes after the text is laid out.
		final View scrollView = trackInfoView.findViewById(R.id.scrollview);
		// Copied now, so a later resetTrackInfo does not change the posted scroll.
		final int scrollY = trackInfoScrollY;
		scrollView.post(new Runnable()
		{
			@Override
			public void run()
			{
				scrollView.scrollTo(0, scrollY);
			}
		});
	}

	private void showTrackInfoPart(int headingId, int lineId, int textId, String value)
	{
		// A null or empty value hides its heading, line and text together.
		int visibility = (value != null && value.length() > 0 ? View.VISIBLE : View.GONE);
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = trackInfoView.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == DIALOG_TRACK_INFO)
		{
			// This also runs when the dialog is rebuilt after a restart, using the fields that
			// onCreate restored.
			prepareTrackInfoDialog();
			refreshTrackInfoDisplay();
			DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// OK and cancel both clear the flag; the dialog is not removed, so the next
					// showDialog reuses it.
					showingTrackInfo = false;
				}
			};
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, closeListener)
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// The task is cancelled with interruption and the fields cleared; the dialog
					// is removed so a later lookup builds a fresh one.
					if (infoTask != null) infoTask.cancel(true);
					resetTrackInfo();
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**************************** ACTIVITY ****************************/

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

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
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast26629_activity_title);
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
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The receiver is registered with LocalBroadcastManager, so it hears only broadcasts sent
		// within this app's process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast26629_activity_title);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			// The six strings follow the order written by onSaveInstanceState: title, artist,
			// album, year, stats, description.
			String[] trackInfo = savedInstanceState.getStringArray(KEY_TRACK_INFO);
			if (trackInfo != null)
			{
				trackInfoTitle = trackInfo[0];
				trackInfoArtist = trackInfo[1];
				trackInfoAlbum = trackInfo[2];
				trackInfoYear = trackInfo[3];
				trackInfoShoutcast = trackInfo[4];
				trackInfoDescription = trackInfo[5];
			}
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY);
			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
			// A lookup cut short by the restart is started again for the restored progress dialog.
			trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (trackInfoItem != null) startTrackInfoLookup();
		}

		// True when any track of type feed has a non-empty file.
		playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26629_track_types, R.array.Podcast26629_track_files);
		if (Podcast26629_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The running load or expansion will broadcast the playlist.
			if (Podcast26629_PlaylistManager.isExpanding(this)) startRefreshProgress();
		}
		else if (playlistExpandable)
		{
			// The saved playlist is used while younger than a day; a restored dialog takes it at
			// any age.
			loadPlaylist(showingTrackInfo || trackInfoItem != null ? 0L : DateUtils.DAY_IN_MILLIS);
		}
		else
		{
			// Built from the arrays at once, with no manager and no refresh item.
			playlist = buildPlaylist(true);
			refreshList();
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		seekBar = findViewById(R.id.seekbar);
		timeView = findViewById(R.id.time_current);
		trackTitleView = findViewById(R.id.track_title);

		Intent audioIntent = new Intent("cloud.torviria.omarhishamarabi.audio.action.START", null, this, AudioService.class);
		audioIntent.putExtra(EXTRA + "PLAYER_TYPE", PLAYER_TYPE);
		// bindService's result is kept so onStop unbinds only a successful binding.
		audioServiceBound = bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);

		// Started as well as bound, so downloads go on after onStop unbinds it.
		Intent cacheIntent = new Intent(CACHE_ACTION + "START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		// BIND_IMPORTANT asks the system to treat the cache service as important while this screen
		// is bound to it.
		audioCacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

		IntentFilter filter = new IntentFilter();
		// ERROR is registered under all three prefixes; Receiver tells them apart by testing the
		// manager action first, then the cache prefix, then the audio actions.
		for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"})
		{
			filter.addAction(MANAGER_BROADCAST + action);
		}
		for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
		{
			filter.addAction(AUDIO_BROADCAST + action);
		}
		for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "CANCELLED", "ERROR"})
		{
			filter.addAction(CACHE_BROADCAST + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.registerReceiver(receiver, filter);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Unregistered first, so no broadcast arrives while the services are being released.
		localBroadcastManager.unregisterReceiver(receiver);
		// Ends the one-second update loop.
		if (seekBar != null) seekBar.removeCallbacks(progressUpdater);

		if (audioServiceBound)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			// Set to null so isPlayingThisPlaylist is false until the service connects again.
			audioService = null;
		}

		EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
		if (adapter != null) adapter.setCacheStore(null);
		// The cache is saved while audioCacheService is still set, since it is cleared when
		// unbound below.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);
		if (audioCacheBound)
		{
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheService = null;
		}

		// The receiver no longer gets PLAYLIST_EXPANDED or ERROR, so the spinner is collapsed
		// here.
		stopRefreshProgress();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stores the top fully visible row for the next refreshList that creates an adapter.
		saveListPosition();
	}

	@Override
	public void onDestroy()
	{
		// A lookup still running must not show a dialog after the activity is gone.
		if (infoTask != null) infoTask.cancel(true);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved only while a lookup runs, so onCreate restarts it.
		if (trackInfoItem != null) outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		outState.putStringArray(KEY_TRACK_INFO, new String[]{trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription});
		if (showingTrackInfo && trackInfoView != null)
		{
			// Saved only while the result dialog shows; otherwise the key is absent and onCreate
			// reads 0.
			outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoView.findViewById(R.id.scrollview).getScrollY());
		}
		// Saved so a spinner request still waiting for the options menu survives the restart.
		outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
	}
}
