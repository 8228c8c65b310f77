/*
 * Runs as an Android service that keeps one in-memory cache map for the current cache file. It
 * starts separate loader, saver, updater and downloader services through intents and reacts to
 * their local broadcasts. onCreate registers four receivers whose handlers update the map, the
 * pending-download set and the foreground download count, then report results as AudioCache
 * broadcasts. The name fields currentFilename, loadingFilename, savingFilename and queuedFilename
 * keep loads and saves of one file from overlapping, and lastChangeTime compared with lastSaveTime
 * decides whether a save is owed. A static registry maps cache filenames to maps, so a map can be
 * found again by its name through getCache.
 */
package com.dorvenex.pd;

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

/*
AudioCacheService - Caches the loaded audio file's metadata and downloads files.
*/
public class AudioCacheService extends Service implements CacheEventListener {
    // region Constants
    // Default cache size
    static int getDefaultCacheSize() { return 1024; }

    // endregion

    /// region Properties
    LocalBroadcastManager broadcastManager;

    /**
     * Names the cache file whose map is held in cache, and is empty until setCurrentFile runs. New
     * downloads are tagged with it, and a downloader broadcast tagged with any other name is
     * handled as belonging to another cache file.
     */
    private String currentFilename = "";
    /**
     * Names the file a saver is writing, or is empty when no save is running. It is reset to empty
     * whenever the saver receiver is registered or unregistered.
     */
    private String savingFilename;
    /**
     * Names the file a normal loader run was started for. startLoader refuses a second start for
     * the same name, and the loader receiver ignores FILE_NOT_FOUND, ERROR and CANCELLED results
     * for any other name.
     */
    private String loadingFilename;
    /**
     * When non-empty, each saver result (SAVED, ERROR or CANCELLED) starts a loader for this file
     * and clears it. startLoader and a LOADED for this file also clear it, so the file is not
     * loaded twice.
     */
    private String queuedFilename = "";

    /**
     * Besides receiving, each receiver field works as a flag: onCreate registers a receiver only
     * while its field is null, and onDestroy unregisters it and nulls it. A repeated onCreate
     * therefore does not register a second copy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * This callback is set on each map the service adopts, whether built here, in onCreate, in
     * setCurrentFile or in deleteCacheFile. Any delete result those maps report therefore reaches
     * the listeners as a DELETED or ERROR broadcast.
     */
    private AudioCacheMap.DeletionCallback deleteCallback =
        new AudioCacheMap.DeletionCallback() {
            @Override
            public final void onDeleteResult(String key, String path, boolean fileDeleted) {
                // A successful delete becomes a DELETED broadcast carrying key and path. A failure
                // becomes an ERROR broadcast whose message is the string resource filled in with
                // the path.
                if (fileDeleted) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    /**
     * The field initializer builds a map before onCreate runs. onCreate replaces it only if it is
     * null or the shared EMPTY instance, and onDestroy drops it again.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    /**
     * Attached to each adopted map. On each status change it stamps lastChangeTime, which makes
     * hasPendingChanges true, then broadcasts the change and forwards it to listener when one is
     * set.
     */
    private CacheEventListener.CacheStatusCallback statusListener = new CacheEventListener.CacheStatusCallback() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // Stamping the time keeps a change made during a save pending. Example: a save starts
            // at 1000, a change arrives at 1500, and SAVED sets lastSaveTime to 1000. Because 1500
            // > 1000, the change still counts as unsaved.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Wall-clock time of the latest change to the cache. It is set by status changes, by a
     * completed load of the current file and by a successful merge, and is read only by
     * hasPendingChanges.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED, so a failed or cancelled save leaves the changes
     * pending. It takes the time that save started, so changes made while it ran stay pending.
     */
    private long lastSaveTime;
    /**
     * Stamped in startSaver just before the saver starts. It is copied into lastSaveTime only when
     * SAVED arrives for the file being saved.
     */
    private long saveStartTime;
    /**
     * Counts downloads that hold the foreground notification. startForegroundNotification adds
     * one; finishActiveDownload subtracts one and clamps the count at zero.
     */
    private int activeDownloads;
    /**
     * Keys whose downloads were requested here or reported as DOWNLOADING and have not yet been
     * finished. The set is null while empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Fetched in onCreate. Progress updates are posted through it under the same id that
     * startForeground uses.
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily and reused, so each progress update only changes the text and the bar on one
     * builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    private CacheEventListener.CacheStatusCallback listener;
    /// endregion Properties

    /// region Binding
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind (Intent intent) {
        // Return true to receive rebind calls.
        return true;
    }
    /// endregion Binding

    /// region Service lifecycle
    @Override
    public void onCreate() {
        super.onCreate();

        // Every receiver and broadcast in this class goes through this manager, so it must be set
        // before any registration below and before statusListener can broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // ConnectivityChecker is given the application context through a static field. It has to
        // be set before requestDownload or deleteItem call ConnectivityChecker.isConnected.
        ConnectivityChecker.context = getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on. On older versions the "audio_cache" channel
        // id that the builder passes is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance posts the download notification without sound. The settings below
            // also hide it from the lock screen and turn off the badge, lights and vibration.
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replacing the shared EMPTY map matters because the next line attaches this service's
        // listener, which would otherwise be written into that shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }

        // The listener is attached here, after broadcastManager is set, because each status change
        // it receives sends a broadcast.
        cache.statusListener = statusListener;

        if (fileDownloaderReceiver == null) {
            // Listens for the five downloader results handled by FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.dorvenex.pd.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorvenex.pd.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorvenex.pd.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dorvenex.pd.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorvenex.pd.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvenex.pd.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorvenex.pd.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorvenex.pd.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Moves savingFilename from null to empty, so a new service starts with no save marked
            // as running.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvenex.pd.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorvenex.pd.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorvenex.pd.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorvenex.pd.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Likewise moves loadingFilename from null to empty, so the first startLoader for any
            // name is accepted.
            loadingFilename = "";
        }

        // Listens for the updater's SAVED, CANCELLED and ERROR results. These concern downloads
        // that were tagged with a cache file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvenex.pd.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dorvenex.pd.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dorvenex.pd.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Unregisters the receivers first, then saves pending changes, and only then detaches
     * callbacks and drops the map.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cache is still set, because startSaver does nothing when given a null
        // map. It also registers the map under currentFilename, so the static registry keeps
        // holding it after this service drops its reference.
        saveIfChanged();

        // A map left in the static registry still holds these callbacks. Clearing them stops it
        // from calling into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    // onStartCommand handles the following intents:
    // AudioCache.action.START
    // AudioCache.action.SAVE_CACHE
    // AudioCache.action.LOAD_CACHE
    // AudioCache.action.SET_ITEM
    // AudioCache.action.DOWNLOAD
    // AudioCache.action.DELETE
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. Unknown actions fall through, and the service still
        // returns START_NOT_STICKY.
        final String action = intent.getAction();
        // START and SET_ITEM do nothing beyond bringing the service up.
        if (action.equals("com.dorvenex.pd.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.dorvenex.pd.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dorvenex.pd.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFilename when one is set. If
            // both are empty, startSaver receives an empty name and does nothing.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            boolean saveOnlyIfChanged = intent.getBooleanExtra(
                "com.dorvenex.pd.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only if a change is newer than the start of the
            // last successful save. Without it the save is always requested, subject to
            // startSaver's guards.
            if (!saveOnlyIfChanged || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.dorvenex.pd.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dorvenex.pd.extra.FILENAME");
            // Uses the same fallback as SAVE_CACHE. With no name from either source, startLoader
            // ignores the request.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            startLoader(filename);
        } else if (action.equals("com.dorvenex.pd.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.dorvenex.pd.AudioCache.action.DOWNLOAD")) {
            // The FROM_URI extra doubles as the cache key. The autoplay flag and PendingIntent are
            // passed to the downloader along with the request.
            String key = intent.getStringExtra("com.dorvenex.pd.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dorvenex.pd.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dorvenex.pd.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvenex.pd.extra.AUTOPLAY_INTENT");

            requestDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dorvenex.pd.AudioCache.action.DELETE")) {
            // deleteItem's boolean result is not used here; its outcome only reaches listeners
            // through broadcasts.
            String key = intent.getStringExtra("com.dorvenex.pd.extra.FROM_URI");

            deleteItem(key);
        }

        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed unless a new start command arrives.
        return Service.START_NOT_STICKY;
    }
    /// endregion Service Lifecycle

    /// region Cache Map Registry
    private static Map<String, AudioCacheMap> cacheRegistry;

    // registerCache registers a cache with the global cache registry.
    // If map is null the cache will be removed.
    public static void registerCache(String filename, AudioCacheMap map) {
        // Null or empty names are ignored, so the registry never holds an empty key. The
        // ConcurrentHashMap is created on first use; it rejects null keys and values, which these
        // checks keep out.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }

        // A null map removes the entry. deleteCacheFile uses this to drop the name of a file it
        // has merged away.
        if (map != null) {
            cacheRegistry.put(filename, map);
        } else {
            cacheRegistry.remove(filename);
        }
    }

    // getCache retrieves a cache from the global cache registry.
    // Returns null if the cache is not found.
    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name, for a name never registered, and before any
        // registration has happened.
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                map = cacheRegistry.get(filename);
            }
        }

        return map;
    }
    /// endregion Cache Map Registry

    /// region Loader and Saver

    // startLoader loads the provided filename into cache unless it is already being loaded.
    final void startLoader(String filename) {
        // Only a second start for the name already loading is refused. A different name replaces
        // loadingFilename, after which the receiver ignores results for the earlier load, except a
        // LOADED for the current file.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dorvenex.pd.extra.FILENAME", filename);
            // Set before the service starts, so a repeated request for the same file during this
            // load is refused.
            loadingFilename = filename;
            startService(intent);

            // Clearing the queue here keeps the saver-result handlers from starting this file a
            // second time.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    // startSaver saves the provided filename using the provided cache map.
    // If the same filename is already being saved or loaded the file is not saved.
    // If cacheMap is null the file is not saved.
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            // savingFilename prevents overlapping saves of one file. It is cleared when the saver
            // reports SAVED, ERROR or CANCELLED. loadingFilename keeps a save from writing over a
            // file the loader is reading; the changes stay pending.
            if (cacheMap == null || filename.equals(savingFilename) || filename.equals(loadingFilename)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts, so the map being saved can be found by this
            // filename through getCache.
            registerCache(filename, cacheMap);
            intent.putExtra("com.dorvenex.pd.extra.FILENAME", filename);
            // Set before starting, so a second save of this file is refused until SAVED, ERROR or
            // CANCELLED arrives.
            savingFilename = filename;
            // Taken before the saver runs, so any change stamped after this moment stays newer
            // than lastSaveTime once SAVED arrives.
            saveStartTime = System.currentTimeMillis();
            // On API 26 and above, startForegroundService requires the started service to call
            // startForeground soon after starting. On older versions it is a plain start.
            ContextCompat.startForegroundService(this, intent);
        }
    }
    /// endregion Loader and Saver

    /// region File downloader

    private void addPendingDownload(String key) {
        // The set is created on first use. An ArraySet ignores duplicates, so a key added by both
        // requestDownload and the DOWNLOADING handler is stored once.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Removing an absent key does nothing. Once the set is empty it is dropped back to null, which
     * matches the null-means-empty rule.
     */
    final void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPendingDownload(String key) {
        // A null key or a missing set reads as not pending, so callers need no checks of their
        // own.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once on the "audio_cache" channel. Being ongoing and alerting only once lets later
        // progress updates through notify replace the content without alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one download and posts the notification under the shared id. A second
     * concurrent download just replaces the same foreground notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++; // for this download
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Clamping at zero absorbs surplus finishes: with a count of 1, two finish calls leave 0
     * rather than -1. When the count reaches zero, pending changes are saved and
     * stopForeground(true) removes the notification.
     */
    private void finishActiveDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    // FileDownloaderReceiver handles the following:
    // Broadcast.DOWNLOADED
    // Broadcast.DOWNLOADING
    // Broadcast.ERROR
    // Broadcast.PROGRESS
    // Broadcast.CANCELLED
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Whether the download belongs to the currently open cache file.
            String filename = intent.getStringExtra("com.dorvenex.pd.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME extra counts as another file. Such a broadcast is
            // still handled when the current map happens to contain the key.
            boolean isCurrentFile = filename != null && filename.equals(currentFilename);

            // DOWNLOADING
            if ("com.dorvenex.pd.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.dorvenex.pd.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    // DOWNLOADING, PROGRESS, CANCELLED and ERROR for a key that is in neither the
                    // current file nor the current map change nothing on the map.
                    if (isCurrentFile || cache.containsItem(key)) {
                        String path = intent.getStringExtra("com.dorvenex.pd.extra.TO_PATH");

                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Adding the key first means that anything reacting to the broadcast
                        // already finds it pending, so requestDownload for it returns early.
                        addPendingDownload(key); // Important: Add before broadcast.

                        broadcastDownloading(key, path);
                    }
                }
            }

            // DOWNLOADED
            if ("com.dorvenex.pd.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.dorvenex.pd.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.containsItem(key)) {
                        String path = intent.getStringExtra("com.dorvenex.pd.extra.TO_PATH");

                        // The downloaded flag and the DOWNLOADED status are set on the current map
                        // whenever it contains the key, even when the download was tagged with
                        // another file.
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // The caller's PendingIntent is fired once when AUTOPLAY is set. If it was
                        // cancelled, the exception is swallowed and the download is still finished
                        // below.
                        final boolean autoplay = intent.getBooleanExtra("com.dorvenex.pd.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvenex.pd.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Computed before the key is removed, because isPendingDownload would be
                        // false afterwards. Example: another file's key that is still pending
                        // gives true; a current-file key gives true whether or not it is pending.
                        final boolean finishDownload = isCurrentFile || isPendingDownload(key);
                        removePendingDownload(key);

                        broadcastDownloaded(key, path);

                        if (finishDownload) {
                            finishActiveDownload();
                        }
                    }

                    // For a download tagged with another cache file, the updater is asked to
                    // record it there. This runs even when the current map also contains the key.
                    if (!isCurrentFile) {
                        // The item belongs to another cache file; let the updater mark it as downloaded there.
                        String path = intent.getStringExtra("com.dorvenex.pd.extra.TO_PATH");
                        // startUpdater does nothing if the filename, key or path is empty, so an
                        // untagged download never reaches the updater.
                        startUpdater(filename, key, path, intent);
                    }
                }
                return;
            }

            // PROGRESS
            if ("com.dorvenex.pd.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.dorvenex.pd.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.containsItem(key)) {
                        // Missing extras read as 0. The name shown is the last path segment: for
                        // example "/files/audio/song.mp3" shows as "song.mp3".
                        long progress = intent.getLongExtra("com.dorvenex.pd.extra.PROGRESS_BYTES", 0);
                        long contentLength = intent.getLongExtra("com.dorvenex.pd.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.dorvenex.pd.extra.TO_PATH");
                        String name = "";
                        if (path != null) {
                            name = getFileName(path);
                        }

                        Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) contentLength, (int) progress, false)
                            .build();

                        // Posting under the foreground notification's id updates that notification
                        // in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            // CANCELLED
            if ("com.dorvenex.pd.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dorvenex.pd.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cache.containsItem(key)) {
                        // The download is finished only when it belongs to the current file or is
                        // still pending. Removing the key first means a later result for it will
                        // not finish it again.
                        cache.setStatus(key, CacheItem.Status.CANCELLED);
                        if (isCurrentFile || isPendingDownload(key)) {
                            removePendingDownload(key);
                            finishActiveDownload();
                        }
                    } else if (isPendingDownload(key)) {
                        // A download counted for another cache file ends here too.
                        removePendingDownload(key);
                        finishActiveDownload();
                    }
                }
                return;
            }

            // ERROR
            if ("com.dorvenex.pd.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dorvenex.pd.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // A non-empty ERROR_MESSAGE is forwarded with the key as FILE. Otherwise a
                    // generic ERROR with an empty FILE is sent, which does not say which key
                    // failed.
                    if (isCurrentFile || cache.containsItem(key)) {
                        cache.setStatus(key, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.dorvenex.pd.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dorvenex.pd.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.dorvenex.pd.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.dorvenex.pd.extra.FILE", key);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // Uses the same finish rule as CANCELLED, so a download counted once is
                        // finished at most once through the pending set.
                        if (isCurrentFile || isPendingDownload(key)) {
                            removePendingDownload(key);
                            finishActiveDownload();
                        }
                    } else if (isPendingDownload(key)) {
                        // A download counted for another cache file ends here too.
                        removePendingDownload(key);
                        finishActiveDownload();
                    }
                }
            }
        }
    }
    /// endregion File downloader

    /// region Updater broadcasts

    private void startUpdater(String filename, String key, String path, Intent fromIntent) {
        // All three values must be non-empty; otherwise nothing is started.
        if (filename == null || filename.isEmpty() ||
                key == null || key.isEmpty() ||
                path == null || path.isEmpty()) {
            return;
        }

        Intent intent = new Intent("com.dorvenex.pd.AudioCacheUpdater.action.SET_DOWNLOADED",
            null, getApplicationContext(), AudioCacheUpdater.class);

        // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied first. The
        // three puts that follow override any same-named values.
        if (fromIntent != null) {
            intent.putExtras(fromIntent.getExtras());
        }
        intent.putExtra("com.dorvenex.pd.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.dorvenex.pd.extra.KEY", key);
        intent.putExtra("com.dorvenex.pd.extra.PATH", path);
        // Started as a foreground service, under the same API 26 rule as the saver.
        ContextCompat.startForegroundService(this, intent);
    }

    /// endregion Updater broadcasts

    /// region Loader broadcasts

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorvenex.pd.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvenex.pd.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both loader and saver cancellations, so listeners receive one CANCELLED action for
     * either.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorvenex.pd.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvenex.pd.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // AudioCacheLoaderReceiver handles the following:
    // Broadcast.LOADED
    // Broadcast.FILE_NOT_FOUND
    // Broadcast.ERROR
    // Broadcast.CANCELLED

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED
            if ("com.dorvenex.pd.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dorvenex.pd.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.dorvenex.pd.extra.MERGE_AND_DELETE", false);
                    // A merge result makes the loaded file's registered map current and deletes
                    // that file. LOADED is broadcast only when deleteCacheFile succeeds. Merges
                    // never set loadingFilename, so it is left alone here.
                    if (mergeAndDelete) {
                        if (deleteCacheFile(filename)) {
                            // Mark the cache as changed so that it is saved later.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load result for a file that is no longer current is dropped, and no
                        // longer holds back that file's loads and saves.
                        if (filename.equals(currentFilename)) {
                            // Adopts the map registered for this file and merges the previous map
                            // into it when they differ. If no map is registered, a new empty one
                            // is registered and startLoader is called, which refuses while
                            // loadingFilename still names this file.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            // Mark the cache as changed so that it is saved later.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            // Cleared only after LOADED is broadcast, which releases the guard so
                            // later loads and saves of this file can run.
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            }

            // FILE_NOT_FOUND
            if ("com.dorvenex.pd.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dorvenex.pd.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorvenex.pd.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    // The name is recorded as not found in SharedPreferences, so from then on
                    // mergeAndDeleteLater skips this file.
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    // For a normal load, only the file still being loaded produces an error
                    // broadcast and releases the loading guard.
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            // ERROR
            if ("com.dorvenex.pd.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dorvenex.pd.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorvenex.pd.extra.MERGE_AND_DELETE", false);
                // Merge errors are dropped without a broadcast. loadingFilename is untouched
                // because merges never set it.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            // CANCELLED
            if ("com.dorvenex.pd.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dorvenex.pd.extra.FILENAME");
                // Only a cancel for the file still loading is reported, and it also releases the
                // guard.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
        }
    }
    /// endregion Loader broadcasts

    /// region Saver broadcasts
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorvenex.pd.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvenex.pd.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles saver results. Each of its three outcomes clears savingFilename and then starts a
     * queued load, but only SAVED marks the changes as saved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // SAVED
            if ("com.dorvenex.pd.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dorvenex.pd.extra.FILENAME");
                // A SAVED for any name other than savingFilename is ignored, so a late result
                // cannot clear the guard of a newer save.
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime, which clears hasPendingChanges
                    // for changes made before that save started.
                    lastSaveTime = saveStartTime;

                    broadcastSaved(filename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // Load the next cache file
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // ERROR
            if ("com.dorvenex.pd.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dorvenex.pd.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // ERROR leaves lastSaveTime unchanged, so the changes stay pending and the
                    // next saveIfChanged or ONLY_IF_CHANGED request saves again.
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // Load the next cache file
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // CANCELLED
            if ("com.dorvenex.pd.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dorvenex.pd.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // Load the next cache file
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the updater runs that startUpdater starts for downloads tagged with a
     * cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // UPDATER:SAVED
            if ("com.dorvenex.pd.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dorvenex.pd.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dorvenex.pd.extra.PATH");

                    // Reads AUTOPLAY and AUTOPLAY_INTENT from this result and fires the intent the
                    // same way the DOWNLOADED handler does.
                    final boolean autoplay = intent.getBooleanExtra("com.dorvenex.pd.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvenex.pd.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches. The foreground count drops only if
                    // the key is still pending, so a key already finished by the DOWNLOADED
                    // handler is not finished twice.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishActiveDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // UPDATER:ERROR
            if ("com.dorvenex.pd.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Updater errors and cancels send no broadcast. They only end a download that is
                // still pending.
                String key = intent.getStringExtra("com.dorvenex.pd.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        finishActiveDownload();
                    }
                }
            }

            // UPDATER:CANCELLED
            if ("com.dorvenex.pd.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dorvenex.pd.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        finishActiveDownload();
                    }
                }
            }
        }
    }

    /// endregion Saver broadcasts

    /// region Interface: AudioCacheService

    // saveCache saves the current cache under the given filename.
    private void saveCache(String filename) {
        // Passes the live map. startSaver registers it under filename before saving, unless the
        // save is refused.
        startSaver(filename, cache);
    }

    // requestDownload downloads the file represented by key into its local cache path.
    // If the file is already downloaded it is not downloaded again unless overwrite is true;
    // in that case broadcastAlreadyInCache is called.
    public final boolean requestDownload(final String key, final boolean overwrite,
            final boolean autoplay, final PendingIntent autoplayIntent) {
        // A key that is already pending returns true without a new request, so repeated requests
        // do not start parallel downloads. A null key is not pending and falls through to the
        // false return below.
        if (isPendingDownload(key)) {
            return true;
        }

        if (cache != null && key != null && key.length() > 0) {
            // Re-downloading is skipped only when the item is marked downloaded and its file still
            // exists on disk. In that case it is set READY and ALREADY_IN_CACHE is broadcast. A
            // missing file falls through to a fresh download.
            if (!overwrite && cache.isDownloaded(key)) {
                // File is already in cache, do not download
                String path = cache.getPath(key);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);

                    return true;
                }
            }

            // With no connectivity it returns false before any status change, so the item keeps
            // its earlier status.
            if (!ConnectivityChecker.isConnected()) {
                return false;
            }

            // QUEUED is set before the downloader starts. cancelDownload acts only on QUEUED or
            // DOWNLOADING items.
            cache.setStatus(key, CacheItem.Status.QUEUED);

            // mkdirs creates the cache directory and any parents. When they already exist it
            // returns false, and that result is not checked.
            new File(cache.getDirectory()).mkdirs();

            String tempPathname = cache.getTempPath(key);
            cache.setTempPath(key, tempPathname);

            // Start the download
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.dorvenex.pd.extra.FROM_URI", key);
            intent.putExtra("com.dorvenex.pd.extra.TO_PATH", cache.getPath(key));
            intent.putExtra("com.dorvenex.pd.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.dorvenex.pd.extra.AUTOPLAY", autoplay);
            // The download is tagged with the current file as it is at request time. If the
            // current file changes before the download completes, its results are handled as
            // another file's and sent to the updater.
            intent.putExtra("com.dorvenex.pd.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.dorvenex.pd.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.dorvenex.pd.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.dorvenex.pd.extra.OVERWRITE", false);

            ArrayList<String> unacceptableTypes = new ArrayList<String>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.dorvenex.pd.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

            // Start the download foreground
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
            // The foreground count is raised before the downloader starts, so the download is
            // covered from its first broadcast on.
            startService(intent);

            // Membership in the pending set is what later lets the CANCELLED or ERROR handlers, or
            // the updater's results, finish this download and decrement the count.
            addPendingDownload(key);

            return true;
        }

        return false;
    }

    // download requests a download of key without overwriting or autoplay.
    public final boolean download(String key) {
        return requestDownload(key, false, false, null);
    }

    // cancelDownload asks FileDownloader to cancel a queued or running download of key.
    public final void cancelDownload(String key) {
        // Does nothing without a map or with a null or empty key.
        if (cache == null || key == null || key.length() <= 0) {
            return;
        }
        CacheItem.Status status = cache.getStatus(key);
        // Only queued or running downloads are cancelled. For other statuses the call does
        // nothing.
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.dorvenex.pd.FileDownloader.action.CANCEL",
                null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.dorvenex.pd.extra.FROM_URI", key);
            intent.putExtra("com.dorvenex.pd.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.dorvenex.pd.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }
    /// endregion Interface: AudioCacheService

    /// region File Delete Task
    private boolean deleteCacheFile(String filename) {
        // The current file is refused, as are names with no registered map. Either case returns
        // false, so the LOADED handler broadcasts nothing.
        if (filename == null || filename.length() <= 0 ||
                filename.equals(currentFilename)) {
            return false;
        }

        AudioCacheMap map = getCache(filename);
        if (map == null) {
            return false;
        }
        // The other file's map takes this service's callbacks, absorbs the current map's entries
        // through mergeFrom, and replaces it as the live map.
        map.deleteCallback = deleteCallback;
        map.statusListener = statusListener;
        if (map != cache && cache != null) {
            map.mergeFrom(cache);
        }
        cache = map;

        // The merged map is now registered under currentFilename, so the current file's registry
        // entry points at the combined data.
        registerCache(currentFilename, cache);

        // getFileStreamPath resolves the name inside the app's private files directory. The delete
        // runs on a FileDeleteTask, and its result is ignored.
        final File file = getFileStreamPath(filename);
        String filepath = file.getAbsolutePath();

        if (file.exists()) {
            FileDeleteTask.FileDeleteCallback fileDeleteCallback = new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onResult(boolean result) {

                }
            };
            new FileDeleteTask(fileDeleteCallback).execute(filepath);
        }
        // The file is marked not found whether or not it existed, so mergeAndDeleteLater will not
        // merge it again.
        markFileNotFound(this, filename);

        // Only the old name is unregistered; the same map object stays registered under
        // currentFilename.
        registerCache(filename, null);

        return true;
    }
    /// endregion File Delete Task

    /// region Cache Register Handling

    // deleteItem deletes the downloaded file of key from disk and marks the item as
    // not downloaded and ready.
    // Returns false if there is no cache, no connectivity or the key is not downloaded.
    public final boolean deleteItem(final String key) {
        // Returns true once a delete is started, or when the file is already gone. The delete's
        // outcome arrives later as a DELETED or ERROR broadcast.
        if (cache == null || key == null || key.length() <= 0) {
            return false;
        }

        if (!ConnectivityChecker.isConnected()) {
            return false;
        }

        final String path;
        if (cache.isDownloaded(key)) {
            path = cache.getPath(key);
        } else {
            return false;
        }

        if (path != null && path.length() > 0) {
            File file = new File(path);
            // An existing file is deleted on a FileDeleteTask, and the item is updated only if
            // that succeeds. A file already missing is just marked not downloaded and READY,
            // without a DELETED broadcast.
            if (file.exists()) {
                FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onResult(boolean success) {
                        if (success) {
                            cache.setDownloaded(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);

                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                };

                new FileDeleteTask(callback).execute(path);
            } else {
                cache.setDownloaded(key, false);
                cache.setStatus(key, CacheItem.Status.READY);
            }
        }

        return true;
    }

    /// endregion Cache Register Handling

    /// region Broadcast handlers

    // broadcastStatusChanged broadcasts when a cached item's status changes.
    private void broadcastStatusChanged(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.dorvenex.pd.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name, so receivers compare it against those
        // names.
        intent.putExtra("com.dorvenex.pd.extra.STATUS", status.name());
        intent.putExtra("com.dorvenex.pd.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    // broadcastAlreadyInCache notifies key is already cached.
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dorvenex.pd.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvenex.pd.extra.FROM_URI", key);
        intent.putExtra("com.dorvenex.pd.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    // broadcastDownloading notifies the download of key has started.
    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dorvenex.pd.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvenex.pd.extra.FROM_URI", key);
        intent.putExtra("com.dorvenex.pd.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    // broadcastDownloaded notifies key is downloaded to path.
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dorvenex.pd.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvenex.pd.extra.FROM_URI", key);
        intent.putExtra("com.dorvenex.pd.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dorvenex.pd.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvenex.pd.extra.FROM_URI", key);
        intent.putExtra("com.dorvenex.pd.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    // broadcastError broadcasts a generic error where the message is not known.
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dorvenex.pd.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is empty here, which marks a generic error with no known key.
        intent.putExtra("com.dorvenex.pd.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dorvenex.pd.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvenex.pd.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dorvenex.pd.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /// endregion Broadcast handlers

    /// region Updater

    private AudioCacheUpdaterReceiver updaterReceiver;

    /// endregion

    private boolean hasPendingChanges() {
        // The comparison is strict: a change stamped in the same millisecond the save started
        // counts as saved. Example: change 2000 and save 2000 gives false, while change 2001 gives
        // true. Both fields start at 0, so nothing is pending before the first change.
        return lastChangeTime > lastSaveTime;
    }

    /// Private Util
    private void saveIfChanged() {
        // Always targets currentFilename. With no current file, startSaver gets an empty name and
        // does nothing.
        if (hasPendingChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    private void setCurrentFile(String filename, boolean merge) {
        // A file with no registered map gets a new empty map. It is registered under the name
        // before a loader is asked to fill it. With merge true, the previous map's entries are
        // merged into an existing map; with merge false the previous map is left as it is.
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(),
                deleteCallback);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusListener = statusListener;
            if (merge && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        currentFilename = filename;
    }

    /**
     * Static, so it takes the context it writes through. It stores a true flag under the prefix
     * plus the filename; getFileNotFound reads that same key. apply writes the change
     * asynchronously.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(
            "AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }

        final String KEY_FILE_NOT_FOUND = "notfound_";
        editor.putBoolean(KEY_FILE_NOT_FOUND + filename, true);
        editor.apply();
    }

    private static String getFileName(String file) {
        if (file == null) {
            return "";
        } else {
            // The part after the last '/' is kept, or after the last backslash when there is no
            // '/'. Example: "/a/b/song.mp3" gives "song.mp3", and a name with no separator is
            // returned unchanged.
            int index = file.lastIndexOf('/');
            if (index < 0)
                index = file.lastIndexOf('\\');
            if (index >= 0) {
                ++index;
                file = file.substring(index);
            }
        }

        return file;
    }

    public final void switchCurrentFile(String filename) {
        // filename must be non-null, since length is called on it. Switching to the current file
        // again does nothing.
        if (filename.length() <= 0) {
            return;
        }
        if (cache != null) {
            if (filename.equals(currentFilename)) {
                // Already set
                return;
            }

            // With no current file yet, the new file's map is adopted and the in-memory entries
            // are merged into it, so items gathered before any file was chosen are kept.
            if (currentFilename == null || currentFilename.length() <= 0) {
                setCurrentFile(filename, true);
                return;
            }

            // Registering here keeps the outgoing map findable by its name even if startSaver
            // refuses the save because that file is being saved or loaded.
            registerCache(currentFilename, cache);

            // Save the current cache to disk before switching
            saveCache(currentFilename);
        }

        // The new file is adopted without a merge, so the outgoing map's entries stay with their
        // own file. With no map at all, this is the only step taken.
        setCurrentFile(filename, false);
    }

    /**
     * This setter and the three after it do nothing when no map is set, for example after
     * onDestroy has dropped it.
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }
    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressStatus(key, progress, status);
        }
    }

    /**
     * The readers from here on delegate to the live map. Without one they return neutral values:
     * CacheItem.empty(), false or an empty string.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean containsItem(String key) {
        if (cache != null) {
            return cache.containsItem(key);
        } else {
            return false;
        }
    }

    public final boolean isDownloaded(String key) {
        if (cache != null) {
            return cache.isDownloaded(key);
        } else {
            return false;
        }
    }

    public final String getItemPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        } else {
            return "";
        }
    }

    public final String getItemKey(String key) {
        if (cache != null) {
            return cache.getKey(key);
        } else {
            return "";
        }
    }
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    // mergeAndDeleteLater loads the given cache file to merge it into the current cache
    // and delete it, unless it is known to be missing or is the current file.
    public final void mergeAndDeleteLater(String filename) {
        // filename must be non-null. Files recorded as not found, and the current file, are
        // skipped before any loader starts.
        if (filename.length() <= 0 ||
                getFileNotFound(filename) ||
                filename.equals(currentFilename)) {
            return;
        }

        // The load runs without setting loadingFilename, so it does not block or replace a normal
        // load. Its results come back as loader broadcasts carrying MERGE_AND_DELETE.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dorvenex.pd.extra.FILENAME", filename);
        intent.putExtra("com.dorvenex.pd.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Reads the flag written by markFileNotFound. A name never marked, or a null or empty name,
     * reads as false.
     */
    private boolean getFileNotFound(String filename) {
        boolean notFound = false;
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        final SharedPreferences preferences = getSharedPreferences("AudioCacheService",
            Context.MODE_PRIVATE);
        if (preferences != null) {
            final String KEY_FILE_NOT_FOUND = "notfound_";
            notFound = preferences.getBoolean(KEY_FILE_NOT_FOUND + filename, false);
        }
        return notFound;
    }
}
