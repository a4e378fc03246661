package cloud.torviria.omarhishamarabi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves Playlists one Intent at a time on a worker thread,
 * reporting each outcome through local broadcasts and a status persisted in SharedPreferences.
 */
public class Podcast26628_PlaylistManager extends IntentService {
    /**
     * Static so the Playlist outlives this Service instance; expand and save both work on whatever
     * this holds, so a load or expand must run first.
     */
    private static Playlist loadedPlaylist;

    private static final String SHARED_PREFERENCES_FILENAME = "cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Podcast26628_PlaylistManager() {
        super(Podcast26628_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }

    /** Prefix of all <code>Intent</code>s sent by this class. */
    public static String getPrefix() {
        return "cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager.";
    }

    /** Creates an <code>Intent</code> for loading the given file name. */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Podcast26628_PlaylistManager.ACTION_LOAD, null, context, Podcast26628_PlaylistManager.class);
        intent.putExtra(Podcast26628_PlaylistManager.EXTRA_FILENAME, fileName);
        // A maximum age of 0 makes loadPlaylist accept a saved Playlist of any age.
        intent.putExtra(Podcast26628_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Sets the most recently loaded or expanded <code>Playlist</code>. */
    static void setPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Gets the most recently loaded or expanded <code>Playlist</code>. */
    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    /** Gets the current status of the Playlist Manager. */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        // Reads the status written by setStatus, so callers outside this Service see the last
        // state even after it stops.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            if(sharedPreferences.contains(STORED_STATUS_KEY)) {
                // Throws IllegalArgumentException if the stored string is not a PlaylistStatus
                // name.
                currentStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STORED_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return currentStatus;
    }

    /** Determines whether the Playlist Manager is currently expanding a Playlist. */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    /** Determines whether the Playlist Manager is currently loading. */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        // EXPANDING counts as loading too, since an expansion may end in a save.
        return (currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    /** Determines whether the Playlist Manager is currently saving. */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        // EXPANDING also counts as saving, because an expansion with EXTRA_SAVE_AFTER_EXPANDING
        // set saves afterwards.
        return (currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so a file is not left half written; only reads and
        // other writes are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if(playlistStore != null &&
                    (playlistStore.isReading() || playlistStore.isWriting())) {
                // Cancel any load or save still in progress
                playlistStore.saveState = Playlist.PlaylistStore.SaveState.CANCELLED;
            }
        }
        if(playlistExpander != null) {
            if(playlistExpander.isStarted() || playlistExpander.isRunning()) {
                // Cancel any expansion still in progress
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(Podcast26628_PlaylistManager.EXTRA_FILENAME);
                // If the extra is absent, the maximum age defaults to one day; createLoadIntent
                // always passes 0.
                final long maxAgeMillisec = intent.getLongExtra(Podcast26628_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty file name is reported as ERROR_LOADING without touching the
                // store.
                if(fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisec);
                    // Cancel the loading process if any of the following happen:
                    // - The Service received a cancel request
                    // - The PlaylistStore was stopped
                    // - The PlaylistExpander was cancelled
                    if(cancelled ||
                            playlistStore != null && playlistStore.isStopped() ||
                            playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Send an intent indicating that the Playlist was successfully loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Podcast26628_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Cache the loaded Playlist locally until a new one is loaded
                            Podcast26628_PlaylistManager.setPlaylist(playlist);
                            // Send only the name of the file to load, and the identifier of
                            // the playlist, not the entire Playlist object
                            broadcastIntent.putExtra(Podcast26628_PlaylistManager.EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(Podcast26628_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Send an intent indicating that the Playlist was not loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Podcast26628_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, as set by loadPlaylist.
                        broadcastIntent.putExtra(Podcast26628_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Podcast26628_PlaylistManager.EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the Playlist cached by the last load or expand; with none
                // cached it fails with ERROR_EXPANDING.
                Playlist oldPlaylist = loadedPlaylist;
                Playlist newPlaylist = null;
                if(oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    // Extract the resource identifiers that reference the file names, titles,
                    // descriptions and track types of the expanded Playlist
                    final int filesResourceId = intent.getIntExtra(Podcast26628_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(Podcast26628_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(Podcast26628_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(Podcast26628_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(Podcast26628_PlaylistManager.EXTRA_FILENAME);
                    // A null file name passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(fileName)) &&
                            intent.getBooleanExtra(Podcast26628_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Expand unless the Service received a cancel request
                    if(!cancelled) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist);
                            if(playlistExpander != null) {
                                // Retrieve the string arrays of resources
                                String[] fileNamesArray = res.getStringArray(filesResourceId);
                                String[] titlesArray = res.getStringArray(titlesResourceId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResourceId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResourceId);
                                // Assign to the PlaylistExpander the variables which are needed to create
                                // an appropriate header when saving this Playlist (once expanded)
                                playlistExpander.creator = oldPlaylist.creator;
                                playlistExpander.language = oldPlaylist.language;
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.createdDate = oldPlaylist.createdDate;
                                // Expand the previously-loaded Playlist
                                newPlaylist = playlistExpander.expand(fileNamesArray, titlesArray, descriptionsArray, trackTypesArray).getPlaylist();
                            }
                        }
                    }
                    if (cancelled || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Let the AudioService know about the expanded Playlist
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            // Send an intent indicating that the Playlist was expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Podcast26628_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Update (replace) the loaded Playlist with the newly-expanded one
                            Podcast26628_PlaylistManager.setPlaylist(newPlaylist);
                            // Send only the identifier of the playlist
                            broadcastIntent.putExtra(Podcast26628_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if(saveAfterExpanding) {
                            // Saving runs on the same worker thread, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                final String fileName = intent.getStringExtra(Podcast26628_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand(..)
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if(intent != null &&
                Podcast26628_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            // Handled here rather than in onHandleIntent, because that would wait behind the
            // Intent already running on the worker thread.
            cancelled = true;
            // Signal to the PlaylistStore that it must stop
            if (playlistStore != null) {
                playlistStore.saveState = Playlist.PlaylistStore.SaveState.CANCELLED;
            }
            // Signal to the PlaylistExpander that it must stop
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping triggers onDestroy, which also cancels the store and expander.
            stopSelf();
        }
        return super.onStartCommand (intent, flags, startId);

    }

    /** Loads the Playlist of the given file name. */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisec) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if(playlistStore != null) {
            try {
                // The time is taken before reading, so the age does not include time spent loading
                // the file.
                final long startDateTime = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if(!playlistStore.isStopped() &&                    // Check the stopped flag
                        !playlistStore.isClosed()) {                       // Check the closed flag
                    // A non-positive maximum age accepts a Playlist of any age
                    long ageMillisec = startDateTime - playlistStore.savedTimeMillis;
                    // A negative age, meaning a save time after the start time, counts as stale
                    // unless the maximum age is non-positive.
                    if(maxAgeMillisec <= 0 ||
                            ageMillisec >= 0 &&
                                    ageMillisec <= maxAgeMillisec) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Let the AudioService know about the loaded Playlist
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale Playlist is not returned, so the caller broadcasts
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /** Saves the Playlist to the given file name. */
    private void savePlaylist(final Playlist playlist, String fileName) {
        // A null Playlist or a null or empty file name ends as ERROR_SAVING with no write
        // attempted.
        if (playlist != null &&
                fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the store means a cancel from then on reaches this save instead of any
            // earlier load.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if(playlistStore != null) {
                try {
                    playlistStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    // Returning early skips the error broadcast below, which every failed path
                    // reaches.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /** Updates the current status of the Playlist Manager. */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Every status change is written at once so the static getters reflect it across
        // processes.
        saveStatus(STORED_STATUS_KEY, status);
    }

    /** Sends a notice that a Playlist was saved. */
    private void broadcastPlaylistSaved(String fileName) {
        // Send an intent indicating that the Playlist was successfully saved
        Intent intent = new Intent();
        intent.setAction(Podcast26628_PlaylistManager.ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Podcast26628_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /** Saves the current status of the Playlist Manager. */
    private void saveStatus(String prefKey, PlaylistStatus status) {
        // Persist the status so that other components can read it
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString(prefKey, status.name());
                // commit() writes synchronously, so the stored status is in place before the
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /** Sends an error notice of the Playlist Manager. */
    private void broadcastError(String fileName, String playlistId) {
        // Send an intent indicating that an error occurred
        Intent intent = new Intent();
        intent.setAction(Podcast26628_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers read the cause from the status, which setStatus must set before this is
        // called.
        intent.putExtra(Podcast26628_PlaylistManager.EXTRA_STATUS, status.name());
        if(fileName != null) {
            intent.putExtra(Podcast26628_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
            intent.putExtra(Podcast26628_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /** Sent by this class when it loads a new <code>Playlist</code>. */
    public static final String ACTION_PLAYLIST_LOADED =
            "cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Sent by this class when it saves a <code>Playlist</code>. */
    public static final String ACTION_PLAYLIST_SAVED =
            "cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** Sent by this class when it expands a new <code>Playlist</code>. */
    public static final String ACTION_PLAYLIST_EXPANDED =
            "cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Sent by this class when it is not able to load a <code>Playlist</code>. */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Indicates that a <code>Playlist</code> must be loaded. */
    public static final String ACTION_LOAD =
            "cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager.action.LOAD";
    /** Indicates that a <code>Playlist</code> must be expanded (e.g. after loading). */
    public static final String ACTION_EXPAND =
            "cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager.action.EXPAND";
    /** Indicates that a <code>Playlist</code> must be saved. */
    public static final String ACTION_SAVE =
            "cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager.action.SAVE";
    /** Indicates that this <code>IntentService</code> is being cancelled. */
    public static final String ACTION_CANCEL =
            "cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager.action.CANCEL";

    /** Indicates that an error was encountered during some activity. */
    public static final String ACTION_ERROR =
            "cloud.torviria.omarhishamarabi.Podcast26628.PlaylistManager.broadcast.ERROR";

    /** The file name which is being used to save or load a Playlist. */
    public static final String EXTRA_FILENAME =
            "cloud.torviria.omarhishamarabi.PlaylistManager.extra.FILENAME";
    /** Maximum age in milliseconds of a saved Playlist that may still be loaded. */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "cloud.torviria.omarhishamarabi.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Indicates that an expanded Playlist should be saved back to the file system. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "cloud.torviria.omarhishamarabi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Indicates the resource identifier which references a string array of file names. */
    public static final String EXTRA_FILES_RES_ID =
            "cloud.torviria.omarhishamarabi.PlaylistManager.extra.FILES_RES_ID";
    /** Indicates the resource identifier which references a string array of file titles. */
    public static final String EXTRA_TITLES_RES_ID =
            "cloud.torviria.omarhishamarabi.PlaylistManager.extra.TITLES_RES_ID";
    /** Indicates the resource identifier which references a string array of file descriptions. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "cloud.torviria.omarhishamarabi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Indicates the resource identifier which references a string array of file track types. */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "cloud.torviria.omarhishamarabi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Indicates the <code>PlaylistStatus</code>. */
    public static final String EXTRA_STATUS =
            "cloud.torviria.omarhishamarabi.PlaylistManager.extra.STATUS";

    /** The identifier of the current <code>Playlist</code>. */
    public static final String EXTRA_PLAYLIST_ID =
            "cloud.torviria.omarhishamarabi.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Key under which the status name is stored in the SharedPreferences file.
     */
    public static final String STORED_STATUS_KEY = "STATUS";
}
