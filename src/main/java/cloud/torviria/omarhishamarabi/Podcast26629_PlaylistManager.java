/*
 * Runs playlist work on the IntentService worker thread, where each queued intent is one load,
 * expand or save step, dispatched by onHandleIntent on its action. A load reads a stored playlist
 * through PlaylistStore, checks its age and puts the result in the static currentPlaylist. An
 * expand builds a longer playlist from currentPlaylist plus four string-array resources and can
 * chain into a save to a file. Each step moves a status through setStatus, which also writes it to
 * shared preferences so the static checks can read it from any context, and results go out as
 * local broadcasts carrying a filename, playlist id or status name. A cancel intent is caught in
 * onStartCommand as it arrives and flags the running store or expander.
 */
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
 * Manages loading, expanding and saving of podcast playlists.
 *
 */
public class Podcast26629_PlaylistManager extends IntentService {
    /**
     * Shared-preferences file that holds only the persisted status; setStatus writes it and the
     * static status checks read it, so both sides must use this same name.
     */
    private static final String PREFS_FILE = "cloud.torviria.omarhishamarabi.Podcast26629.PlaylistManager";
    /**
     * Intent actions handled by onHandleIntent; CANCEL is also intercepted in onStartCommand
     * before it is queued.
     */
    private static final String ACTION_PREFIX = "cloud.torviria.omarhishamarabi.Podcast26629.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Local broadcast actions sent through broadcaster; receivers must register for these exact
     * strings with LocalBroadcastManager.
     */
    private static final String BROADCAST_PREFIX = "cloud.torviria.omarhishamarabi.Podcast26629.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "cloud.torviria.omarhishamarabi.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Age limit for a loaded file, in milliseconds. A value of 0 or less turns the staleness check
     * off, and a missing extra falls back to one day in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PERSISTED_STATUS = "STATUS";
    /**
     * Last playlist loaded, expanded or set from outside. It is static, so it outlives a service
     * instance; expand uses it as its base and save writes it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate; every broadcast goes through it, so nothing may broadcast before onCreate
     * has run.
     */
    private LocalBroadcastManager broadcaster;

    public Podcast26629_PlaylistManager() {
        super("Podcast26629_PlaylistManager");
    }

    /**
     * Store of the current load or save, kept in a field so onDestroy and onStartCommand can flag
     * it cancelled. Those run on the main thread while the work runs on the worker thread, hence
     * volatile.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once a cancel sets this, it stays set for this service instance, so later queued loads and
     * expands in the same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Returns the playlist read from filename, or null. A stale, missing or unreadable file sets
     * STALE, NOT_FOUND or ERROR_LOADING. A store that is stopped or closed sets no status here, so
     * it stays LOADING and the caller sorts it out.
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isStopped() && !loader.isClosed()) {
                    // If playlist is too old, set stale status and exit
                    long ageMillisecs = now - loader.savedTimeMillis;
                    // With a limit of 86400000 (one day) and a file saved 90000000 ms ago, the age
                    // exceeds the limit and the load ends as STALE. A negative age, meaning a
                    // saved time later than now, is also stale. A limit of 0 skips both checks.
                    if (maxFileAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxFileAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Else try to load
                    playlist = loader.getPlaylist(this);

                    // FRESH is set before the audio service hears of the playlist, so a status
                    // check made from that callback already sees the load as done.
                    setStatus(PlaylistStatus.FRESH);
                    // Notify the audio service of the loaded playlist
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell
                // it apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds an explicit LOAD intent for this service; passing it to startService queues a load of
     * filename with the age check turned off.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast26629_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max file age of 0 disables the staleness check
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Builds a new playlist from currentPlaylist and four string-array resources, then replaces
     * currentPlaylist, broadcasts and optionally saves. The base must already be loaded or set;
     * otherwise it fails at once with ERROR_EXPANDING and an error broadcast carrying neither
     * filename nor id.
     */
    private void expandPlaylist(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, String filename, boolean saveAfterExpanding) {
        Playlist basePlaylist = currentPlaylist;
        Playlist playlist = null;
        if (basePlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        // The base id is kept so the cancel and failure broadcasts below can name the playlist
        // they concern.
        String basePlaylistId = basePlaylist.id;

        // A cancel that arrives before this step skips building entirely and falls through to the
        // cancel branch below.
        if (!cancelled) {
            Resources resources = getResources();
            if (resources != null) {
                // Stored in the field so a cancel from onStartCommand or onDestroy can reach it
                // while expand runs.
                expander = new Playlist.PlaylistExpander(basePlaylist);
                if (expander != null) {
                    // Retrieve input arrays
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // Build the playlist object
                    expander.creator = basePlaylist.creator;
                    expander.language = basePlaylist.language;
                    expander.description = basePlaylist.description;
                    expander.createdDate = basePlaylist.createdDate;

                    // The four arrays are handed over as they are; any matching of their lengths
                    // is left to expand.
                    playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                }
            }
        }
        // A cancel that arrives during expand wins over any playlist that was built.
        if (cancelled || expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylistId);
        } else {
            // On success the status is set to EXPANDED and the audio service is told first. Then
            // currentPlaylist is replaced and the new id broadcast, and only after that comes the
            // optional save, so a failed save still leaves the expanded playlist current.
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Notify the audio service of the expanded playlist
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    // Broadcast success
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on this path, so a cancelled or failed expand
                    // keeps the old base in place.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // savePlaylist sets its own statuses, so after a chained save the persisted status
                // is SAVED or ERROR_SAVING rather than EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
            }
        }
    }

    /**
     * Writes playlist to filename through a fresh PlaylistStore and reports SAVED or ERROR_SAVING.
     * A null playlist or a null or empty filename fails before any file work.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field so onDestroy sees this save; onDestroy leaves the store alone
        // while the status is SAVING.
        loader = new Playlist.PlaylistStore(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each status change writes through to shared preferences. All callers run on the worker
     * thread, so the blocking write does not hold up the UI.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persist it
        saveStatus(PERSISTED_STATUS, status);
    }

    private void saveStatus(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(prefName, status.name());
                // commit writes synchronously, so the new status is on disk before the following
                // broadcast reaches any receiver that re-reads it.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the persisted status without needing the service and returns UNKNOWN when none has
     * been written. valueOf throws IllegalArgumentException if the stored string is not a constant
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PERSISTED_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PERSISTED_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the base for a later EXPAND or SAVE without running a load.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast26629_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These checks read the persisted value, so the last step's status stays visible after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper localContextWrapper) {
        PlaylistStatus status = getStatus(localContextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper localContextWrapper) {
        PlaylistStatus status = getStatus(localContextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper localContextWrapper) {
        PlaylistStatus status = getStatus(localContextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the name held in the status field, so callers set the status before calling, as each
     * one does here.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return "cloud.torviria.omarhishamarabi.Podcast26629.PlaylistManager.";
    }

    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // On teardown, a read or write still in progress is flagged cancelled unless the status is
        // SAVING, so a save in progress is not marked cancelled. A started or running expander is
        // cancelled as well.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.saveState = Playlist.PlaylistStore.SaveState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService runs this on its worker thread, one intent at a time in arrival order, so
     * load, expand and save never overlap within this service.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent; createLoadIntent always
                // sets 0.
                long maxFileAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxFileAgeMillisecs);
                // A load counts as cancelled if the cancel flag is set, the store was stopped, or
                // an expander left from an earlier expand reports cancelled. This check wins even
                // over a playlist that did load.
                if (cancelled || (loader != null && loader.isStopped()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast success
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set only on a load that succeeded and was not
                            // cancelled.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null result without a cancel carries its status name as the reason:
                        // STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the store was closed.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces saveAfterExpanding off. A null filename does not; if
                // the extra asks to save, the chained savePlaylist then rejects the null with
                // ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                expandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId, filename, saveAfterExpanding);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Before any load, expand or external set, currentPlaylist is null and this ends
                // as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // a step that is still working. The cancel intent is still passed to super and later
        // reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.saveState = Playlist.PlaylistStore.SaveState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
