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

import cloud.torviria.omarhishamarabi.AudioService.PlaybackState;
import cloud.torviria.omarhishamarabi.CacheItem.CacheState;

/**
 * Detail screen for one episode of the Podcast26629 playlist. It binds AudioService and
 * AudioCacheService between onStart and onStop and follows their local broadcasts to keep the
 * controls, status and menus current.
 */
public class Podcast26629_Episode extends AndromoActivity {

    /**
	 * A static instance of a parent activity checker.
	 */
	private static AndromoActivity.ParentLookup parentChecker = new AndromoActivity.ParentLookup();

    // Whether the download options are offered
    private static boolean downloadsEnabled;

    // The id of the podcast category
    int podcastCategoryId = -1;
    
    // ================================================================ //
    //  Layout elements                                                 //
    // ================================================================ //

    // ProgressBar to visualize download progress
    private ProgressBar   downloadProgress;
    // TextView to show the status
    private TextView      statusText;
    private boolean       statusBlinkVisible;
	private boolean serviceBindPending;
    
    // SeekBar to update current progress
    private SeekBar       seekBar;
    // TextView for current position
    private TextView      timeCurrentText;
    // TextView for total time duration
    private TextView      timeTotalText;
    
    // The handler of this activity to use for delayed actions
    private final Handler handler = new Handler();
    
    // ================================================================ //
    //  Options menu items                                              //
    // ================================================================ //

    // Menu items
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /** A handler class for the play events. */
    final class PlayClickListener implements View.OnClickListener {
    	@Override
    	public final void onClick(final View view) {
        	playTrack(playMode);
        	getActivityTitleForAnalytics();
    	}
    }
    
    /** A handler class for the pause events. */
    final class PauseClickListener implements View.OnClickListener {
    	@Override
    	public final void onClick(final View view) {
    		pausePlayback();
    	}
    }
    
    // ================================================================ //
    //  Context menus                                                   //
    // ================================================================ //

    /** The ContextMenu item id to start playing an item. */
    private static final int CONTEXT_MENU_PLAY = 15;
    
    /** The ContextMenu item id to start streaming an item. */
    private static final int CONTEXT_MENU_STREAM = 14;
    
    /** The ContextMenu item id to download and play an item. */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    
    /** The ContextMenu item id to download an item. */
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    
    /** The ContextMenu item id to cancel downloading an item. */
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    
    /** The ContextMenu item id to pause play/streaming. */
    private static final int CONTEXT_MENU_PAUSE = 16;
    
    /** The ContextMenu item id to stop play/streaming. */
    private static final int CONTEXT_MENU_STOP = 17;
    
    /** The ContextMenu item id to delete a downloaded item. */
    private static final int CONTEXT_MENU_DELETE = 19;
    
    /** The ContextMenu item id to rewind. */
    private static final int CONTEXT_MENU_REWIND = 18;
    
    // ================================================================ //
    //  Process state                                                   //
    // ================================================================ //

    // The index of the track to show info of
    private int               trackIndex = -1;
    // Whether share is enabled
    private boolean           shareEnabled = false;
    // The play mode: stream or download
    private StreamMode        playMode = StreamMode.STREAM;
    // The currently active playlist
    private Playlist          playlist;
    
    private LocalBroadcastManager broadcastManager;

    // ================================================================ //
    //  AudioService                                                    //
    // ================================================================ //
    
    /** The service that handles audio playback. */
    private AudioService          audioService;
    
    /** The ServiceConnection for the AudioService. */
    private ServiceConnection     audioConnection = new ServiceConnection() {
    	@Override
    	public final void onServiceConnected(final ComponentName className, final IBinder service) {
    		// The binder holds a reference that may no longer resolve. In that case the connection
    		// is left unmarked as bound.
    		audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
    		if (audioService == null) return;
    		audioServiceBound = true;
    		
    		// As the service is bound now, set the controls properly
    		updateSeekBar();
    		
    		// With a playlist already loaded, decide whether to hand it to the service or adopt
    		// the service's own.
    		if (playlist != null) {
    			// First get the current playlist of audio service to compare it with 
    			final Playlist audioPlaylist = audioService.getPlaylist();
    			
    			if (audioPlaylist == null || audioPlaylist.size() == 0) {
    				// Playlist of audio service is not set, so set it!
    				audioService.setPlaylist(playlist);
    				
    				// Podcast player type
    				audioService.playerType = 2;
    			} else {
    	    		// If the playlists match, the service's own Playlist object is kept from here
    	    		// on. Later checks of getCurrentIndex() then follow what the service is
    	    		// actually playing.
    	    		if (playlist.isSamePlaylist(audioPlaylist)) {
    	    			// This episode's playlist is currently the playlist of audio service,
    	    			// so use that as playlist from now on.
    	    			playlist = audioPlaylist;
    	    		} else {
						// Only take over the service when it is not preparing, playing or paused.
						// This keeps opening an episode from cutting off another playlist that is
						// still active.
						if (audioPlaylist.playbackState != PlaybackState.Preparing &&
							audioPlaylist.playbackState != PlaybackState.Playing &&
							audioPlaylist.playbackState != PlaybackState.Paused) {
							// The audio service is currently not playing anything:
							// set this playlist.
							audioService.setPlaylist(playlist);
							
							// Podcast player type
							audioService.playerType = 2;
						}
    	    		}
    			}
    			
        		supportInvalidateOptionsMenu();
        		
    			if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
    				if (audioService.playbackState == PlaybackState.Paused) {
    					// We are paused on this track of the playlist
        				AudioItem audioItem = playlist.getCurrentItem();
        				if (audioItem != null && audioItem.isSameItem(audioService.getCurrentItem())) {
        					startBlinking();
        				}
    				}
    			}
    		} else {
    			// This episode does not have a playlist yet.
    			// Check if the audio service is playing a playlist
    			// from this podcast, and if so, just set that as
    			// playlist and load the track with the currently
    			// active playlist.
    			final Playlist audioPlaylist = audioService.getPlaylist();
    			if (audioPlaylist != null &&
    	    		audioPlaylist.size() > 0 &&
    	    		audioService.getPlayerType() == 2) {
    				String ownClassName = Podcast26629_Episode.this.getClass().getName();
    	    		// Check if it is a Podcast26629 playlist.
    	    		if (ownClassName.equals(audioPlaylist.activityClassName) ||
    	    			ownClassName.contains(audioPlaylist.activityName)) {
    	    			// It is! Set that as playlist of this activity and
    	    			// load the currently active track.
    	    			playlist = audioPlaylist;
        				loadTrack(playlist.getCurrentIndex());
    	    		}
    			}
    		}
    	}
    	
    	@Override
    	public final void onServiceDisconnected(final ComponentName className) {
    		audioServiceBound = false;
    		audioService = null;
    	}
    };
    
    /** Whether the AudioService is bound to this activity. */
    private boolean               audioServiceBound;

    // ================================================================ //
    //  CacheService                                                    //
    // ================================================================ //
    
    /** The service that handles caching. */
    private AudioCacheService     audioCacheService;
    
    /** The ServiceConnection for the AudioCacheService. */
    private ServiceConnection     cacheConnection = new ServiceConnection() {
    	@Override
    	public final void onServiceConnected(final ComponentName className, final IBinder service) {
    		audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
    		cacheServiceBound = true;
    		if (audioCacheService != null) {
    			// Both calls run in this order, and onStart repeats the same pair when the service
    			// is still bound. Keep the two places in step.
    			audioCacheService.switchTo("audio_cache.dat");
    			audioCacheService.loadCache("Podcast26629_cache.dat");
    			if (playlist != null) {
    				AudioItem audioItem = playlist.getItem(trackIndex);
    				if (audioItem != null) {
        				updateCacheStatus(audioItem.url);
        				// If the service is already on this exact track, updateSeekBar has shown
        				// the live position, and the stored cache progress must not overwrite it.
        				boolean restoreProgress = true;
						if (audioService != null) {
							Playlist servicePlaylist = audioService.getPlaylist();
							if (playlist.isSamePlaylist(servicePlaylist) && audioService.currentTrackIndex == trackIndex) {
								restoreProgress = false;
							}
						}
        				if (restoreProgress) {
        					restoreSeekProgress(audioItem.url);
        				}
    				}
        			// Menu visibility depends on the cache service, which has only just become
        			// available.
        			updateMenuItems();
    			}
    		}
    	}
    	
    	@Override
    	public final void onServiceDisconnected(final ComponentName className) {
    		cacheServiceBound = false;
    		audioCacheService = null;
    	}
    };
    
	private boolean cacheServiceBindPending;

	/** Whether the CacheService is bound to this activity. */
    private boolean               cacheServiceBound;
    
    // ================================================================ //
    //  Broadcasting                                                    //
    // ================================================================ //

    /** Custom broadcastreceiver for local broadcasts from AudioService. */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(final Context context, final Intent intent) {
    		final String action = intent.getAction();
    		
    		if ("cloud.torviria.omarhishamarabi.broadcast.STATE_CHANGED".equals(action)) {
    			final String          stateName = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.STATE");
    			final int             playerType = intent.getIntExtra("cloud.torviria.omarhishamarabi.extra.PLAYER_TYPE", 0);
    			final AudioItem       audioItem = intent.getParcelableExtra("cloud.torviria.omarhishamarabi.extra.CURRENT_ITEM");
    			// A state change counts for this screen only if it comes from the podcast player
    			// type, the playlist is on the shown track, and the broadcast item is that track's
    			// item. Any other change resets the controls to stopped.
    			if (playerType == 2 &&
    					playlist != null &&
    					audioItem != null &&
    					playlist.getCurrentIndex() == trackIndex &&
    					
    					// Set state based on current trackIndex & the audioItem
    					audioItem.isSameItem(playlist.getCurrentItem())) {
    				// stateName must be the name of a PlaybackState constant. A null or unknown
    				// name makes valueOf throw inside onReceive.
    				setStatus(PlaybackState.valueOf(stateName));
    				if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
    					// Update the gotoCurrentTrack menu item
    					updateGotoTrackItem();
    				}
    			} else {
    				// Reset controls
    				resetProgress();
    				setPlayPauseButtonsForState(PlaybackState.Stopped);
    				stopBlinking();
    			}
    		} else if ("cloud.torviria.omarhishamarabi.broadcast.POSITION_CHANGED".equals(action)) {
    			final String file = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FILE");
    			if (isCurrentFile(file)) {
        			final int seekPosition = intent.getIntExtra("cloud.torviria.omarhishamarabi.extra.SEEK_POSITION", 0);
        			if (getSeekBar() != null) {
        				seekBar.setProgress(seekPosition);
        				setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
        			}
    				// Update cache progress
    				if (audioCacheService != null) {
    					// Stored per file, so reopening this episode restores the position.
    					audioCacheService.setProgress(file, seekPosition);
    				}
    			}
    		} else if ("cloud.torviria.omarhishamarabi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			// NOOP
    		} else if ("cloud.torviria.omarhishamarabi.broadcast.TRACK_CHANGED".equals(action)) {
    			final int newTrackIndex = intent.getIntExtra("cloud.torviria.omarhishamarabi.extra.TRACK_INDEX", -1);
    			if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
    				loadTrack(newTrackIndex);
    			}
    		} else if ("cloud.torviria.omarhishamarabi.broadcast.ERROR".equals(action)) {
    			// The error text is shown only while the AudioService is bound.
    			if (audioService != null) {
    				updateStatusText(CacheState.ERROR);
    			}
    		}
    	}
    }

    private AudioServiceReceiver audioReceiver;

    public class FileDownloaderReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(final Context context, final Intent intent) {
    		final String action = intent.getAction();
    		if ("cloud.torviria.omarhishamarabi.FileDownloader.broadcast.PROGRESS".equals(action)) {
    			final String fromUri = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI");
    			// Empty or missing URIs are skipped, because getCurrentFile() yields "" when
    			// nothing is loaded and would otherwise match.
    			if (fromUri != null && fromUri.length() > 0) {
    				if (fromUri.equals(getCurrentFile())) {
    					long bytesDownloaded = intent.getLongExtra("cloud.torviria.omarhishamarabi.extra.PROGRESS_BYTES", 0);
    					long totalDownloadsize = intent.getLongExtra("cloud.torviria.omarhishamarabi.extra.TOTAL_BYTES", 0);
    					// A total of 0 means the size is unknown. In that case only the byte count
    					// is shown and the progress bar is left as it was.
    					if (totalDownloadsize > 0) {
    						showStatusText(TimeFormatter.formatByteProgress(context, bytesDownloaded, totalDownloadsize, context.getString(R.string.downloading_x_of_y_bytesize)));
    						// Both values go through the same scaling so max and progress stay
    						// comparable as ints. The bar hides once scaled progress reaches the
    						// scaled total.
    						int downloadProgressSync = TimeFormatter.scaleBytes(bytesDownloaded);
    						int totalDownloadsizeSync = TimeFormatter.scaleBytes(totalDownloadsize);
    						if (downloadProgress == null) {
    							downloadProgress = findViewById(R.id.download_progress);
    						}
    						if (downloadProgress != null) {
    							downloadProgress.setMax(totalDownloadsizeSync);
    							downloadProgress.setProgress(downloadProgressSync);
    							downloadProgress.setVisibility(downloadProgressSync < totalDownloadsizeSync ? View.VISIBLE : View.GONE);
    						}
    					} else {
    						// Total download size unknown: just display bytes downloaded so far
    						showStatusText(TimeFormatter.formatByteCount(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
    					}
    					updateMenuItems();
    				}
    			}
    		} else if ("cloud.torviria.omarhishamarabi.FileDownloader.broadcast.CANCELLED".equals(action)) {
    			final String fromUri = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0) {
    				if (fromUri.equals(getCurrentFile())) {
    					updateStatusText(CacheState.CANCELLED);
    					hideDownloadProgress();
    					updateMenuItems();
    				}
    			}
    		} else if ("cloud.torviria.omarhishamarabi.FileDownloader.broadcast.ERROR".equals(action)) {
    			final String fromUri = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0) {
    				if (fromUri.equals(getCurrentFile())) {
    					String error = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.ERROR_MESSAGE");
    					if (error != null && error.length() > 0) {
    						showStatusText(context.getString(R.string.error_message, error));
    					} else {
    						updateStatusText(CacheState.ERROR);
    					}
    					hideDownloadProgress();
    					updateMenuItems();
    				}
    			}
    		}
    	}
    }

    private FileDownloaderReceiver downloadReceiver;

    /**
     * Custom BroadcastReceiver for local broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(final Context context, final Intent intent) {
    		final String action = intent.getAction();
    		if ("cloud.torviria.omarhishamarabi.AudioCache.broadcast.LOADED".equals(action)) {
    			String fileName = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FILENAME");
    			if (fileName != null) {
    				if (fileName.equals("audio_cache.dat") ||
    					fileName.equals("Podcast26629_cache.dat")) {
        				updateMenuItems();
    				}
    			}
    		} else if ("cloud.torviria.omarhishamarabi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
    			final String fromUri = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0) {
    				if (fromUri.equals(getCurrentFile())) {
    					updateMenuItems();
    				}
    			}
    		} else if ("cloud.torviria.omarhishamarabi.AudioCache.broadcast.DOWNLOADED".equals(action) ||
    				   "cloud.torviria.omarhishamarabi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
    			final String fromUri = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0) {
    				if (fromUri.equals(getCurrentFile())) {
    					hideDownloadProgress();
    					updateMenuItems();
    					updateStatusText(CacheState.DOWNLOADED);
    					// Also store the playback position and the status
    					// for this file in the cache.
    					if ((audioCacheService != null) && (playlist != null)) {
    						// -1 marks "no position known". Without a bound AudioService only the
    						// DOWNLOADED status is written.
    						int seekPosition = -1;
    						// If the audioService is available, get the
    						// progress from that
        		        	if (audioService != null) {
        		        		seekPosition = audioService.getCurrentPosition();
        		        	}
        		        	if (seekPosition != -1) {
        		        		audioCacheService.setProgressAndStatus(fromUri, seekPosition, CacheState.DOWNLOADED);
        		        	} else {
        		        		audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
        		        	}
    					}
    				}
    			}
    		} else if ("cloud.torviria.omarhishamarabi.AudioCache.broadcast.DELETED".equals(action)) {
    			final String fromUri = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0) {
    				if (fromUri.equals(getCurrentFile())) {
    					showStatusText(context.getString(R.string.status_deleted));
    					// Reset status, using a delay because the user
    					// should first see the 'status message'.
    					if (handler != null) {
    			    		// The status is worked out again when the delay ends. The services may
    			    		// have been unbound or changed state during the 4500 ms, hence the
    			    		// null checks inside.
    			    		handler.postDelayed(new Runnable() {
    					         @Override
    					         public void run() {
    					        	 if (audioService != null) {
    					        		 if (audioService.isPlaying()) {
    					        			 updateStatusText(CacheState.PLAYING);
    					        		 } else if (audioService.isPaused()) {
    					        			 updateStatusText(CacheState.PAUSED);
    					        		 } else if (audioCacheService != null) {
    					        			 updateStatusText(audioCacheService.getStatus(getCurrentFile()));
    					        		 }
    					        	 } else if (audioCacheService != null) {
    					        		 updateStatusText(audioCacheService.getStatus(getCurrentFile()));
    					        	 }
    					        	 updateMenuItems();
    					         }
    					    }, 4500);
    					}
						Toast.makeText(Podcast26629_Episode.this,context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
    				}
    			}
    		} else if ("cloud.torviria.omarhishamarabi.AudioCache.broadcast.CANCELLED".equals(action)) {
    			final String fromUri = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0) {
    				if (fromUri.equals(getCurrentFile())) {
    					updateStatusText(CacheState.CANCELLED);
    					updateMenuItems();
    				}
    			}
    		} else if ("cloud.torviria.omarhishamarabi.AudioCache.broadcast.ERROR".equals(action)) {
    			final String fromUri = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FILE");
    			if (fromUri != null && fromUri.length() > 0) {
    				if (fromUri.equals(getCurrentFile())) {
    					String error = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.ERROR_MESSAGE");
    					if (error != null && error.length() > 0) {
    						showStatusText(context.getString(R.string.error_message, error));
    					} else {
    						updateStatusText(CacheState.ERROR);
    					}
    					updateMenuItems();
    				}
    			}
    		} else if ("cloud.torviria.omarhishamarabi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
    			final String file = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FILE");
    			if (file != null && file.length() > 0) {
    				if (file.equals(getCurrentFile())) {
    					final String stateName = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.STATUS");
    					if (stateName != null) {
							// The STATUS extra must name a CacheState constant; an unknown name
							// makes valueOf throw.
							CacheState playState = CacheState.valueOf(stateName);
							updateStatusText(playState);
							updateMenuItems();
						}
    				}
    			}
    		}
    	}
    }

    private AudioCacheServiceReceiver cacheReceiver;

    // ================================================================ //
    //  Player functions                                                 //
    // ================================================================ //

    private void startAudioService(final Intent intent) {
        // Starting the service before binding keeps it alive after onStop unbinds, so playback
        // continues when this screen is not visible. serviceBindPending stops onStart from binding
        // a second time before the connection callback runs.
        startService(intent);
        if (!audioServiceBound) {
			serviceBindPending = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
			updateSeekBar();
		}
    }

    // ================================================================ //
    //  UI                                                              //
    // ================================================================ //

    // TOOLBAR COLOR
    private int toolbarColor;
    
    // ================================================================ //
    //  Progress controls                                               //
    // ================================================================ //

    /**
     * Updates the SeekBar to current position and starts the
     * progress updater.
     */
    private void updateSeekBar() {
    	// The SeekBar is looked up again each time because onStop clears the reference.
    	seekBar = findViewById(R.id.seekbar);
    	if (seekBar != null && audioService != null) {
			// Set up the UI controls.
	    	boolean isSamePlaylist = (playlist != null &&
				    playlist.isSamePlaylist(audioService.getPlaylist()));
    		boolean isCurrentTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
			
			// Service duration and position are used only when the service is prepared and on this
			// very track. Otherwise the service reports another item, and the stored cache
			// progress is shown instead.
			if (audioService.isPrepared() && isCurrentTrack) {
				// Set the max duration of the seekbar
				seekBar.setMax(audioService.getDuration());
				// Get the current position and set the seekbar to that
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int totalDuration = audioService.getDuration();
				setTotalTimeText(totalDuration > 0 ? TimeFormatter.formatMillis(totalDuration) : "0:00");
				// Start polling the progress and updating the UI
				if (audioService.isPlaying()) {
					// Polling starts only while playing. progressUpdater re-posts itself every
					// 1000 ms and stops on its own once the service is no longer playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				} 
				if (audioCacheService != null && audioItem != null) {
					// The current playlist is probably not loaded,
					// so check the cache for a progress setting.
					int progress = audioCacheService.getProgress(audioItem.url);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					// No progress known
					seekBar.setProgress(0);
				}
			}
			
			// Update seekbar while playback position changes
		   	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		   		@Override
		   		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags are acted on. The progress updater and the position
					// broadcasts also call setProgress, and without this check they would feed
					// back into seekTo and into the cache.
					if (fromUser) {
						if (audioService != null) {
							// The user changed the position: update audioService
							// ... but only if this is the current playlist
				    		boolean isSamePlaylist = (playlist != null &&
												playlist.isSamePlaylist(audioService.getPlaylist()));
				    		boolean isCurrentTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
							if (isCurrentTrack) {
								audioService.seekTo(progress);
							}
							// ... and apply visual changes
							setCurrentTimeText(TimeFormatter.formatMillis(progress));
							// ... and update the cacheService
							if (audioCacheService != null) {
								// The dragged position is stored even when this track is not the
								// one playing. getSeekPosition later reads the SeekBar, so the
								// next play of this track starts where the user left the thumb.
								audioCacheService.setProgress(getCurrentFile(), progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
				}
			});
			
			// Decide what playPause button to show
			setPlayPauseButtonsForState(!audioService.isPlaying() || !isCurrentTrack ? PlaybackState.Paused : PlaybackState.Playing);
    	}
    }

    private SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }

    /**
     * Runs once per second while playing. A paused service gets one last refresh and no re-post.
     * The position is applied only when the service is on this track.
     */
    private Runnable progressUpdater = new Runnable() {
    	@Override
    	public void run() {
    		if (seekBar != null && audioService != null) {
    			if (audioService.isPlaying() || audioService.isPaused()) {
    	    		boolean isSamePlaylist = (playlist != null &&
    						  					playlist.isSamePlaylist(audioService.getPlaylist()));
    	    		boolean isCurrentTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
    				if (isCurrentTrack) {
    					int currentPosition = audioService.getCurrentPosition();
    					if (currentPosition > 0) {
    						seekBar.setProgress(currentPosition);
    						setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
    					} else {
        					seekBar.setProgress(0);
        					setCurrentTimeText("0:00");
    					}
    				}
    				if (audioService.isPlaying()) {
        				// Repeat this runnable
        				seekBar.postDelayed(progressUpdater, 1000);
    				}
    			}
    		}
    	}
    };

    /**
     * Sets text of the currentTimeText TextView.
     * @param label String to use as currentTimeText TextView label.
     */
    private void setCurrentTimeText(final String label) {
    	if (timeCurrentText == null) {
    		timeCurrentText = findViewById(R.id.time_current);
    	}
    	if (timeCurrentText != null) {
    		timeCurrentText.setText(label);
    	}
    }

    /**
     * Sets text of the timeTotalText TextView.
     * @param label String to use as timeTotalText TextView label.
     */
    private void setTotalTimeText(final String label) {
    	if (timeTotalText == null) {
    		timeTotalText = findViewById(R.id.time_total);
    	}
    	if (timeTotalText != null) {
    		timeTotalText.setText(label);
    	}
    }
    
    private void resetProgress() {
    	if (seekBar == null) {
    		seekBar = findViewById(R.id.seekbar);
    	}
    	if (seekBar != null) {
    		seekBar.setProgress(0);
    	}
		setCurrentTimeText("0:00");
    }
    
    /**
     * Cancels the blinker and leaves the current time steady. The visibility is reset only if
     * timeCurrentText has already been looked up; otherwise nothing is cancelled.
     */
    private void stopBlinking() {
		if (statusBlinker != null && timeCurrentText != null) {
    		statusBlinker.stop();
    		timeCurrentText.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Schedules the blinker, whose runnable toggles the current-time view, so the time flashes
     * while paused.
     */
    private void startBlinking() {
		if (statusBlinker != null) {
    		statusBlinker.start();
		}
    }
    
    // ================================================================ //
    //  The display with status information                             //
    // ================================================================ //

    /**
     * A controller class to manage blinking views.
     */
    private BlinkController       statusBlinker = new BlinkController(new Runnable() {
         // Flips the current-time view between visible and invisible on each run. It does nothing
         // until timeCurrentText has been found.
         @Override
         public void run() {
            if (timeCurrentText != null) {
            	timeCurrentText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            	statusBlinkVisible = !statusBlinkVisible;
            }
         }
    });

    /**
     * Shows a status text in the TextView.
     * @param message The message to display on the TextView.
     */
    private void showStatusText(final String message) {
    	if (statusText == null) {
    		statusText = findViewById(R.id.status_text);
    	}
    	if (statusText != null) {
    		statusText.setText(message);
    	}
    }

    /**
     * Update the status TextView based on its cache status.
     * @param status The cache status to show in the TextView.
     */
    private void updateStatusText(final CacheState status) {
    	if (statusText == null) {
    		statusText = findViewById(R.id.status_text);
    	}
    	if (statusText != null) {
    		// STOPPED and READY have no label of their own; the text is cleared so an earlier
    		// status does not linger.
    		if (status == CacheState.STOPPED ||
    			status == CacheState.READY) {
    			// Clear status, otherwise a wrong status text may
    			// remain in the TextView
    			statusText.setText("");
    		} else {
        		statusText.setText(status.getLabel(this));
    		}
    	}
    }

    /**
     * Show a status text in the TextView based on its cache status.
     * @param file The file for which to show the status in the TextView.
     */
    private void updateCacheStatus(final String file) {
    	if (audioCacheService != null) {
        	final CacheState status = audioCacheService.getStatus(file);
        	updateStatusText(status);
    	}
    }
    
    /** Hide the download progress */
    private void hideDownloadProgress() {
    	if (downloadProgress == null) {
    		downloadProgress = findViewById(R.id.download_progress);
    	}
    	if (downloadProgress != null) {
    		downloadProgress.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Restore the progress on the seekbar.
     * @param file The file for which to restore the progress.
     */
    private void restoreSeekProgress(final String file) {
    	if (audioCacheService != null) {
    		// Get the progress stored in the cache
    		int progress = audioCacheService.getProgress(file);
        	if (progress > 0 && getSeekBar() != null) {
	    		seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatMillis(progress));
        	}
    	}
    }

    // ================================================================ //
    //  Context menu functions                                          //
    // ================================================================ //

    /**
     * Returns whether this activity is currently playing it's own playlist.
     * @return Whether this activity is currently playing it's own playlist.
     */
    private boolean isPlaylistPlaying() {
    	return (audioService != null &&
    			playlist != null &&
    			playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    /**
     * Returns whether the current track of the playlist is the track of this activity.
     * @return Whether the current track of the playlist is shown.
     */
    private boolean isCurrentTrack() {
    	return (playlist != null &&
    			playlist.getCurrentIndex() == trackIndex);
    }
    
    /**
     * Returns whether this activity is currently playing current track (ie. from it's own playlist)
     * @return Whether this activity is currently playing the current track.
     */
    private boolean isPlayingCurrentTrack() {
    	return (audioService != null &&
    			playlist != null &&
    			playlist.isSamePlaylist(audioService.getPlaylist()) &&
    			audioService.currentTrackIndex == trackIndex);
    }
    
    /** Returns the current file to play. */
    private String getCurrentFile() {
    	// Returns "" rather than null when no playlist is set or trackIndex has no item. Callers
    	// pass this straight to the cache service and compare it with broadcast URIs.
    	String file = "";
    	if (playlist != null) {
	    	final AudioItem audioItem = playlist.getItem(trackIndex);
	    	if (audioItem != null) {
	    		file = audioItem.url;
	    	}
    	}
    	
    	return file;
    }

    /**
     * Returns whether the given file represents current file for this activity.
     * @param file The file to check if it is the file for this activity.
     * @return All ok: true, or false if not.
     */
    private boolean isCurrentFile(final String file) {
		// getCurrentFile() returns "" when there is no playlist or item. The non-empty check keeps
		// an empty or missing broadcast extra from matching that value.
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }
    
    /**
     * Returns the cache state for the given file.
     * @param file The file to return the CacheState for.
     * @return The cacheState, or CacheState.NONE if not determined yet.
     */
    private CacheState getCacheStatusFor(final String file) {
    	if (audioCacheService != null) {
    		return audioCacheService.getStatus(file);
    	} else {
    		return CacheState.NONE;
    	}
    }
    
    /**
     * Returns whether the given file is currently downloading.
     * @param file The file to check for downloading.
     * @return The file is downloading: true, or false if not downloading.
     */
    private boolean isDownloading(final String file) {
    	if (audioCacheService == null) {
    		return false;
    	} else {
    		return audioCacheService.getStatus(file) == CacheState.DOWNLOADING;
    	}
    }
    
    /**
     * Returns whether the given file is currently queued or downloading.
     * @param file The file to check for queued or downloading.
     * @return The file is queued or downloading: true, or false if not downloading.
     */
    private boolean isQueuedOrDownloading(final String file) {
    	if (audioCacheService == null) {
    		return false;
    	} else {
    		final CacheState cacheState = audioCacheService.getStatus(file);
    		return cacheState == CacheState.QUEUED ||
    			   cacheState == CacheState.DOWNLOADING;
    	}
    }
    
    /**
     * Returns whether it is OK to download the given file.
     * @param file The file to check for starting download.
     * @return The file may start downloading: true, or false if not downloading.
     */
    private boolean canDownload(final String file) {
    	if (audioCacheService == null) {
    		return false;
    	} else {
    		final CacheState cacheState = audioCacheService.getStatus(file);
    		// Refuses a download when the file is queued, downloading, already downloaded or
    		// playing. It returns false while the cache service is not bound.
    		return cacheState != CacheState.QUEUED &&
    			   cacheState != CacheState.DOWNLOADING &&
    			   cacheState != CacheState.DOWNLOADED &&
    			   cacheState != CacheState.PLAYING;
    	}
    }

	@Override
    public void onBackPressed() {
    	this.finish();
    	// Then handle the back button as normal.
    	super.onBackPressed();
    }
    
    /**
     * Adds a item to the contextmenu, if the item is not already in the contextmenu.
     * @param itemId The item to add.
     * @param itemTitle The title for that item.
     */
    private static void addMenuItem(final ContextMenu menu, int itemId, int itemTitle) {
    	// Adds each id only once, so calling this twice with the same id does not duplicate the
    	// entry.
    	if (menu.findItem(itemId) == null) {
    		menu.add(0, itemId, 0, itemTitle);
    	}
    }

    // ================================================================ //
    //  Activity stuff                                                  //
    // ================================================================ //

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
        setToolbarTitle(R.string.Podcast26629_activity_title);

	    // Inflate controls
		ViewStub stub = findViewById(R.id.music_controls);
	 	if (stub != null) {
	 		stub.setLayoutResource(R.layout.episode_controls);
	 		// With NO_ID the inflated root keeps the id set in its own layout instead of taking
	 		// the stub's.
	 		stub.setInflatedId(View.NO_ID);
	 		View inflated = stub.inflate(); // Inflate layout and obtain references
		    if (inflated == null) {
		 		stub.setVisibility(View.GONE);
		    }
	    }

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
		
		// Get the category id of this podcast for later usage.
		if (podcastCategoryId == -1) {
			// Looked up once; the name is used later for the category label.
			podcastCategoryId = AppTitleHelper.getId(this, "cloud.torviria.omarhishamarabi.Podcast26629");
		}
		
		if (savedInstanceState != null) {
			// The saved index is kept here; onStart loads it once the playlist has been fetched
			// from the playlist manager.
			trackIndex = savedInstanceState.getInt("Track");
	        if (playlist != null && trackIndex != -1) {
	        	loadTrack(trackIndex);
	        }
		}
		
		if (playlist != null && trackIndex == -1) {
	    	final Intent intent = getIntent();

	    	if (intent != null) {
	    		final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	    		playlist = Podcast26629_PlaylistManager.getCurrentPlaylist();
	    		loadTrack(trackIndex);
	    	}
		}

		// Init Ads services
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyColorTheme(-1);
	}

	/**
	 * Default tint used until a theme or toolbar color is applied.
	 */
	private int filterColor = -536870913;

	/**
	 * Sets the (dynamic) color theme for this activity
	 */
	private void applyColorTheme(int tintColor) {
        // -1 means "take the text color of the toolbar theme". If that theme attribute is absent,
        // filterColor keeps its earlier value.
        if (tintColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                tintColor = ThemeUtils.getTintColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
                filterColor = tintColor;
            }
        } else {
            filterColor = tintColor;
        }

        // Play/Pause button
        final ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(filterColor);
        }
        final TextView statusTextView = findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(filterColor);
        }
        final TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(filterColor);
        }
        final TextView trackTextView = findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(filterColor);
        }
        final TextView dateTextView = findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(filterColor);
        }
	}
	
	/**
	 * Called when toolbar color swatch is updated.
	 * @param statusbarColor The color for the controls background, or -1.
	 * @param tintColor The color for the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int statusbarColor, int tintColor) {
		// -1 means no swatch color; only the control tint is applied again.
		if (statusbarColor != -1) {
			toolbarColor = statusbarColor;
			
			final LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
			final LinearLayout header = findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}
        
		applyColorTheme(tintColor);
	}

    /**
     * Called when a context menu for the view is about to be shown.
     * 
     * The context menu for view item is created by registerForContextMenu().
     * Without doing that, this callback is not called.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	if (menu == null) {
    		return;
    	}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
            
		// Depending on if and how this item is being played, show the proper
		// menu items
		if (audioCacheService != null && playlist != null) {
			final String file = getCurrentFile();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Remote files not yet in the cache get the download, cancel and stream choices.
			// Local, asset or cached files get the plain play, pause and stop choices below.
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isInCache(file)) {
				// This item is not downloaded yet (in cache)
				if (downloadsEnabled && canDownload(file)) {
    				addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
    				addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(file)) {
					// Offer a 'cancel download' option
					addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
	    		// Only show the stream option if not already streaming, downloading or playing
				boolean showStream = false;
				if (audioCacheService != null) {
					CacheState cacheStatus = audioCacheService.getStatus(file);
					showStream = cacheStatus != CacheState.STREAMING &&
						cacheStatus != CacheState.DOWNLOADING &&
						cacheStatus != CacheState.DOWNLOADED &&
						cacheStatus != CacheState.PLAYING &&
						cacheStatus != CacheState.PAUSED;
				}
				if (showStream) {
					addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
    				addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
    			}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
    				addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
    			}
			} else if (audioService == null) {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
    				addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				}
			} else {
    			// Only show playpause options if currently playing this item
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				}
    			if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
    				addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			// Rewind option if there is a seekbar & it is at a position > 0
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			// Delete option if the file is in the cache
			if (audioCacheService.isInCache(file)) {
   				addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
    }

    /**
     * Called when a context item is selected. A context item is one
     * item of a context menu that is selected. The context menu context items
     * are created by calling registerForContextMenu(), so without this call, this
     * callback is not called.
     */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
	        case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
	        	if (playlist == null) {
	        		return true;
	        	}
	        	
        		final AudioItem audioItem = playlist.getItem(trackIndex);
        		if (audioItem == null) {
        			return true;
        		}
            	// A fresh request code keeps this PendingIntent apart from ones made for other
            	// tracks. Android treats PendingIntents that differ only in their extras as the
            	// same one, so a shared code would let a later track's play intent replace an
            	// earlier one.
            	final int requestCode = RequestCodeGenerator.next();
            		
	    		PendingIntent autoplayIntent = Podcast26629.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

	    		if (audioCacheService != null) {
	    			// The fallback intent below carries the same URI, autoplay flag and play
	    			// intent when the cache service is not bound.
	    			audioCacheService.downloadFile(getCurrentFile(), false, true, autoplayIntent);
	    		} else {
			    	// No cacheService: use intent to execute the download
			    	intent = new Intent("cloud.torviria.omarhishamarabi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    	intent.putExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI", getCurrentFile());
			    	intent.putExtra("cloud.torviria.omarhishamarabi.extra.AUTOPLAY", true);
			    	intent.putExtra("cloud.torviria.omarhishamarabi.extra.AUTOPLAY_INTENT", autoplayIntent);
			    	startService(intent);
				}
	        	getActivityTitleForAnalytics();
	    		break;
	    		
	        case CONTEXT_MENU_DOWNLOAD:
	        	if (audioCacheService != null) {
	        		// Start download on the cacheService
	        		audioCacheService.download(getCurrentFile(), false);
	        	} else {
	        		// cacheService is not accessible: start downloading using the service
	        		intent = new Intent("cloud.torviria.omarhishamarabi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	        		intent.putExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI", getCurrentFile());
	        		intent.putExtra("cloud.torviria.omarhishamarabi.extra.AUTOPLAY", false);
	        		startService(intent);
	        	}
	    		break;
	    		
	        case CONTEXT_MENU_CANCEL_DOWNLOAD:
	        	if (audioCacheService != null) {
	        		audioCacheService.cancelDownload(getCurrentFile());
	        	}
	    		break;
	    		
	        case CONTEXT_MENU_STREAM:
        		playTrack(StreamMode.STREAM);
	        	getActivityTitleForAnalytics();
	    		break;
	    		
	        case CONTEXT_MENU_PLAY:
	        	playTrack(playMode);
	        	getActivityTitleForAnalytics();
    			break;

	        case CONTEXT_MENU_PAUSE:
	        	if (isPlayingCurrentTrack()) {
	        		pausePlayback();
		    	}
	        	break;
	        	
	        case CONTEXT_MENU_STOP:
	        	if (isPlaylistPlaying()) {
		        	// Use the audioService. It is able to use the cacheService to get a seek position
		        	intent = new Intent("cloud.torviria.omarhishamarabi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		        	startService(intent);
		    	}
	        	break;
	        	
	        case CONTEXT_MENU_REWIND:
	        	// Rewind needs this screen's playlist to be in the service. The stored progress
	        	// reset is for the playlist's current item, which is the service's item in that
	        	// case.
	        	if (!isPlaylistPlaying()) {
	        		break;
	        	}
	        	audioService.seekTo(0);
	        	if (audioCacheService != null) {
	        		if (playlist != null) {
	            		final AudioItem playlistItem = playlist.getCurrentItem();
	            		if (playlistItem != null) {
		        			audioCacheService.setProgress(playlistItem.url, 0);
	            		}
	        		}
	        	}
	        	// The on-screen bar is reset only when the shown track is the one that was
	        	// rewound.
	        	if (getSeekBar() != null && isPlayingCurrentTrack()) {
	        		seekBar.setProgress(0);
					setCurrentTimeText("0:00");
	        	}
		        break;

	        case CONTEXT_MENU_DELETE:
	        	if (audioCacheService != null) {
	        		audioCacheService.deleteCache(getCurrentFile());
	        	} else {
	        		intent = new Intent("cloud.torviria.omarhishamarabi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	        		intent.putExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI", getCurrentFile());
	        		startService(intent);
	        	}
	        	break;

	        default:
	            return super.onContextItemSelected(item);
        }

		return true;
    }

    @Override
    public void onDestroy() {
    	// Call the superclass:
    	super.onDestroy();
    }
    
    /** Called when a new intent is delivered to load a different track */
    @Override
    public void onNewIntent(final Intent intent) {
    	if (intent != null) {
    		setIntent(intent);
    		// A null from the playlist manager keeps the current playlist. A missing TRACK_INDEX
    		// (-1) leaves the shown track unchanged.
    		final Playlist intentPlaylist = Podcast26629_PlaylistManager.getCurrentPlaylist();
    		if (intentPlaylist != null) {
    			playlist = intentPlaylist;
    		}
    		final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    		if (trackIndex != -1) {
    			loadTrack(trackIndex);
    		}
    	}
    }
    
    /** Called when buttons at the top are clicked */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.goto_current_track:
	        	if (playlist != null) {
        			int currentTrack = playlist.getCurrentIndex();
        			// -1 means the playlist has no current track, so there is nothing to jump to.
        			if (currentTrack != -1) {
	    	            loadTrack(currentTrack);
	    	            return true;
        			} else {
        				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        			}
	        	} else {
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	        	return true;

	        case R.id.download:
	        	if (audioCacheService != null) {
	        		audioCacheService.download(getCurrentFile(), false);
	        	} else {
		        	Intent downloadIntent = new Intent("cloud.torviria.omarhishamarabi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        	downloadIntent.putExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI", getCurrentFile());
		        	downloadIntent.putExtra("cloud.torviria.omarhishamarabi.extra.AUTOPLAY", false);
		        	startService(downloadIntent);
	        	}
	            return true;

	        case R.id.cancel_download:
	        	if (audioCacheService != null) {
	        		audioCacheService.cancelDownload(getCurrentFile());
	        	}
	            return true;

	        case R.id.delete:
	        	if (audioCacheService != null) {
	        		audioCacheService.deleteCache(getCurrentFile());
	        	} else {
		        	Intent deleteIntent = new Intent("cloud.torviria.omarhishamarabi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		        	deleteIntent.putExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI", getCurrentFile());
		        	startService(deleteIntent);
	        	}
	        	return true;
	        	
	        case R.id.stop:
	        	if (isPlaylistPlaying()) {
		        	// Use the audioService. It is able to use the cacheService to get a seek position
		        	Intent intent = new Intent("cloud.torviria.omarhishamarabi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		        	startService(intent);
		    	}
            	return true;
            	
            case R.id.rewind:
            	if (!isPlaylistPlaying()) {
            		return true;
            	}
	        	audioService.seekTo(0);
	        	if (audioCacheService != null) {
	        		if (playlist != null) {
	            		final AudioItem playlistItem = playlist.getCurrentItem();
	            		if (playlistItem != null) {
		        			audioCacheService.setProgress(playlistItem.url, 0);
	            		}
	        		}
	        	}
	        	// Also reset the SeekBar if it is visible AND the correct track
	        	if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
		            setCurrentTimeText("0:00");
	        	}
            	return true;

        	case R.id.share:
            	String whatIsPlaying = ""; 
            	String shareText = getTitle().toString();
            	if (playlist != null) {
            		// Get title, artist, album and date
            		AudioItem audioItem = playlist.getItem(trackIndex);
            		if (audioItem != null) {
	            		String title = audioItem.title;
	            		final String author = audioItem.artist;
	            		final String authorNote = audioItem.album;
	            		final String date = audioItem.date;
	            		boolean hasAuthor = author != null && author.length() > 0;
	            		boolean hasAuthorNote = authorNote != null && authorNote.length() > 0;
	            		boolean hasDate = date != null && date.length() > 0;
	            		// The share text has the shape Title (artist, album, date) followed by the
	            		// URI. For example, artist "Ann" and album "Talks" give "Title (Ann,
	            		// Talks, " plus the formatted date and ")". An unparsable date adds
	            		// nothing, so a date alone gives "Title ()".
	            		if (hasAuthor || hasAuthorNote || hasDate) {
		            		// Add the extra info in parentheses after the title
		            		String details = title + " (";
		            		if (hasAuthor) {
			            		details += author;
		            			if (hasAuthorNote) {
			            			details += ", " + authorNote;
		            			}
			            		if (hasDate) {
			            			Date aDate = DateParser.parse(date);
			            			if (aDate != null) {
			            				details += ", " + DateUtils.formatDateTime(this, aDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			            			}
			            		}
		            		} else if (hasAuthorNote) {
		            			details += authorNote;
			            		if (hasDate) {
			            			Date aDate = DateParser.parse(date);
			            			if (aDate != null) {
			            				details += ", " + DateUtils.formatDateTime(this, aDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			            			}
			            		}
		            		} else if (hasDate) {
		            			Date aDate = DateParser.parse(date);
		            			if (aDate != null) {
		            				details += DateUtils.formatDateTime(this, aDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		            			}
		            		}
		            		title = details + ")";
	            		}
	            		whatIsPlaying = title + " " + audioItem.url;
	            	}
            		// When a playlist is set but trackIndex has no item, whatIsPlaying is still
            		// "", and that empty text is shared instead of the window title.
            		shareText = whatIsPlaying;
            	}
            	
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(sendIntent);
                return true;

            case R.id.preferences:
				Intent prefsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(prefsIntent);
				return true;

	        default:
	            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Starts playing the track at the current trackIndex.
     * Calling playTrack can also download the track, all determined by the
     * given stream mode.
     *
     * @param streamMode The mode to play the track with.
     */
    private void playTrack(final StreamMode streamMode) {
    	if (playlist == null) {
    		return;
    	}
    	
    	// An index outside the playlist makes the whole call a no-op: no service change and no
    	// intent.
    	if (!playlist.isValidIndex(trackIndex)) {
    		return;
    	}
    	
    	// The playlist is handed to the service first because TRACK_INDEX in the intent is an
    	// index into that playlist.
    	if (audioService != null) {
    		audioService.setPlaylist(playlist);
    		// Podcast player type
    		audioService.playerType = 2;
    		audioService.setPlayerActive(true);
    	}
    	
    	final Intent intent;
    	final AudioItem audioItem = playlist.getItem(trackIndex);
    	if (audioItem == null) {
    		return;
    	}
    	
    	// Local and asset items are played directly, with no cache check and no download path.
    	if (audioItem.isLocal() || audioItem.isAsset()) {
    		intent = new Intent("cloud.torviria.omarhishamarabi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        	intent.putExtra("cloud.torviria.omarhishamarabi.extra.TRACK_INDEX", trackIndex);
        	intent.putExtra("cloud.torviria.omarhishamarabi.extra.PLAYER_TYPE", 2);
        	// The start position is the SeekBar's, which holds either the restored cache progress
        	// or the user's drag.
        	int seekTo = getSeekPosition();
        	intent.putExtra("cloud.torviria.omarhishamarabi.extra.SEEK_TO", seekTo);
       		// Update the cacheService: this will be reflected in all UI as the broadcast follows
       		if (audioCacheService != null) {
       			audioCacheService.setProgress(audioItem.url, seekTo);
       		}
       		updateStatusText(CacheState.PLAYING);
        	// Start the play service
        	startAudioService(intent);
        	return;
    	}
    	
    	// Only remote, non-live items reach the cache logic. A live stream that is neither local
    	// nor an asset falls through, and the call does nothing.
    	if (!audioItem.source.isLiveStream() && audioItem.isRemote()) {
        	if (audioCacheService != null) {
        		if (audioCacheService.isInCache(audioItem.url)) {
        			// Play from cache
	        		intent = new Intent("cloud.torviria.omarhishamarabi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	        		intent.putExtra("cloud.torviria.omarhishamarabi.extra.TRACK_INDEX", trackIndex);
	            	intent.putExtra("cloud.torviria.omarhishamarabi.extra.PLAYER_TYPE", 2);
	            	int seekTo = getSeekPosition();
	            	intent.putExtra("cloud.torviria.omarhishamarabi.extra.SEEK_TO", seekTo);
               		// Update the cacheService: this will be reflected in all UI as the broadcast follows
               		audioCacheService.setProgress(audioItem.url, seekTo);
               		updateStatusText(audioService != null &&
               						 isCurrentFile(audioService.getCurrentItem().url) &&
               						 audioService.isStreaming() ? 
    							CacheState.STREAMING :
   								CacheState.PLAYING);
	            	// Start the play service
	            	startAudioService(intent);
        			
	            	return;
        		} else {
    				// STREAM plays right away. Any other mode downloads the file with the play
    				// PendingIntent, which plays it once the download completes.
    				if (streamMode == StreamMode.STREAM) {
			        	// Start playing the stream right away.
	            		intent = new Intent("cloud.torviria.omarhishamarabi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	            		intent.putExtra("cloud.torviria.omarhishamarabi.extra.TRACK_INDEX", trackIndex);
	                	intent.putExtra("cloud.torviria.omarhishamarabi.extra.PLAYER_TYPE", 2);
	                	// Check if the seekbar has a seek position.
	                	int seekTo = getSeekPosition();
	                	intent.putExtra("cloud.torviria.omarhishamarabi.extra.SEEK_TO", seekTo);
	               		// Update the cacheService: this will be reflected in all UI as the broadcast follows
	               		audioCacheService.setProgress(audioItem.url, seekTo);
	               		updateStatusText(audioService != null &&
	               						 isCurrentFile(audioService.getCurrentItem().url) &&
	               						 audioService.isPlayingLocalFile() ? 
	               				CacheState.PLAYING :
	       						CacheState.STREAMING);
	                	// Start the play service
	                	startAudioService(intent);
	                	
	                	return;
    				} else {
	    				// Explicitly download this track.
	    				final String fromUri = audioItem.url;
		        		// The progress is stored before the download starts, so playback after
		        		// download resumes from the current SeekBar position.
		        		if (canDownload(fromUri)) {
		        			if (fromUri != null && fromUri.length() > 0) {
		    	        		if (NetworkChecker.isExternalStorageAvailable()) {
		    	           			// Store the playback position in the audioCache for this file
		    		        		int seekTo = getSeekPosition();
		        		    		audioCacheService.setProgress(audioItem.url, seekTo);
		    	        			boolean started = audioCacheService.downloadFile(fromUri, false, true, Podcast26629.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodeGenerator.next()));
		    	        			if (!started) {
		    	        				Toast.makeText(Podcast26629_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
		    	        			}
		    	        		} else {
		    	        			Toast.makeText(Podcast26629_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
		    	        		}
		        			}
		        		}
	    			}
        		}
        	} else {
        		// cacheService is null, so there is no notion of existing cacheFiles
    			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        	}
    	}
    }

    /**
     * Returns the current position of the SeekBar.
     *
     * @return The seek to position, or 0 if there is no SeekBar.
     */
    private int getSeekPosition() {
    	// Returns 0 when there is no SeekBar, so playback starts from the beginning.
    	int seekPosition = 0;
	   	if (getSeekBar() != null) {
	   		seekPosition = seekBar.getProgress();
	   	}
	   	return seekPosition;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    /** Called when the activity has become visible. */
    @Override
    public void onStart() {
    	super.onStart();
    	// The playlist comes from the playlist manager only if none is held. A kept trackIndex
    	// wins over the intent's TRACK_INDEX.
    	if (playlist == null) {
			playlist = Podcast26629_PlaylistManager.getCurrentPlaylist();
    	}
    	if (playlist != null) {
    		if (this.trackIndex != -1) {
    			loadTrack(this.trackIndex);
    		} else {
    			final Intent intent = getIntent();
    			if (intent != null) {
    				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    				if (trackIndex != -1) {
    					loadTrack(trackIndex);
    				}
    			}
    		}
    	}
    	// Read on every start, so a change made in PodcastPreferences applies when returning to
    	// this screen.
    	playMode = PodcastPreferences.getDefaultPlayMode(this);
    	
        // serviceBindPending covers the gap between bindService and onServiceConnected. Without it
        // a quick stop and start could issue a second bind with the same connection.
        if (!audioServiceBound && !serviceBindPending) {
        	serviceBindPending = true;
        	Intent intent = new Intent("cloud.torviria.omarhishamarabi.audio.action.START", null, getApplicationContext(), AudioService.class);
        	intent.putExtra("cloud.torviria.omarhishamarabi.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBindPending) {
        	cacheServiceBindPending = true;
	    	// The service is started as well as bound so it outlives the unbind in onStop.
	    	// BIND_ADJUST_WITH_ACTIVITY ties the bound service's priority to this activity's
	    	// visibility.
	    	Intent intent = new Intent("cloud.torviria.omarhishamarabi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	    	startService(intent);
	    	bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_ADJUST_WITH_ACTIVITY);
        } else if (audioCacheService != null) {
        	if (cacheServiceBound) {
        		audioCacheService.switchTo("audio_cache.dat");
        		audioCacheService.loadCache("Podcast26629_cache.dat");
    		}
        }
		// Each receiver is registered once per start. onStop unregisters it and clears the field,
		// so start and stop pairs stay balanced.
		if (audioReceiver == null) {
			IntentFilter statusFilter = new IntentFilter("cloud.torviria.omarhishamarabi.broadcast.STATE_CHANGED");
			statusFilter.addAction("cloud.torviria.omarhishamarabi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusFilter.addAction("cloud.torviria.omarhishamarabi.broadcast.POSITION_CHANGED");
			statusFilter.addAction("cloud.torviria.omarhishamarabi.broadcast.TRACK_CHANGED");
			statusFilter.addAction("cloud.torviria.omarhishamarabi.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioReceiver = new AudioServiceReceiver();
		    if (audioReceiver != null) {
			    broadcastManager.registerReceiver(audioReceiver, statusFilter);
		    }
		}
		if (downloadReceiver == null) {
			IntentFilter progressFilter = new IntentFilter("cloud.torviria.omarhishamarabi.FileDownloader.broadcast.DOWNLOADED");
			progressFilter.addAction("cloud.torviria.omarhishamarabi.FileDownloader.broadcast.PROGRESS");
			progressFilter.addAction("cloud.torviria.omarhishamarabi.FileDownloader.broadcast.CANCELLED");
			progressFilter.addAction("cloud.torviria.omarhishamarabi.FileDownloader.broadcast.ERROR");
			progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    downloadReceiver = new FileDownloaderReceiver();
		    if (downloadReceiver != null) {
			    broadcastManager.registerReceiver(downloadReceiver, progressFilter);
		    }
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("cloud.torviria.omarhishamarabi.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    cacheReceiver = new AudioCacheServiceReceiver();
		    if (cacheReceiver != null) {
			    broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		    }
		}

		// Update the SeekBar
		updateSeekBar();
   }

    /** Save the track index. */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
     	super.onSaveInstanceState(savedInstanceState);
      	savedInstanceState.putInt("Track", trackIndex);
    }

	/** Called before the menu is shown. */
	@Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Options menu 'goto current track'
		if (gotoTrackItem != null) {
			// "Go to current track" shows only when the service plays this playlist, the playlist
			// has a current track, and that track is not the one shown.
			if (playlist != null && audioService != null) {
	        	final Playlist audioPlaylist = audioService.getPlaylist();
	        	final boolean currentPlaylist = playlist.isSamePlaylist(audioPlaylist);
	        	final int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(
					currentPlaylist &&
					currentTrack != -1 &&
					currentTrack != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		
 	   	// Download entries need downloads enabled, a bound cache service and a playlist; otherwise
 	   	// all three are hidden.
 	   	if (downloadsEnabled && audioCacheService != null && playlist != null) {
 			final String file = getCurrentFile();
			final AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isRemoteNotCached = (audioItem != null && audioItem.isRemote() && !audioCacheService.isInCache(file));
			if (downloadItem != null) {
	        	downloadItem.setVisible(isRemoteNotCached && canDownload(file));
			}
			if (cancelDownloadItem != null) {
	        	cancelDownloadItem.setVisible(isRemoteNotCached && isQueuedOrDownloading(file));
			}
			if (deleteItem != null) {
	        	deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isInCache(getCurrentFile()));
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

    @Override
    public void onPause() {
        super.onPause();
    }

    /** Called when the activity is no longer visible. */
    @Override
    public void onStop() {
    	super.onStop();
		// The cache is saved before unbinding, while audioCacheService still refers to the bound
		// service.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);
    	if (audioServiceBound) {
    		unbindService(audioConnection);
    		audioServiceBound = false;
			serviceBindPending = false;
    		audioService = null;
    	}
    	if (cacheServiceBound) {
    		unbindService(cacheConnection);
    		cacheServiceBound = false;
			cacheServiceBindPending = false;
    		audioCacheService = null;
    	}
    	if (audioReceiver != null) {
    		broadcastManager.unregisterReceiver(audioReceiver);
    		audioReceiver = null;
    	}
    	if (downloadReceiver != null) {
    		broadcastManager.unregisterReceiver(downloadReceiver);
    		downloadReceiver = null;
    	}
    	if (cacheReceiver != null) {
    		broadcastManager.unregisterReceiver(cacheReceiver);
    		cacheReceiver = null;
    	}
    	// Make sure references to views are freed as early as possible:
    	statusText = null;
    	seekBar = null;
    }

	// ================================================================ //
	//  Options menu items                                              //
	// ================================================================ //

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// Check if share is to be enabled
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Parent handles theme
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast26629_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
    /**
     * Updates the state of the playPause button based on value of onIsPlaying
     * @param onIsPlaying Whether the track is playing.
     */
    private void updatePlayPauseButtons(boolean onIsPlaying) {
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
			// The whole button area follows the visible button, so tapping it pauses while playing
			// and plays otherwise.
			buttonsView.setOnClickListener((onIsPlaying ? pauseClickListener : playClickListener));
    	}
    	if (playButton != null) {
    		playButton.setVisibility((onIsPlaying ? View.GONE : View.VISIBLE));
    	}
    	if (pauseButton != null) {
	    	pauseButton.setVisibility((onIsPlaying ? View.VISIBLE : View.GONE));
    	}
    }
    
    private void pausePlayback() {
    	// Use the audioService. It is able to use the cacheService to get a seek position
       	if (audioService != null && playlist != null) {
	    	boolean isCurrentFile = 
				playlist.isSamePlaylist(audioService.getPlaylist()) && 
				audioService.currentTrackIndex == trackIndex;
	       	// Pause only applies when the service is on this playlist and this track. The cache
	       	// status is set to PAUSED before the pause intent is sent.
	       	if (isCurrentFile) {
	       		// First set the cacheservice status as paused
	       		if (audioCacheService != null) {
	       			audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
	       		}
           		// Then pause the playback
		    	Intent intent = new Intent("cloud.torviria.omarhishamarabi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		    	startService(intent);
	    	}
    	}
    }
    
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // The play/pause button
    private ImageButton playButton; // 'initialized' in method
    private ImageButton pauseButton; // 'initialized' in method
    private View buttonsView; // 'initialized' in method
    
    // The status
    private void setStatus(final PlaybackState state) {
    	// Set play/pause/play
    	updatePlayPauseButtons(state == PlaybackState.Playing);
        // Update the display
       	if (state == PlaybackState.Playing) {
    		// First update the seekbar here
        	updateSeekBar();
        	stopBlinking();
        	// Then show the proper cacheStatus, but use default playing if unknown
       		final String       file = getCurrentFile();
       		CacheState cacheStatus = getCacheStatusOrDefault(file, CacheState.PLAYING);
        	updateStatusText(cacheStatus);
       	} else if (state == PlaybackState.Paused) {
			startBlinking();
       		updateStatusText(CacheState.PAUSED);
		} else if (state == PlaybackState.Stopped) {
       		// First reset the progress
        	resetProgress();
        	stopBlinking();
       		final String       file = getCurrentFile();
       		CacheState cacheStatus = getCacheStatusOrDefault(file, CacheState.STOPPED);
        	updateStatusText(cacheStatus);
        } else if (state == PlaybackState.Preparing) {
        	stopBlinking();
        	if (playlist != null) {
		       	AudioItem audioItem = playlist.getItem(trackIndex);
		       	if (audioItem != null) {
		       		// "Buffering" is shown only for remote items that are not in the cache, or for
		       		// any remote item when the cache service is not bound.
		       		if (audioItem.isRemote() &&
		       			(audioCacheService == null ||
		       			 !audioCacheService.isInCache(audioItem.url))) {
		       			showStatusText(getString(R.string.buffering));
		       		}
		       	}
        	}
        }
    }

    /**
     * Returns the cacheStatus for the given 'currentFile', or a default if this fails.
     *
     * @return The CacheStatus for the currentFile, or the given default.
     */
    private CacheState getCacheStatusOrDefault(final String currentFile, final CacheState defaultCacheStatus) {
   		// NONE means the cache has no entry or the service is not bound. The caller's default is
   		// used instead, for example PLAYING while playing.
   		CacheState cacheStatus = audioCacheService != null ? 
   							audioCacheService.getStatus(currentFile) : 
   							CacheState.NONE;
   		if (cacheStatus == CacheState.NONE) {
			cacheStatus = defaultCacheStatus;
   		}
   		return cacheStatus;
    }
	
	/** Sets the status visibility of the play buttons based on state. */
	private void setPlayPauseButtonsForState(final PlaybackState state) {
    	updatePlayPauseButtons(state == PlaybackState.Playing);
	}
    
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean isBeingShown = gotoTrackItem.isVisible();
			boolean canBeShown = (audioService != null) && 	
	    								(trackIndex != -1) && 
	    								isPlaylistPlaying() &&
	    								!isCurrentTrack();
	        // The menu is invalidated only when visibility actually changes.
	        if (isBeingShown != canBeShown) {
	        	gotoTrackItem.setVisible(canBeShown);
	        	supportInvalidateOptionsMenu();
	        }
		}
	}

	/**
	 * Loads a new podcast episode to 'this' activity.
	 *
	 * @param index The index of the title to load.
	 */
    private void loadTrack(int index) {
    	// If the index has no item, nothing changes, including trackIndex.
    	if (this.playlist != null) {
	    	AudioItem audioItem = this.playlist.getItem(index);
	    	if (audioItem != null) {
		    	trackIndex = index;
		    	String displayTitle = audioItem.title;
		    	String desc = audioItem.description;
		    	String dateDisplay = "";
		    	if (audioItem.date != null && (audioItem.date.length() > 0)) {
		    		Date pubDate = DateParser.parse(audioItem.date);
		    		Date now = new Date();
		    		if (pubDate != null) {
					    // Shown relative to now with minute resolution. If the date cannot be
					    // parsed, the raw date string is shown.
					    dateDisplay = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
		    		} else {
		    			dateDisplay = audioItem.date;
		    		}
		    	}
		    	String authorDisplay = "";

		    	// Display the title
		    	TextView titleText = findViewById(R.id.title_text);
		    	if (titleText != null) {
		    		titleText.setText(displayTitle);
		    	}
		    	
		    	TextView trackText = findViewById(R.id.track_text);
		       	if (trackIndex != -1 && playlist != null) {
					// The index is 0-based and the label 1-based: index 2 in a 10-item playlist
					// shows 3 and 10.
					String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
		       		if (trackText != null) {
				    	trackText.setText(text);
				    	trackText.setVisibility(View.VISIBLE);
		       		}
		       	} else {
		       		if (trackText != null) {
		       			trackText.setVisibility(View.GONE);
		       		}
		       	}

	       		TextView dateText = findViewById(R.id.date_text);
	       		if (dateDisplay != null && dateDisplay.length() > 0) {
			    	if (dateText != null) {
			    		dateText.setText(dateDisplay);
			    		dateText.setVisibility(View.VISIBLE);
			    	}
		       	} else {
		       		if (dateText != null) {
			    		dateText.setVisibility(View.GONE);
		       		}
		       	}

	    		TextView descrText = findViewById(R.id.description_text);
	    		if (descrText != null) {
	    			descrText.setText(desc != null ? desc : getString(R.string.no_description));
	    		}

				TextView artistTitle = findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
	    		TextView artistText = findViewById(R.id.artist_text);
		    	if (authorDisplay.length() > 0) {
					if (artistTitle != null) {
						artistTitle.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
			    	if (artistText != null) {
			    		artistText.setText(authorDisplay);
			    		artistText.setVisibility(View.VISIBLE);
			    	}
				} else {
					if (artistTitle != null) {
						artistTitle.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
			    	if (artistText != null) {
			    		artistText.setVisibility(View.GONE);
			    	}
				}
				
		    	// Display current status (from cache service)
	    		String audioItemUri = audioItem.url;
				updateCacheStatus(audioItemUri);
	    		// Hidden unless this file is downloading; PROGRESS broadcasts show it again.
	    		if (getCacheStatusFor(audioItemUri) != CacheState.DOWNLOADING) {
	    			// Make sure the download progress bar is hidden.
	    			hideDownloadProgress();
	    		}
	    		// Also restore a seek position (if any) from the cache.
	    		restoreSeekProgress(audioItemUri);

	    		int duration = audioItem.duration;
				if (duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(duration));
					if (getSeekBar() != null) {
						// Item duration is in seconds while the SeekBar works in milliseconds,
						// like the service positions: 125 s gives a max of 125000.
						seekBar.setMax(duration * 1000);
					}
				}
		    	
				updateGotoTrackItem();
				updateMenuItems();    		
				
				syncPlaybackState();
				
				getActivityTitleForAnalytics();
				// Category label for tracking
				String action = "Podcast (" + AppTitleHelper.getAppTitle(this, podcastCategoryId) + ")";
	    	}
	    }
    }
    
    /**
     * Each item's visibility is compared first, so the menu is invalidated only when something
     * actually changed.
     */
    private void updateMenuItems() {
		boolean updated = false;
    	if (audioCacheService != null && playlist != null) {
     		final String file = getCurrentFile();
    		final AudioItem audioItem = playlist.getItem(trackIndex);
    		final boolean isRemoteNotCached = (audioItem != null && audioItem.isRemote() && !audioCacheService.isInCache(file));
    		if (downloadItem != null) {
	    		boolean currentVisibility = downloadItem.isVisible();
	        	boolean visibility = (isRemoteNotCached && canDownload(file));
	        	if (currentVisibility != visibility) {
	        		downloadItem.setVisible(visibility);
	        		updated = true;
	        	}
    		}
    		if (cancelDownloadItem != null) {
	        	boolean currentVisibility = cancelDownloadItem.isVisible();
	        	boolean visibility = (isRemoteNotCached && isDownloading(file));
	        	if (currentVisibility != visibility) {
	        		cancelDownloadItem.setVisible(visibility);
	        		updated = true;
	        	}
    		}
    		if (deleteItem != null) {
	        	boolean currentVisibility = deleteItem.isVisible();
	        	boolean visibility = (audioItem != null && audioItem.isRemote() && audioCacheService.isInCache(getCurrentFile()));
	        	if (currentVisibility != visibility) {
	        		deleteItem.setVisible(visibility);
	        		updated = true;
	            }
    		}
   		} else {
    		// Hide all download options
			if (downloadItem != null && downloadItem.isVisible()) {
	    		downloadItem.setVisible(false);
        		updated = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
	        	cancelDownloadItem.setVisible(false);
        		updated = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
	        	deleteItem.setVisible(false);
	    		updated = true;
	    	}
    	}
		if (updated) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Gives the controls and status a state that reflects what
	 * the audioService is doing.
	 */
	private void syncPlaybackState() {
		// Mirrors setStatus, but takes the state from the service directly instead of from a
		// broadcast.
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			final PlaybackState state = audioService.getPlaybackState();
	       	if (state == PlaybackState.Playing) {
	        	updateSeekBar();
	        	stopBlinking();
	       		CacheState cacheStatus = getCacheStatusOrDefault(getCurrentFile(), CacheState.PLAYING);
	        	updateStatusText(cacheStatus);
	       	} else if (state == PlaybackState.Paused) {
				startBlinking();
	       		updateStatusText(CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {
	        	resetProgress();
	        	stopBlinking();
	       		CacheState cacheStatus = getCacheStatusOrDefault(getCurrentFile(), CacheState.STOPPED);
	        	updateStatusText(cacheStatus);
	        } else if (state == PlaybackState.Preparing) {
	        	stopBlinking();
	        	if (playlist != null) {
			       	AudioItem audioItem = playlist.getItem(trackIndex);
			       	if (audioItem != null && audioItem.isRemote() &&
			       			(audioCacheService == null ||
			       			 !audioCacheService.isInCache(audioItem.url))) {
			       		showStatusText(getString(R.string.buffering));
			       	}
	        	}
	        }
		}
	}
}
