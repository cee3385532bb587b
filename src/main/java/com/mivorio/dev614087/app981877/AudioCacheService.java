/*
 * Keeps the app's audio cache: an in-memory AudioCacheMap of entries keyed by source URI, tied to
 * a named cache file, with downloading, loading and saving handed to separate helper services
 * through intents and local broadcasts. Clients call the bound API or send action intents.
 * startDownload starts FileDownloader and raises a foreground notification, and inner receivers
 * turn the helpers' replies back into status changes on the current map and into this service's
 * own broadcasts. A static registry holds one map per file name, so switching files either reuses
 * a registered map or creates one and asks the loader to fill it. The fields savingFileName,
 * loadingFileName and activeDownloads track the work in flight, and onCreate must run first
 * because it obtains the broadcast manager and registers the receivers.
 */
package com.mivorio.dev614087.app981877;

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

import com.mivorio.dev614087.app981877.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static registry from cache file name to its map, created on first registerCache as a
     * ConcurrentHashMap; being static, it is shared with the static getCache callers and outlives
     * one service instance.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
     * none of them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so foreground start and progress updates
     * all change the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional extra listener that statusListener forwards each change to after broadcasting; when
     * it is null only the broadcast is sent.
     */
    private StatusListener listener;
    /**
     * Name of the cache file the current map belongs to; empty until a file is selected.
     * startDownload stamps it into each download so replies can be matched against the current map
     * after a switch.
     */
    private String currentFileName = "";
    /** The cache index every audio screen makes current when it binds this service. */
    static final String SCREENS_FILE = "audio_cache.dat";
    /**
     * File name to load once the save in flight ends; the saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and loadFile clears it when it starts that same name itself.
     */
    private String queuedFileName = "";
    /**
     * Name whose save is in flight; saveFile refuses a second save of the same name until a saver
     * reply for it resets this to "".
     */
    private String savingFileName;
    /**
     * Name whose load is in flight; loadFile refuses to start the same name again until a loader
     * reply resets this to "".
     */
    private String loadingFileName;
    /**
     * Compared by hasUnsavedChanges: statusListener stamps lastChangeTime on every status change
     * and only a successful SAVED reply stamps lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Number of downloads holding the foreground notification; incremented per started download,
     * decremented on each finish, cancel or error, and clamped at zero, where the service saves
     * and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Keys with a download in flight; created on first add and set back to null once emptied,
     * which is why every reader tests for null first.
     */
    private Set<String> pendingUrls;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() { return 1024; }

    /**
     * Attached to every map that becomes current; a successful deletion becomes a DELETED
     * broadcast and a failed one an ERROR broadcast whose message names the file path.
     */
    private AudioCacheMap.EntryListener deleteListener = new AudioCacheMap.EntryListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    private AudioCacheMap cache;
    {
        // Runs before the constructor, so cache is non-null from construction, but it has no
        // statusListener until onCreate attaches one.
        cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }

    /**
     * Every status change on the current map stamps lastChangeTime, so the next saveIfChanged
     * writes the map, then sends STATUS_CHANGE with the state's enum name and the key.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            // Notify listeners
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev614087.app981877.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev614087.app981877.extra.STATUS", status.name());
            broadcast.putExtra("com.mivorio.dev614087.app981877.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcast);

            // Reads the field once so the null check and the call use the same reference.
            StatusListener userListener = listener;
            if (userListener != null)
                userListener.onStatusChanged(key, status);
        }
    };

    /**
     * Sent by startDownload when the file is already on disk; it uses the same FROM_URI and
     * TO_PATH extras as DOWNLOADED, so receivers read both alike.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev614087.app981877.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev614087.app981877.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev614087.app981877.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev614087.app981877.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev614087.app981877.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev614087.app981877.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Error with an empty FILE extra and no message, used for loader and saver failures that have
     * no key to report.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev614087.app981877.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev614087.app981877.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Unlike broadcastError, this carries both the failing key and a readable message.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev614087.app981877.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev614087.app981877.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.mivorio.dev614087.app981877.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev614087.app981877.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev614087.app981877.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev614087.app981877.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev614087.app981877.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev614087.app981877.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev614087.app981877.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev614087.app981877.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Strictly greater, so equal stamps count as saved; on a fresh service both are 0 and nothing
     * is saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel onCreate creates on API 26 and later;
     * setOnlyAlertOnce keeps progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true) // don't alert again when the progress is updated
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which need not be currentFileName, since
     * SAVE_CACHE passes the intent's name.
     */
    private void saveCurrent(String filename) {
        saveFile(filename, cache);
    }

    /**
     * Used on teardown and when the last download ends; it writes only when a status changed after
     * the last successful save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCurrent(currentFileName);
        }
    }

    /**
     * Does nothing for a null or empty name or when the same name is already loading. Otherwise it
     * records loadingFileName until a loader reply clears it, and drops the queued name if it was
     * this one.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev614087.app981877.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(queuedFileName)) queuedFileName = "";
        }
    }

    /**
     * An ArraySet stores a key once, so a key added by both startDownload and the DOWNLOADING
     * reply is removed by a single remove.
     */
    private void addPendingUrl(String key) {
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(key);
    }

    final boolean isPending(String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    /**
     * Persists a per-file flag under "notfound_" plus the name in the private preferences file
     * "AudioCacheService"; apply writes it in the background. mergeAndDelete reads it through
     * isNotFound to skip that file afterwards.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for a flag never set.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return false;
    }

    /**
     * Registers the map under the name before starting AudioCacheSaver, whose intent carries only
     * the name. It is started through ContextCompat.startForegroundService, which uses the
     * foreground form on API 26 and later.
     */
    private void saveFile(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.mivorio.dev614087.app981877.extra.FILENAME", filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no map registered for the name, a fresh map is made current, registered, and a load is
     * started that may fill it; in that branch the old map's entries are not merged even when
     * merge is true. With a registered map, listeners are moved onto it and the old map is
     * optionally merged in.
     */
    private void selectFile(String filename, boolean merge) {
        // Select the new file
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            // Register new cache
            registerCache(filename, cache);
            // Load existing file, may change cache contents
            loadFile(filename);
        } else {
            // Set listeners for new cache
            newCache.entryListener = deleteListener;
            newCache.statusListener = statusListener;
            // Merge in previously cached values
            if (merge && cache != null && newCache != cache) newCache.mergeFrom(cache);
            // Use new cache
            cache = newCache;
        }
        // Set current filename
        currentFileName = filename;
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    /**
     * Counted before startForeground; the same notification id is reused by the progress updates,
     * so those replace this notification rather than adding another.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onLowMemory() { super.onLowMemory(); }

    @Override
    public void onTaskRemoved(Intent rootIntent) { super.onTaskRemoved(rootIntent); }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true lets onRebind() be called when new clients bind
        return true;
    }

    @Override
    public void onCreate() {
        // Order matters: broadcastManager must exist before the receivers below register with it.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.setContext(this);
        File cacheRoot = getExternalFilesDir(null);
        // Static, so it sets the directory for every map. It uses the external app files directory
        // when available, otherwise internal storage, each with an "audio_cache" subfolder.
        AudioCacheMap.cacheDirectory = new File(cacheRoot != null ? cacheRoot : getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // API 26 and later need the channel before a notification can be shown on it; it is low
        // importance, hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Setup our channel
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The initializer already made a map; this covers a map that was nulled or is the shared
        // EMPTY map, then attaches the status listener so changes are broadcast.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache =  new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        cache.statusListener = statusListener;

        // Each receiver is created once per instance; onDestroy unregisters it and nulls the
        // field.
        if (downloaderReceiver == null) {
            // Create filter for listening for download file broadcast
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app981877.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev614087.app981877.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev614087.app981877.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev614087.app981877.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app981877.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register receiver
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            // Create filter for listening for file save broadcasts
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app981877.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev614087.app981877.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app981877.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register receiver
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, which also gives savingFileName a non-null value.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // Create filter for listening for file load broadcasts
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app981877.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev614087.app981877.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev614087.app981877.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app981877.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // Create filter for listening for updater broadcasts
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app981877.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev614087.app981877.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app981877.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter); // Register receiver
        }
    }

    @Override
    public void onDestroy() {
        // Remove receiver for the file downloaded broadcast
        if (downloaderReceiver != null) {
            // Unregistering comes before the final save and before the map is detached, so no
            // helper reply lands on a map being torn down.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Remove receiver for the save broadcast
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        // Remove receiver for the load broadcast
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // Remove receiver for the cache updater broadcasts
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save cache before we go
        saveIfChanged();

        // The map may stay in the static registry after this service is gone, so its listeners are
        // detached to stop it calling back into this instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.entryListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; START and SET_ITEM are accepted but do nothing.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev614087.app981877.AudioCache.action.START")) {
            // Service initialization, nothing else to do
        } else if (action.equals("com.mivorio.dev614087.app981877.AudioCache.action.SAVE_CACHE")) {
            // Save existing cache for a filename
            String filename = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file; if both are empty,
            // saveFile ignores the call.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) filename = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev614087.app981877.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only when a status changed after the last
            // successful save.
            if (!onlyIfChanged || hasUnsavedChanges()) saveCurrent(filename);
        } else if (action.equals("com.mivorio.dev614087.app981877.AudioCache.action.LOAD_CACHE")) {
            // Load existing cache, if any, for a filename
            String filename = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) filename = currentFileName;
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev614087.app981877.AudioCache.action.SET_ITEM")) {
            // Setting an item is not handled here
        } else if (action.equals("com.mivorio.dev614087.app981877.AudioCache.action.DOWNLOAD")) {
            // Download the specified audio file
            String key = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev614087.app981877.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev614087.app981877.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev614087.app981877.extra.AUTOPLAY_INTENT");
            // OVERWRITE, AUTOPLAY and the optional AUTOPLAY_INTENT are passed straight to
            // startDownload.
            startDownload(key, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.mivorio.dev614087.app981877.AudioCache.action.DELETE")) {
            // Delete file
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev614087.app981877.extra.FROM_URI"));
        }

        // START_NOT_STICKY: the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    // Merge cache for filename and delete file or record not found if file doesn't exist
    // ** NOTE ** Should only be called from the UI thread
    public final void mergeAndDelete(String filename) {
        // Skips names already marked not found and the current file. The MERGE_AND_DELETE flag
        // makes the loader's reply take the merge branch of AudioCacheLoaderReceiver instead of
        // replacing the current map.
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev614087.app981877.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev614087.app981877.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    // Mark file as current, selecting the file if required
    // ** NOTE ** Should only be called from the UI thread
    public final void setCurrentFile(String filename) {
        // Example: current "a.dat", switching to "b.dat" reaches the last branch, where the map
        // for "a.dat" is registered and saved under "a.dat" before "b.dat" is selected, so entries
        // gathered for "a.dat" are kept.
        if (filename.length() > 0) {
            if (cache == null) {
                // The cache is null, select the new file
                selectFile(filename, false); // No merging to do, cache is null currently
            } else if (filename.equals(currentFileName)) {
                // Nothing to do, already the current cache
            } else if (currentFileName == null || currentFileName.length() <= 0) {
                // Currently no current file name, use existing cache and merge it
                selectFile(filename, true);
            } else {
                // Flush current cache
                flushCurrent();

                // Select the new file
                selectFile(filename, false); // No merging, the current cache has been flushed
            }
        }
    }

    // Flush current cache to the registered cache for the current file and save it
    private void flushCurrent() {
        // The explicit register still records the map when saveFile returns early because a save
        // of this name is already in flight.
        registerCache(currentFileName, cache);
        saveCurrent(currentFileName);
    }

    /**
     * Like the setters below, it does nothing once onDestroy has nulled the map; status changes
     * made through it reach statusListener and mark unsaved changes.
     */
    public final void setStatus(String key, CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setSize(String key, int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    public final void setSizeAndStatus(String key, int size, CacheState status) {
        if (cache != null) {
            cache.setSizeAndStatus(key, size, status);
        }
    }

    public final void setFinished(String key, boolean finished) {
        if (cache != null) {
            cache.setFinished(key, finished);
        }
    }

    public final boolean download(String key) {
        // Plain download: keeps an existing cached file and neither autoplays nor passes an
        // intent.
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true if the key is already pending, is already cached with its file on disk, or a
     * download was started. Returns false for a null or empty key, a null cache, or no network.
     * overwrite only skips the already-cached check; FileDownloader always gets OVERWRITE false.
     * The foreground notification is started only when a download is started.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
        if (isPending(key)) return true; // Don't overwrite
        if (cache != null && key != null && key.length() > 0) {
            if (!overwrite && cache.isAvailable(key)) {
                String path = cache.getFilePath(key);
                // An entry marked available whose file is gone from disk falls through to a fresh
                // download.
                if (new File(path).exists()) {
                    cache.setStatus(key, CacheState.READY);
                    // Broadcast message the file is already in the cache
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }

            // With no network, nothing is changed and false is returned.
            if (NetworkState.isConnected()) {
                // QUEUED until FileDownloader reports DOWNLOADING; each status change also marks
                // the map as needing a save.
                cache.setStatus(key, CacheState.QUEUED);
                // Make sure cache directory exists
                new File(cache.getCacheDirectory()).mkdirs();
                // Create it's file name
                String path = cache.createFilePath(key);
                // Set it's file name
                cache.setFilePath(key, path);

                // Start the file download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev614087.app981877.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev614087.app981877.extra.TO_PATH", cache.getFilePath(key));
                intent.putExtra("com.mivorio.dev614087.app981877.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev614087.app981877.extra.AUTOPLAY", autoPlay);
                // Tags the download with the cache file it was started for, so replies can tell
                // whether they belong to the current map.
                intent.putExtra("com.mivorio.dev614087.app981877.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev614087.app981877.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) intent.putExtra("com.mivorio.dev614087.app981877.extra.AUTOPLAY_INTENT", pendingIntent);
                intent.putExtra("com.mivorio.dev614087.app981877.extra.OVERWRITE", false);

                // Reject HTML responses
                final ArrayList<String> unacceptable = new ArrayList<String>(); {
                    unacceptable.add("text/html");
                }
                // Asks the downloader to refuse responses typed text/html, the only type in the
                // list.
                intent.putStringArrayListExtra("com.mivorio.dev614087.app981877.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // Make this a foreground service
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // The notification is raised and activeDownloads counted before the downloader
                // starts, and the key is marked pending so the finishing reply decrements the
                // count.
                startService(intent);
                addPendingUrl(key);
                return true;
            }

        }

        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled, and this only sends the request; the state
     * changes when FileDownloader replies CANCELLED.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheState status = cache.getStatus(key);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                // Cancel file download
                final Intent intent =
                        new Intent("com.mivorio.dev614087.app981877.FileDownloader.action.CANCEL",
                                null,
                                getApplicationContext(),
                                FileDownloader.class);

                intent.putExtra("com.mivorio.dev614087.app981877.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev614087.app981877.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev614087.app981877.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any available entry, even with an empty path, where nothing changes. On
     * success, finished is cleared, the status becomes READY and DELETED is broadcast; on failure
     * an error message is sent. A file already missing gets the reset without a broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache != null && key != null && key.length() > 0 && cache.isAvailable(key)) {
            final String path = cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // Asynchronously delete the file
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cache.setFinished(key, false);
                                cache.setStatus(key, CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // Set the status immediately, there is no file to delete
                    cache.setFinished(key, false);
                    cache.setStatus(key, CacheState.READY);
                }
            }
            return true;
        }

        // Parameters or cache state are not valid
        return false;
    }

    /**
     * Like the other getters, it falls back to false, "" or CacheItem.empty() when there is no
     * map.
     */
    public final boolean hasEntry(String key) { return cache != null && cache.hasEntry(key); }

    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }

        return CacheItem.empty();
    }

    public final String getCacheDirectory() {
        if (cache != null) return cache.getCacheDirectory();
        return "";
    }

    public final boolean isAvailable(String key) { return cache != null && cache.isAvailable(key); }

    public final String getFilePath(String key) { return cache != null ? cache.getFilePath(key) : ""; }

    public final String getFileName(String key) { return cache != null ? cache.getFileName(key) : ""; }

    /**
     * A null map removes the registration; a null or empty name is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String filename) {
        // Null for a null or empty name, before any registration, or when nothing is registered
        // under the name.
        return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
    }

    /**
     * Handles AudioCacheLoader replies of two kinds: ordinary loads, which apply only to the
     * current file, and merge-and-delete loads started by mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app981877.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Loaded file might be the current or a new one
                String filename = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app981877.extra.MERGE_AND_DELETE", false);
                    boolean broadcast = false;
                    if (mergeAndDelete) {
                        // Merge the current cache into the loaded one and delete the loaded file
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            // The loaded map is looked up by name in the static registry; if none
                            // is found, nothing is merged and no LOADED broadcast is sent.
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                // Merge in previously cached values if loaded cache and current cache are not the same object
                                if (newCache != null) {
                                    // Set merged cache to current cache
                                    newCache.entryListener = deleteListener;
                                    newCache.statusListener = statusListener;
                                    // The current map's entries go into the loaded map, which then
                                    // becomes current and is registered under the current name, so
                                    // the other file's contents are absorbed into the current
                                    // file.
                                    if (newCache != cache && cache != null) newCache.mergeFrom(cache);
                                    cache = newCache;
                                    registerCache(currentFileName, cache);
                                }

                                // Delete the loaded file
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(path);
                                }

                                // Mark the loaded file as gone and remove its registration
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) caches.remove(filename);
                                broadcast = true;
                            }
                        }

                        if (broadcast) {
                            // Stamping the change time makes the next saveIfChanged write the
                            // merged contents under the current name.
                            lastChangeTime = System.currentTimeMillis(); // So status changes are saved
                            // Notify listeners we've loaded the file
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Reselecting with merge picks up the map the loader registered and merges
                        // the entries gathered meanwhile into it. A load of some other file only
                        // clears loadingFileName and broadcasts nothing.
                        if (filename.equals(currentFileName)) {
                            // Reselect the current file to merge in new cache values
                            selectFile(filename, true);

                            // Clear queued file, no longer needed
                            if (filename.equals(queuedFileName)) queuedFileName = "";
                            lastChangeTime = System.currentTimeMillis(); // So status changes are saved
                            // Notify listeners we've loaded the file
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        } else if (filename.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app981877.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the name being loaded is reported as cancelled; other names are ignored.
                String filename = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev614087.app981877.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.FILENAME");
                // Mark file not found so we don't check again
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app981877.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev614087.app981877.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.FILENAME");
                // Merge-and-delete failures are dropped silently; only an ordinary load of the
                // tracked name is reported.
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app981877.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Any reply for the tracked save clears savingFileName and then starts the queued load, if
     * any; replies for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app981877.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Set only on SAVED, so a cancelled or failed save leaves the changes unsaved
                    // and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev614087.app981877.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev614087.app981877.extra.FILENAME", filename);
                    // Relays the helper's reply as this service's own SAVED broadcast with the
                    // same file name.
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";

                    // Load any queued file
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev614087.app981877.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev614087.app981877.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts when a download
     * finishes for a cache file that is not current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app981877.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev614087.app981877.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev614087.app981877.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // send throws CanceledException when the PendingIntent was
                                // cancelled; the autoplay is then just skipped.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay request is no longer wanted
                            }
                        }
                    }
                    // Only pending keys count toward activeDownloads; other keys only get the
                    // DOWNLOADED broadcast.
                    if (isPending(key)) {
                        pendingUrls.remove(key);
                        if (pendingUrls != null && pendingUrls.isEmpty()) pendingUrls = null;
                        // Notify others of the downloaded and updated file
                        broadcastDownloaded(key, filePath);
                        // Stop ?
                        activeDownloads--;
                        // Clamped at zero; the last finished download saves pending changes, and
                        // stopForeground(true) also removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Notify others of the downloaded and updated file
                        broadcastDownloaded(key, filePath);
                    }
                }
            } else if ("com.mivorio.dev614087.app981877.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates do the same pending bookkeeping as SAVED but send
                // no broadcast.
                String key = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls != null && pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        // Stop ?
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app981877.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls != null && pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        // Stop ?
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // isCurrent is worked out once per reply from the file name startDownload stamped into
            // the download.
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFileName);
            if ("com.mivorio.dev614087.app981877.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Downloading, so mark our local cache map
                String key = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Ignore a non-current cache if the current one doesn't have the entry
                    if (isCurrent || cache.hasEntry(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.TO_PATH");
                        cache.setStatus(key, CacheState.DOWNLOADING);

                        // Add to pending so the completion is tracked
                        addPendingUrl(key);

                        // Notify others of the download
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev614087.app981877.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev614087.app981877.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.mivorio.dev614087.app981877.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.mivorio.dev614087.app981877.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Downloaded, so mark our local cache map
                String key = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Ignore a non-current cache if the current one doesn't have the entry
                    if (isCurrent || cache.hasEntry(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.TO_PATH");
                        // finished is set before the status change, so listeners reacting to
                        // DOWNLOADED already see the entry as finished.
                        cache.setFinished(key, true);
                        cache.setStatus(key, CacheState.DOWNLOADED);

                        // Autoplay the file if they requested
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev614087.app981877.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev614087.app981877.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay request is no longer wanted
                                }
                            }
                        }

                        // Whether this download counts toward the foreground downloads
                        boolean countsTowardForeground = isCurrent || isPending(key);
                        // Remove from our pending list as there will be no further updates
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls != null && pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        // Notify others of the download
                        broadcastDownloaded(key, path);

                        if (countsTowardForeground) {
                            // Stop ?
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a download tagged with another cache file, AudioCacheUpdater records it
                    // in that file's saved cache; this happens whether or not the current map also
                    // held the key.
                    if (!isCurrent) {
                        // Update the saved cache
                        String cacheFileName = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.AUDIO_CACHE_FILENAME");
                        if (cacheFileName != null && cacheFileName.length() > 0) {
                            if (key != null && key.length() > 0) {
                                String filePath = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.TO_PATH");
                                if (filePath != null && filePath.length() > 0) {
                                    Intent updateIntent = new Intent(
                                            "com.mivorio.dev614087.app981877.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class);
                                    // All original extras are carried over, including AUTOPLAY and
                                    // AUTOPLAY_INTENT, then KEY and PATH are added for the
                                    // updater.
                                    updateIntent.putExtras(intent.getExtras());
                                    updateIntent.putExtra("com.mivorio.dev614087.app981877.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                                    updateIntent.putExtra("com.mivorio.dev614087.app981877.extra.KEY", key);
                                    updateIntent.putExtra("com.mivorio.dev614087.app981877.extra.PATH", filePath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app981877.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Ignore a non-current cache if the current one doesn't have the entry
                    if (isCurrent || cache.hasEntry(key)) {
                        // Both counts default to 0 when the extras are missing.
                        long bytesDownloaded = intent.getLongExtra("com.mivorio.dev614087.app981877.extra.PROGRESS_BYTES", 0);
                        long sizeInBytes = intent.getLongExtra("com.mivorio.dev614087.app981877.extra.TOTAL_BYTES", 0);
                        // Show the file name part of the path
                        String path = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.TO_PATH");
                        String title = "";
                        if (path != null) {
                            title = path;
                            // Takes the text after the last '/', or failing that the last '\\';
                            // for "/d/audio_cache/a1.mp3" the title is "a1.mp3", and a path with
                            // neither separator is shown whole.
                            int index = path.lastIndexOf('/');
                            if (index < 0) index = path.lastIndexOf('\\');
                            if (index >= 0) {
                                title = title.substring(index + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int)sizeInBytes, (int)bytesDownloaded, false)
                                .build();
                        // Same id as the foreground notification, so this updates it in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev614087.app981877.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Ignore a non-current cache if the current one doesn't have the entry
                    if (isCurrent || cache.hasEntry(key)) {
                        // The entry is marked CANCELLED even when the download does not count
                        // toward the foreground total.
                        cache.setStatus(key, CacheState.CANCELLED);
                        if (isCurrent || isPending(key)) {
                            // Remove from our pending list as there will be no further updates
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls != null && pendingUrls.isEmpty()) pendingUrls = null;
                            }
                            // Stop ?
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app981877.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Ignore a non-current cache if the current one doesn't have the entry
                    if (isCurrent || cache.hasEntry(key)) {
                        cache.setStatus(key, CacheState.ERROR);

                        // A present message is sent in the FILE extra of the ERROR broadcast;
                        // without one, the generic error is sent.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev614087.app981877.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev614087.app981877.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // Same pending and foreground bookkeeping as a finished or cancelled
                        // download.
                        if (isCurrent || isPending(key)) {
                            // Remove from our pending list as there will be no further updates
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls != null && pendingUrls.isEmpty()) pendingUrls = null;
                            }
                            // Stop ?
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
