/*
 * Keeps one active audio cache map per named cache file, starts the FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services with intents, and turns their
 * local broadcasts back into changes to the map and into its own AudioCache broadcasts. Callers
 * reach it through a binder, through start intents or through the static helpers. The static
 * registry of maps by file name is how the loader, the saver and other code find a map from the
 * name passed in an intent. Status changes stamp a change time that is compared with the last save
 * time to decide when to save. A download counter keeps the foreground notification up until the
 * last tracked download finishes.
 */
package cloud.torviria.omarhishamarabi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheStore query delegates to the active map and falls back to a fixed value (-1,
 * NONE, an empty string or CacheItem.empty()) while cacheMap is null, which is the state after
 * onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Static, so it is shared by every instance of the service and outlives it. It is created
     * lazily by registerCacheMap and is a ConcurrentHashMap so other threads can read it. Until
     * the first registration, getCacheMap returns null for every name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Assigned in onCreate, so every broadcast helper and receiver registration in this class
     * needs onCreate to have run first.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * The four receivers are created and registered in onCreate only while null, and are
     * unregistered and set back to null in onDestroy. The null check keeps a second onCreate from
     * registering a duplicate.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When non-null, it is called for every status change of the active map, after the local
     * STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheStore.StatusListener externalStatusListener;
    // cache file to load once the running save has finished
    private String pendingSaveFile;
    /**
     * An empty name means no cache file has been chosen yet; switchTo then adopts the first name
     * and merges into it. Every download intent is tagged with this name so that
     * FileDownloaderReceiver can tell whether a result belongs to the active map.
     */
    private String currentFile = "";
    /**
     * Starts as a map built in the constructor, is replaced by switchCache and by a merging load,
     * and is set to null in onDestroy.
     */
    private AudioCacheMap cacheMap;
    /**
     * Name of the cache file the saver is writing, or empty. startSaver ignores a second request
     * for the same name until a SAVED, CANCELLED or ERROR broadcast for it resets this to an empty
     * string.
     */
    private String savingFile;
    /**
     * Name of the cache file the loader is reading without merging, or empty. It plays the same
     * role for startLoader as savingFile does for startSaver and is reset when the loader reports
     * LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    private String loadingFile;
    /**
     * URIs whose download is in progress. Every removal sets the set back to null once it is
     * empty, so each reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Together with saveStartTime and lastChangeTime, these are wall-clock milliseconds. They are
     * compared only with each other in hasPendingChanges.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * Raised once by each call to showForegroundNotification and lowered once per tracked
     * completion, cancellation or error. When it drops to zero or below it is clamped to zero, the
     * cache is saved if changed and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Attached to every map this service creates or adopts. The flag b chooses between a DELETED
     * broadcast carrying s as the URI and s1 as the path, and an ERROR broadcast whose message is
     * formatted with s1.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(final String s, final String s1, final boolean b) {
            if (b) {
                AudioCacheService.this.broadcastDeleted(s, s1);
            } else {
                AudioCacheService.this.broadcastErrorMessage(s, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{s1}));
            }
        }
    };
    /**
     * Attached as the status listener of the active map. Because every status change stamps
     * lastChangeTime, any setStatus call on the active map marks the cache as unsaved, which is
     * what saveIfChanged relies on.
     */
    private AudioCacheStore.StatusListener cacheMapStatusListener = new AudioCacheStore.StatusListener() {
        @Override
        public final void onStatusChanged(final String s, final CacheItem.CacheState cacheState) {
            // Stamped before anything is sent, so a receiver of the broadcast that asks for a save
            // already sees the change as pending.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("cloud.torviria.omarhishamarabi.extra.STATUS", cacheState.name());
            intent.putExtra("cloud.torviria.omarhishamarabi.extra.FILE", s);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.externalStatusListener != null) {
                AudioCacheService.this.externalStatusListener.onStatusChanged(s, cacheState);
            }
        }
    };

    /**
     * Field initializers run before this body, so fileDeleteListener is already set when it is
     * passed to the new map. The status listener is attached only later, in onCreate.
     */
    public AudioCacheService() {
        this.pendingSaveFile = "";
        this.currentFile = "";
        this.cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), this.fileDeleteListener);
    }

    /**
     * The capacity given to every map this service creates; all three creation sites call it so
     * the value stays consistent.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * All foreground notifications use the same id, so repeated calls replace one visible
     * notification. The counter records how many tracked results must still arrive before
     * stopForeground is called.
     */
    private void showForegroundNotification(final Notification notification) {
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A live instance saves directly. Without one, the service is started with SAVE_CACHE and
     * ONLY_IF_CHANGED and no file name, so onStartCommand falls back to currentFile and saves only
     * if hasPendingChanges is true. In an instance created by this call both timestamps are still
     * zero, so nothing is saved then.
     */
    static void saveCacheIfChanged(final Context context, final AudioCacheService audioCacheService) {
        if (audioCacheService != null) {
            audioCacheService.saveIfChanged();
        } else {
            final Intent intent = new Intent("cloud.torviria.omarhishamarabi.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("cloud.torviria.omarhishamarabi.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * A null or empty name is ignored. A null map removes the entry under that name, and a
     * non-null map replaces any map already registered under it.
     */
    public static void registerCacheMap(final String s, final AudioCacheMap audioCacheMap) {
        if (s != null && s.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (audioCacheMap != null) {
                    AudioCacheService.cacheMaps.put(s, audioCacheMap);
                } else {
                    AudioCacheService.cacheMaps.remove(s);
                }
            }
        }
    }

    /**
     * Stores a flag in the private preferences file named AudioCacheService under the key
     * notfound_ plus the name. loadCache reads the same key and skips merging a file that carries
     * it. apply writes the change asynchronously.
     */
    private static void markNotFound(final Context context, final String s) {
        if (s != null && s.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + s, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver is started because the intent carries
     * only the file name. The time taken here becomes lastSaveTime once SAVED arrives. A request
     * with the same name as the save already running does nothing, and an empty name or a null map
     * is ignored.
     */
    private void startSaver(final String savingFile, final AudioCacheMap map) {
        if (savingFile != null && savingFile.length() > 0 && map != null) {
            if (!savingFile.equals(this.savingFile)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(savingFile, map);
                intent.putExtra("cloud.torviria.omarhishamarabi.extra.FILENAME", savingFile);
                this.savingFile = savingFile;
                this.saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Makes currentFile the active cache. A map already registered under that name is reused and
     * takes over this service's listeners. Otherwise the current map (when merging) or a new empty
     * map is registered at once and filled later from disk by the loader.
     */
    private void switchCache(final String currentFile, final boolean merge) {
        AudioCacheMap audioCacheMap = getCacheMap(currentFile);
        if (audioCacheMap == null) {
            // Without merge, or with no current map, the service starts from a fresh empty map.
            // The previous map stays in the registry under its old name if it was registered
            // there.
            if (!merge || this.cacheMap == null) {
                this.cacheMap = new AudioCacheMap(getMaxCacheSize(), this.fileDeleteListener);
            }
            this.cacheMap.statusListener = this.cacheMapStatusListener;
            // Registering before the loader starts means the LOADED broadcast later calls
            // switchCache again, finds this same map under the name and keeps it. The merge below
            // is then skipped because both references point to one object.
            registerCacheMap(currentFile, this.cacheMap);
            this.startLoader(currentFile);
        } else {
            audioCacheMap.deleteListener = this.fileDeleteListener;
            audioCacheMap.statusListener = this.cacheMapStatusListener;
            // The entries of the map in use until now are merged into the registered one, so
            // nothing gathered under the old map is lost when it is replaced.
            if (merge && this.cacheMap != null && audioCacheMap != this.cacheMap) {
                audioCacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = audioCacheMap;
        }
        this.currentFile = currentFile;
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(final String s) {
        AudioCacheMap audioCacheMap;
        if (s != null && s.length() > 0 && AudioCacheService.cacheMaps != null) {
            audioCacheMap = AudioCacheService.cacheMaps.get(s);
        } else {
            audioCacheMap = null;
        }
        return audioCacheMap;
    }

    /**
     * Saves the active map under currentFile. startSaver ignores the call while currentFile is
     * still empty.
     */
    private void saveIfChanged() {
        if (this.hasPendingChanges()) {
            this.startSaver(this.currentFile, this.cacheMap);
        }
    }

    private void broadcastAlreadyInCache(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI", s);
        intent.putExtra("cloud.torviria.omarhishamarabi.extra.TO_PATH", s2);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change at 1000 and a save started at 1200 leave lastChangeTime 1000. A further
     * change at 1300 moves it to 1300. When SAVED arrives, lastSaveTime becomes 1200, so 1300 >
     * 1200 and the later change still counts as unsaved.
     */
    private boolean hasPendingChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused, so the content text and progress set by the PROGRESS handler stay on
     * the same builder. The channel id must match the channel that onCreate creates on Android O
     * and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Always saves the active map, whatever the name. A name other than currentFile therefore
     * writes the active map's entries and registers that map under the given name as well.
     */
    private void saveFile(final String s) {
        this.startSaver(s, this.cacheMap);
    }

    /**
     * An ArraySet keeps each URI at most once, so adding a URI that is already pending changes
     * nothing.
     */
    private void addPendingDownload(final String s) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(s);
    }

    /**
     * Returns -1 when there is no active map; otherwise the value comes from the map.
     */
    @Override
    public final int getProgress(final String s) {
        if (this.cacheMap != null) {
            return this.cacheMap.getProgress(s);
        }
        return -1;
    }

    /**
     * This setter and the next two do nothing without an active map. A status change made through
     * them reaches cacheMapStatusListener and so marks the cache as changed.
     */
    public final void setProgress(final String s, final int n) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(s, n);
        }
    }

    public final void setProgressAndStatus(final String s, final int n, final CacheItem.CacheState cacheState) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressAndStatus(s, n, cacheState);
        }
    }

    public final void setStatus(final String s, final CacheItem.CacheState cacheState) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(s, cacheState);
        }
    }

    /**
     * Sent both for downloads completed in the active map and for those the updater recorded in
     * another cache file.
     */
    final void broadcastDownloaded(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI", s);
        intent.putExtra("cloud.torviria.omarhishamarabi.extra.TO_PATH", s2);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A plain download that keeps an existing cached copy and sends no pending intent.
     */
    public final boolean download(final String s, final boolean autoplay) {
        return this.downloadFile(s, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or when
     * the downloader was started. Returns false with no active map, a null or empty URI, or no
     * network. An entry marked downloaded whose file has disappeared falls through and is
     * downloaded again.
     */
    public final boolean downloadFile(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent) {
        if (this.isPendingDownload(fromUri)) {
            return true;
        }
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && this.cacheMap.isDownloaded(fromUri)) {
                final String path = this.cacheMap.getFilePath(fromUri);
                if (new File(path).exists()) {
                    this.cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    this.broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            // NetworkChecker is initialised in onCreate, so this check needs onCreate to have run.
            if (NetworkChecker.isAvailable()) {
                // Setting QUEUED fires the status listener, which stamps the change time and
                // broadcasts STATUS_CHANGE before the downloader has been started.
                this.cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // The cache directory is created before a path inside it is chosen. The result of
                // mkdirs is not checked, and the call has no effect when the directory already
                // exists.
                new File(this.cacheMap.getDirectory()).mkdirs();
                // The new download path is stored in the entry before the TO_PATH extra below is
                // read from the same entry.
                final String downloadPath = this.cacheMap.createDownloadPath(fromUri);
                this.cacheMap.setDownloadPath(fromUri, downloadPath);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI", fromUri);
                intent.putExtra("cloud.torviria.omarhishamarabi.extra.TO_PATH", this.cacheMap.getFilePath(fromUri));
                intent.putExtra("cloud.torviria.omarhishamarabi.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("cloud.torviria.omarhishamarabi.extra.AUTOPLAY", autoplay);
                // This tag is compared with currentFile when results come back, which decides
                // whether the active map is updated or the result is handed to AudioCacheUpdater.
                intent.putExtra("cloud.torviria.omarhishamarabi.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                intent.putExtra("cloud.torviria.omarhishamarabi.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("cloud.torviria.omarhishamarabi.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("cloud.torviria.omarhishamarabi.extra.OVERWRITE", false);
                final ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                intent.putStringArrayListExtra("cloud.torviria.omarhishamarabi.extra.UNACCEPTABLE_MIME_TYPES", list);
                // The downloader is started as a plain service; this service becomes foreground
                // itself right afterwards.
                this.startService(intent);
                // The URI is added and the counter raised only after the downloader has been
                // started. An early return above leaves both unchanged.
                this.showForegroundNotification(this.getNotificationBuilder().setContentText("").build());
                this.addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns NONE when there is no active map.
     */
    @Override
    public final CacheItem.CacheState getStatus(final String s) {
        if (this.cacheMap != null) {
            return this.cacheMap.getStatus(s);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Returns an empty string when there is no active map.
     */
    public final String getCacheDirectory() {
        if (this.cacheMap != null) {
            return this.cacheMap.getDirectory();
        }
        return "";
    }

    final void broadcastDeleted(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI", s);
        intent.putExtra("cloud.torviria.omarhishamarabi.extra.TO_PATH", s2);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Only the map's downloaded flag is changed, which is what isInCache and the cached-copy check
     * in downloadFile read.
     */
    public final void setRetained(final String s, final boolean b) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(s, b);
        }
    }

    /**
     * Carries an empty FILE extra and no error message, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("cloud.torviria.omarhishamarabi.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A request for the name already being loaded is ignored, as is a null or empty name. A
     * pending save-file entry with this name is cleared so that the saver receivers do not start
     * the same load again.
     */
    final void startLoader(final String s) {
        if (s != null && s.length() > 0) {
            if (!s.equals(this.loadingFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("cloud.torviria.omarhishamarabi.extra.FILENAME", s);
                this.loadingFile = s;
                this.startService(intent);
                if (s.equals(this.pendingSaveFile)) {
                    this.pendingSaveFile = "";
                }
            }
        }
    }

    /**
     * Sends the same ERROR action as broadcastError, but with a message and the file it concerns.
     */
    final void broadcastErrorMessage(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("cloud.torviria.omarhishamarabi.extra.ERROR_MESSAGE", s2);
        intent.putExtra("cloud.torviria.omarhishamarabi.extra.FILE", s);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Merges another cache file into the active one; the name must not be null. The request is
     * skipped when that file is flagged not found, or when it is the current file. Without a
     * preferences object the flag counts as absent.
     */
    public final void loadCache(final String s) {
        if (s.length() > 0) {
            boolean notFound = true;
            if (s.length() > 0) {
                final SharedPreferences sharedPreferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + s, false);
                } else {
                    notFound = false;
                }
            }
            if (!notFound && !s.equals(this.currentFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("cloud.torviria.omarhishamarabi.extra.FILENAME", s);
                // With this flag, the LOADED handler merges the active entries into the loaded
                // map, adopts it under currentFile, deletes the loaded file and flags it not
                // found.
                intent.putExtra("cloud.torviria.omarhishamarabi.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * The name must not be null. If it is already current and a map exists, nothing happens.
     * Example: currentFile "" and entries already present switch to "a" by merging them into "a".
     * With currentFile "a", switchTo("b") first registers and saves the map under "a", then
     * switches to "b" without merging.
     */
    public final void switchTo(final String s) {
        if (s.length() > 0) {
            // Without an active map, control goes straight to the switch without merging, and the
            // switch starts from a fresh map.
            if (this.cacheMap != null && s.equals(this.currentFile)) {
                return;
            }
            if (this.cacheMap != null) {
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    this.switchCache(s, true);
                    return;
                }
                registerCacheMap(this.currentFile, this.cacheMap);
                this.saveFile(this.currentFile);
            }
            this.switchCache(s, false);
        }
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPendingDownload(final String s) {
        return this.pendingDownloads != null && s != null && this.pendingDownloads.contains(s);
    }

    /**
     * Only a QUEUED or DOWNLOADING entry is cancelled. The entry is not changed here; its status
     * and the counters are updated when the downloader answers with its CANCELLED broadcast.
     */
    public final void cancelDownload(final String s) {
        if (this.cacheMap != null && s != null && s.length() > 0) {
            final CacheItem.CacheState status = this.cacheMap.getStatus(s);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("cloud.torviria.omarhishamarabi.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI", s);
                intent.putExtra("cloud.torviria.omarhishamarabi.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("cloud.torviria.omarhishamarabi.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                this.startService(intent);
            }
        }
    }

    /**
     * Deletes the cached file for fromUri and returns true when the entry was marked downloaded.
     * It returns false otherwise, and also for a null or empty URI. It
     * also returns true when the stored path is empty, even though nothing is deleted then.
     */
    public final boolean deleteCache(final String fromUri) {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (this.cacheMap.isDownloaded(fromUri)) {
                final String path = this.cacheMap.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The file is deleted off the calling thread. The callback reads the
                        // cacheMap field when it runs, clearing the downloaded flag and resetting
                        // the status to READY before broadcasting DELETED, or broadcasting an
                        // error naming the path.
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onDeleted(final boolean b) {
                                if (b) {
                                    AudioCacheService.this.cacheMap.setDownloaded(fromUri, false);
                                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                    AudioCacheService.this.broadcastDeleted(fromUri, path);
                                } else {
                                    AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path}));
                                }
                            }
                        }).execute(new String[]{path});
                    } else {
                        // The file is already gone, so the entry is reset at once and no DELETED
                        // broadcast is sent.
                        this.cacheMap.setDownloaded(fromUri, false);
                        this.cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when there is no active map.
     */
    public final CacheItem getItem(final String s) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(s);
        }
        return CacheItem.empty();
    }

    /**
     * True for any entry the active map holds, whereas isInCache below needs the entry's
     * downloaded flag.
     */
    public final boolean isCached(final String s) {
        return this.cacheMap != null && this.cacheMap.contains(s);
    }

    public final boolean isInCache(final String s) {
        return this.cacheMap != null && this.cacheMap.isDownloaded(s);
    }

    /**
     * This method and getDownloadPath return an empty string when there is no active map.
     */
    public final String getFilePath(final String s) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(s);
        }
        return "";
    }

    public final String getDownloadPath(final String s) {
        if (this.cacheMap != null) {
            return this.cacheMap.getDownloadPath(s);
        }
        return "";
    }

    /**
     * Sent when a load of the current file completes and when a merge from another file completes.
     */
    final void broadcastLoaded(final String s) {
        final Intent intent = new Intent();
        intent.setAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("cloud.torviria.omarhishamarabi.extra.FILENAME", s);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a binder wrapping this instance, so a bound client calls the public
     * methods directly on the service.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // The order matters: NetworkChecker and the broadcast manager must be ready before any
        // download or broadcast. The map needs its status listener before the receivers can
        // deliver downloader results into it.
        super.onCreate();
        NetworkChecker.init(this);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later; the low importance, with no
        // lights, vibration or badge, keeps the progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The constructor normally leaves a map here already; a new one is built only when the
        // field is null or holds the shared EMPTY map.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), this.fileDeleteListener);
        }
        // The status listener is attached here, not in the constructor, so status changes made
        // before onCreate do not broadcast.
        this.cacheMap.statusListener = this.cacheMapStatusListener;
        if (this.fileDownloaderReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("cloud.torviria.omarhishamarabi.FileDownloader.broadcast.DOWNLOADED");
            intentFilter2.addAction("cloud.torviria.omarhishamarabi.FileDownloader.broadcast.DOWNLOADING");
            intentFilter2.addAction("cloud.torviria.omarhishamarabi.FileDownloader.broadcast.PROGRESS");
            intentFilter2.addAction("cloud.torviria.omarhishamarabi.FileDownloader.broadcast.CANCELLED");
            intentFilter2.addAction("cloud.torviria.omarhishamarabi.FileDownloader.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, intentFilter2);
            }
        }
        if (this.saverReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("cloud.torviria.omarhishamarabi.AudioCacheSaver.broadcast.SAVED");
            intentFilter3.addAction("cloud.torviria.omarhishamarabi.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter3.addAction("cloud.torviria.omarhishamarabi.AudioCacheSaver.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter3);
                // A fresh registration starts with no save in progress, so the first startSaver
                // call is never blocked.
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("cloud.torviria.omarhishamarabi.AudioCacheLoader.broadcast.LOADED");
            intentFilter4.addAction("cloud.torviria.omarhishamarabi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter4.addAction("cloud.torviria.omarhishamarabi.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter4.addAction("cloud.torviria.omarhishamarabi.AudioCacheLoader.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter4);
                // Likewise, no load is in progress after registration.
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            final IntentFilter intentFilter5 = new IntentFilter("cloud.torviria.omarhishamarabi.AudioCacheUpdater.broadcast.SAVED");
            intentFilter5.addAction("cloud.torviria.omarhishamarabi.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter5.addAction("cloud.torviria.omarhishamarabi.AudioCacheUpdater.broadcast.ERROR");
            intentFilter5.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter5);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // savingFile was reset above, so this save is not blocked by a save of the same name that
        // was running. startSaver has registered the map under its name, which keeps it reachable
        // for the saver after cacheMap is set to null below.
        this.saveIfChanged();
        if (this.cacheMap != null) {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // from calling into this destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        final String action = intent.getAction();
        if (!action.equals("cloud.torviria.omarhishamarabi.AudioCache.action.START")) {
            if (action.equals("cloud.torviria.omarhishamarabi.AudioCache.action.SAVE_CACHE")) {
                // An empty or missing FILENAME falls back to currentFile, and ONLY_IF_CHANGED
                // limits the save to the case where hasPendingChanges is true.
                String s = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FILENAME");
                if ((s == null || s.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                    s = this.currentFile;
                }
                if (!intent.getBooleanExtra("cloud.torviria.omarhishamarabi.extra.ONLY_IF_CHANGED", false) || this.hasPendingChanges()) {
                    this.saveFile(s);
                }
            } else if (action.equals("cloud.torviria.omarhishamarabi.AudioCache.action.LOAD_CACHE")) {
                // Loads without merging. The LOADED handler acts only when the name is still
                // currentFile at that time.
                String s2 = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FILENAME");
                if ((s2 == null || s2.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                    s2 = this.currentFile;
                }
                this.startLoader(s2);
            } else if (!action.equals("cloud.torviria.omarhishamarabi.AudioCache.action.SET_ITEM")) {
                if (action.equals("cloud.torviria.omarhishamarabi.AudioCache.action.DOWNLOAD")) {
                    // The OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT extras are passed straight to
                    // downloadFile; both booleans default to false.
                    this.downloadFile(intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI"), intent.getBooleanExtra("cloud.torviria.omarhishamarabi.extra.OVERWRITE", false), intent.getBooleanExtra("cloud.torviria.omarhishamarabi.extra.AUTOPLAY", false), intent.getParcelableExtra("cloud.torviria.omarhishamarabi.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("cloud.torviria.omarhishamarabi.AudioCache.action.DELETE")) {
                    this.deleteCache(intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Used for cancelled loads and cancelled saves alike; the FILENAME extra names the cache file.
     */
    final void broadcastCancelled(final String s) {
        final Intent intent = new Intent();
        intent.setAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("cloud.torviria.omarhishamarabi.extra.FILENAME", s);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with another cache file. The KEY extra is the downloaded URI and PATH its file. Only
     * SAVED produces a broadcast of its own; CANCELLED and ERROR just release a pending download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("cloud.torviria.omarhishamarabi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String stringExtra = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.KEY");
                if (stringExtra != null && stringExtra.length() > 0) {
                    final String stringExtra2 = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.PATH");
                    // AUTOPLAY arrives as false when the active map already handled the download,
                    // so the pending intent is sent only once.
                    if (intent.getBooleanExtra("cloud.torviria.omarhishamarabi.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("cloud.torviria.omarhishamarabi.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // The counter is lowered only for a URI this service started or saw start, so
                    // a result for an untracked URI cannot take a slot belonging to another
                    // download.
                    if (AudioCacheService.this.isPendingDownload(stringExtra)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(stringExtra);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(stringExtra, stringExtra2);
                        --AudioCacheService.this.activeDownloads;
                        // When the last tracked download ends, the cache is saved if changed and
                        // the notification is removed. The same three steps close every tracked
                        // result in this and the next receiver.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(stringExtra, stringExtra2);
                    }
                }
            } else if ("cloud.torviria.omarhishamarabi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.KEY");
                // A result for an untracked URI is ignored entirely.
                if (stringExtra3 != null && stringExtra3.length() > 0 && AudioCacheService.this.isPendingDownload(stringExtra3)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(stringExtra3);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("cloud.torviria.omarhishamarabi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String stringExtra4 = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.KEY");
                if (stringExtra4 != null && stringExtra4.length() > 0 && AudioCacheService.this.isPendingDownload(stringExtra4)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(stringExtra4);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles every FileDownloader broadcast. An event updates the active map when its cache tag
     * equals currentFile or the active map already holds the URI. A completed download tagged with
     * another file is also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.AUDIO_CACHE_FILENAME");
            // true when the download belongs to the cache file that is currently active
            final boolean forActiveCache = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFile);
            if ("cloud.torviria.omarhishamarabi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI");
                if (stringExtra2 != null && stringExtra2.length() > 0) {
                    // Marks the entry DOWNLOADING, tracks the URI and re-sends the event as an
                    // AudioCache DOWNLOADING broadcast with the same URI and path.
                    if (forActiveCache || AudioCacheService.this.cacheMap.contains(stringExtra2)) {
                        final String stringExtra3 = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setStatus(stringExtra2, CacheItem.CacheState.DOWNLOADING);
                        AudioCacheService.this.addPendingDownload(stringExtra2);
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory("android.intent.category.DEFAULT");
                        downloadingIntent.putExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI", stringExtra2);
                        downloadingIntent.putExtra("cloud.torviria.omarhishamarabi.extra.TO_PATH", stringExtra3);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("cloud.torviria.omarhishamarabi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String stringExtra4 = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI");
                if (stringExtra4 != null && stringExtra4.length() > 0) {
                    if (forActiveCache || AudioCacheService.this.cacheMap.contains(stringExtra4)) {
                        final String stringExtra5 = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.TO_PATH");
                        // The flag is set before the status so that listeners reacting to
                        // DOWNLOADED already see the entry as cached. The status change also
                        // stamps the change time, so the save at the end of the last download
                        // includes it.
                        AudioCacheService.this.cacheMap.setDownloaded(stringExtra4, true);
                        AudioCacheService.this.cacheMap.setStatus(stringExtra4, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("cloud.torviria.omarhishamarabi.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("cloud.torviria.omarhishamarabi.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Computed before the URI is removed from the pending set, because the
                        // removal would make isPendingDownload false.
                        final boolean tracked = forActiveCache || AudioCacheService.this.isPendingDownload(stringExtra4);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(stringExtra4);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(stringExtra4, stringExtra5);
                        if (tracked) {
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the active map handled the result, so a URI held in both
                    // places is recorded in both.
                    if (!forActiveCache) {
                        // the download belongs to another cache file; let the updater record it there
                        final String stringExtra6 = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.TO_PATH");
                        // Forwarding needs a cache name, a URI and a path that are all non-empty;
                        // otherwise the result is dropped for the other file.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && stringExtra4 != null && !stringExtra4.isEmpty() && stringExtra6 != null && !stringExtra6.isEmpty()) {
                            final Intent intent2 = new Intent("cloud.torviria.omarhishamarabi.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are copied first and then overridden, so
                                // the updater receives the original autoplay intent and timestamp
                                // unchanged.
                                intent2.putExtras(intent.getExtras());
                            }
                            intent2.putExtra("cloud.torviria.omarhishamarabi.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            intent2.putExtra("cloud.torviria.omarhishamarabi.extra.KEY", stringExtra4);
                            intent2.putExtra("cloud.torviria.omarhishamarabi.extra.PATH", stringExtra6);
                            // the active map handled it above, autoplay included
                            if (AudioCacheService.this.cacheMap.contains(stringExtra4)) {
                                intent2.putExtra("cloud.torviria.omarhishamarabi.extra.AUTOPLAY", false);
                            }
                            // The updater replies with AudioCacheUpdater broadcasts, which
                            // AudioCacheUpdaterReceiver handles.
                            ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                        }
                    }
                }
            } else if ("cloud.torviria.omarhishamarabi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String stringExtra7 = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI");
                if (stringExtra7 != null && stringExtra7.length() > 0) {
                    if (forActiveCache || AudioCacheService.this.cacheMap.contains(stringExtra7)) {
                        // Missing byte counts default to zero; both are narrowed to int for
                        // setProgress.
                        final long progressBytes = intent.getLongExtra("cloud.torviria.omarhishamarabi.extra.PROGRESS_BYTES", 0L);
                        final long totalBytes = intent.getLongExtra("cloud.torviria.omarhishamarabi.extra.TOTAL_BYTES", 0L);
                        final String stringExtra8 = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.TO_PATH");
                        String fileName;
                        // Only the last path part is shown. Example: "/data/cache/a.mp3" gives
                        // "a.mp3", "C:\x\b.mp3" gives "b.mp3", and a name with no separator is
                        // shown whole. A backslash is searched only when there is no forward
                        // slash.
                        if (stringExtra8 != null) {
                            int lastIndex = stringExtra8.lastIndexOf('/');
                            if (lastIndex < 0) {
                                lastIndex = stringExtra8.lastIndexOf('\\');
                            }
                            if (lastIndex >= 0) {
                                fileName = stringExtra8.substring(lastIndex + 1);
                            } else {
                                fileName = stringExtra8;
                            }
                        } else {
                            fileName = "";
                        }
                        // Uses the foreground notification id, so it updates the notification that
                        // showForegroundNotification posted.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build());
                    }
                }
            } else if ("cloud.torviria.omarhishamarabi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String stringExtra9 = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI");
                if (stringExtra9 != null && stringExtra9.length() > 0) {
                    if (forActiveCache || AudioCacheService.this.cacheMap.contains(stringExtra9)) {
                        // The entry's status becomes CANCELLED even when the URI is not tracked,
                        // but the counter is lowered only for a tracked one.
                        AudioCacheService.this.cacheMap.setStatus(stringExtra9, CacheItem.CacheState.CANCELLED);
                        if (forActiveCache || AudioCacheService.this.isPendingDownload(stringExtra9)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(stringExtra9);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("cloud.torviria.omarhishamarabi.FileDownloader.broadcast.ERROR".equals(action)) {
                final String stringExtra10 = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FROM_URI");
                if (stringExtra10 != null && stringExtra10.length() > 0) {
                    if (forActiveCache || AudioCacheService.this.cacheMap.contains(stringExtra10)) {
                        // A non-empty message from the downloader is passed on with the URI;
                        // otherwise the generic error without a file is sent.
                        AudioCacheService.this.cacheMap.setStatus(stringExtra10, CacheItem.CacheState.ERROR);
                        final String stringExtra11 = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.ERROR_MESSAGE");
                        if (stringExtra11 != null && stringExtra11.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra("cloud.torviria.omarhishamarabi.extra.ERROR_MESSAGE", stringExtra11);
                            errorIntent.putExtra("cloud.torviria.omarhishamarabi.extra.FILE", stringExtra10);
                            AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        if (forActiveCache || AudioCacheService.this.isPendingDownload(stringExtra10)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(stringExtra10);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of request: a plain load of the current file,
     * and a merge request flagged MERGE_AND_DELETE coming from loadCache. Merge requests never
     * change loadingFile or report errors.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("cloud.torviria.omarhishamarabi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String stringExtra = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FILENAME");
                final boolean hasFileName = stringExtra != null && stringExtra.length() > 0;
                boolean merged = false;
                if (hasFileName) {
                    if (intent.getBooleanExtra("cloud.torviria.omarhishamarabi.extra.MERGE_AND_DELETE", false)) {
                        // Example: with currentFile "b", loadCache("a") ends here. The map loaded
                        // for "a" takes in b's entries, becomes the active map registered under
                        // "b", the file "a" is deleted and flagged not found, and "a" is dropped
                        // from the registry.
                        if (stringExtra != null && stringExtra.length() > 0 && !stringExtra.equals(AudioCacheService.this.currentFile)) {
                            final AudioCacheMap cacheMap = getCacheMap(stringExtra);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.deleteListener = AudioCacheService.this.fileDeleteListener;
                                    cacheMap.statusListener = AudioCacheService.this.cacheMapStatusListener;
                                    // Merging goes from the active map into the loaded one, so the
                                    // active entries are added to the loaded entries rather than
                                    // replaced by them.
                                    if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = cacheMap;
                                    // Registering under currentFile makes the merged map the one
                                    // saved for the current file; with an empty currentFile this
                                    // registration is skipped.
                                    registerCacheMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                                }
                                // the merged cache file is no longer needed
                                final File fileStreamPath = AudioCacheService.this.getFileStreamPath(stringExtra);
                                final String absolutePath = fileStreamPath.getAbsolutePath();
                                if (fileStreamPath.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onDeleted(final boolean deleted) {
                                        }
                                    }).execute(new String[]{absolutePath});
                                }
                                // The flag makes a later loadCache for the same name do nothing,
                                // since its entries now live in the current file.
                                markNotFound(AudioCacheService.this, stringExtra);
                                if (stringExtra != null && stringExtra.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(stringExtra);
                                }
                                merged = true;
                            }
                        }
                        // Stamping the change time marks the merged result as unsaved, so the next
                        // saveIfChanged writes it under currentFile.
                        if (merged) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(stringExtra);
                        }
                    } else if (stringExtra.equals(AudioCacheService.this.currentFile)) {
                        AudioCacheService.this.switchCache(stringExtra, true);
                        if (stringExtra.equals(AudioCacheService.this.pendingSaveFile)) {
                            AudioCacheService.this.pendingSaveFile = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(stringExtra);
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("cloud.torviria.omarhishamarabi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FILENAME");
                // Only a cancellation of the load in progress is reported.
                if (stringExtra2 != null && stringExtra2.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(stringExtra2);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("cloud.torviria.omarhishamarabi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FILENAME");
                // For a merge request, the missing file is flagged so that loadCache will not ask
                // for it again; for a plain load of the file in progress, a generic error is
                // broadcast.
                if (intent.getBooleanExtra("cloud.torviria.omarhishamarabi.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, stringExtra3);
                } else if (stringExtra3 != null && stringExtra3.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("cloud.torviria.omarhishamarabi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String stringExtra4 = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FILENAME");
                // Errors of merge requests are not reported; only the load in progress is reported
                // and cleared.
                if (!intent.getBooleanExtra("cloud.torviria.omarhishamarabi.extra.MERGE_AND_DELETE", false) && stringExtra4 != null && stringExtra4.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results; only those for the save in progress count. Each outcome
     * clears savingFile and then starts any load left in the pending save-file field.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("cloud.torviria.omarhishamarabi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String stringExtra = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FILENAME");
                if (stringExtra != null && stringExtra.equals(AudioCacheService.this.savingFile)) {
                    // Changes made while the save was running come after this timestamp, so they
                    // still count as unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("cloud.torviria.omarhishamarabi.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("cloud.torviria.omarhishamarabi.extra.FILENAME", stringExtra);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingSaveFile != null && AudioCacheService.this.pendingSaveFile.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingSaveFile);
                        AudioCacheService.this.pendingSaveFile = "";
                    }
                }
            } else if ("cloud.torviria.omarhishamarabi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FILENAME");
                // A cancelled or failed save leaves lastSaveTime unchanged, so the changes stay
                // pending and the next saveIfChanged tries again.
                if (stringExtra2 != null && stringExtra2.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(stringExtra2);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingSaveFile != null && AudioCacheService.this.pendingSaveFile.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingSaveFile);
                        AudioCacheService.this.pendingSaveFile = "";
                    }
                }
            } else if ("cloud.torviria.omarhishamarabi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("cloud.torviria.omarhishamarabi.extra.FILENAME");
                if (stringExtra3 != null && stringExtra3.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingSaveFile != null && AudioCacheService.this.pendingSaveFile.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingSaveFile);
                        AudioCacheService.this.pendingSaveFile = "";
                    }
                }
            }
        }
    }
}
