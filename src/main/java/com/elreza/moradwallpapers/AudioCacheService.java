/*
 * Keeps a map from remote audio URIs to downloaded files and drives the download, save, load and
 * update work through separate services whose results come back as local broadcasts. Requests
 * arrive as onStartCommand actions or as direct calls from bound clients. Each item status change
 * stamps lastChangeTime and is rebroadcast to the UI and to an optional bound listener. Each
 * started download raises activeDownloads and holds the service in the foreground until a matching
 * downloader or updater result brings the count to zero, which saves the cache if it changed.
 * Cache maps are shared through a static table keyed by cache file name, and a load of a file that
 * is being saved waits until that save reports back.
 */
package com.elreza.moradwallpapers;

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

// Cache system for storing downloaded audio files
public class AudioCacheService extends Service implements AudioCacheController {

    // UI broadcaster
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file the current map belongs to, empty until switchCache sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it when their intent carries no name, and
     * saveIfChanged writes to it. download() tags each downloader intent with it so results can be
     * matched to the cache they were meant for.
     */
    String currentFileName = "";
    // Map of all audio cache objects
    private static Map<String, AudioCacheMap> caches;
    /**
     * Name of the cache file a loader is working on, or empty. startLoad refuses a second load
     * under the same name while it is set, and only loader results carrying this name clear it.
     */
    private String loadingFileName;
    /**
     * Name of the cache file a saver is writing, or empty. startSaver refuses a second save of
     * that name while it is set, and startLoad queues a load of it. The saver receiver acts only
     * on results that carry this exact name.
     */
    private String savingFileName;
    /**
     * Set by startLoad while the same file is being saved. When non-empty after a save finishes,
     * startLoad is called with it.
     */
    private String queuedFileName = "";
    /**
     * Both timestamps are in milliseconds. The cache counts as changed when lastChangeTime >
     * lastSaveTime. For example, a change at 1000 and a save at 900 means a save is needed.
     * lastSaveTime is when the last completed save started, so a change made while it ran
     * still counts as unsaved.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Set by startSaver just before the saver starts and copied into lastSaveTime only on a
     * matching SAVED. A cancelled or failed save leaves lastSaveTime unchanged, so the cache still
     * counts as changed.
     */
    private long savingStartTime;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so progress updates and each new
     * foreground start all change the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    // Downloader broadcast receiver
    private FileDownloaderReceiver downloaderReceiver;
    // Done saving broadcast receiver
    private AudioCacheSaverReceiver saverReceiver;
    // Done loading broadcast receiver
    private AudioCacheLoaderReceiver loaderReceiver;
    // Done updating file broadcast receiver
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Counts outstanding downloader results that hold the service in the foreground. It is raised
     * once per downloader that download() starts. It is lowered on a matching
     * DOWNLOADED, CANCELLED or ERROR, or on updater completion. It is clamped at zero, and
     * reaching zero saves and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * URIs that have a downloader in flight, or null when there are none. Every removal resets it
     * to null once it empties, which is why each check tests for null first. download() returns
     * early for a URI in this set, so a tracked URI is not handed to a second downloader.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional listener from a bound client, called after the STATUS_CHANGE broadcast for each
     * status change; null means no callback.
     */
    private AudioCacheController.AudioCacheListener cacheListener;

    // Deletion listener broadcasts the result of file deletions
    private AudioCacheMap.FileDeleteListener deleteListener = (fromUri, path, deleted) -> {
        // Turns the map's report of a file removal into either a DELETED broadcast or an error
        // broadcast whose message names the path that could not be removed.
        if (deleted) {
            broadcastDeleted(fromUri, path);
        } else {
            broadcastErrorMessage(fromUri,
                    getString(R.string.unable_to_delete_file, path));
        }
    };

    // Current cache
    AudioCacheMap currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);

    /**
     * The most items a cache map keeps before the least recently used one goes.
     */
    static int getCacheCapacity() {
        // Every map this service creates for itself uses this same capacity: the one from the
        // field initializer, the one from onCreate and the one from switchCache.
        return 1024;
    }

    /**
     * Attached to every map made current here. Stamping lastChangeTime makes isChangedSinceSave
     * true, so the next saveIfChanged writes the cache. The status is then broadcast and finally
     * forwarded to the bound listener, if there is one.
     */
    private AudioCacheController.AudioCacheListener statusListener =
            (fromUri, status) -> {
                lastChangeTime = System.currentTimeMillis();
                broadcastStatusChange(fromUri, status);
                if (cacheListener != null) {
                    cacheListener.onStatusChanged(fromUri, status);
                }
            };
    // Counts the active downloads and shows the foreground notification
    private void startForegroundNotification(Notification notification) {
        // Raised once per call and lowered by the receivers when that download ends.
        // startForeground reuses the same notification id, so several downloads running at once
        // share one notification instead of stacking.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Asks the updater to mark the item as downloaded in another cache file
    private void startSetDownloaded(String cacheFileName, String fromUri, String path, Intent source) {
        // All three values must be non-empty; otherwise no request is sent to the updater.
        if (cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.elreza.moradwallpapers.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            // Copying the source extras first hands the updater everything the downloader
            // broadcast carried, such as AUTOPLAY and AUTOPLAY_INTENT. The three puts that follow
            // then override any extras of the same name.
            if (source != null) {
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("com.elreza.moradwallpapers.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            intent.putExtra("com.elreza.moradwallpapers.extra.KEY", fromUri);
            intent.putExtra("com.elreza.moradwallpapers.extra.PATH", path);
            // ContextCompat starts it as a foreground service on Android O and later, and as a
            // plain started service on earlier versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Stores or drops a map in the static table that every instance of this service shares. A null
     * or empty name does nothing. A null map removes the entry instead of storing it, which
     * matters because ConcurrentHashMap rejects null values. The table is created on first use.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Writes a true flag under the key "notfound_" plus the file name into the private preferences
     * file "AudioCacheService", and apply() writes it to disk asynchronously. An empty or null
     * name is ignored. It is called after a merge-and-delete load and after a merge-and-delete
     * FILE_NOT_FOUND.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name that is already being saved. Such a
     * second request is dropped rather than queued.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null &&
                !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map goes into the static table under the file name before the saver starts, so
            // the table already holds it when the saver runs.
            putCache(fileName, cache);
            intent.putExtra("com.elreza.moradwallpapers.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Taken before the saver is launched, so a status change made while the save runs gets
            // a later timestamp and still counts as unsaved after SAVED.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for an empty name, before any map has been stored, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        return fileName != null && fileName.length() > 0 && caches != null ?
                caches.get(fileName) : null;
    }

    private void broadcastStatusChange(String fromUri, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.moradwallpapers.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The enum name is sent as text, so a receiver can rebuild it with valueOf, as the
        // SET_ITEM action does.
        intent.putExtra("com.elreza.moradwallpapers.extra.STATUS", status.name());
        intent.putExtra("com.elreza.moradwallpapers.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the same ERROR action as broadcastErrorMessage, but with an empty FILE extra and no
     * ERROR_MESSAGE, so listeners only learn that something failed. It is used for saver and
     * loader failures and for downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elreza.moradwallpapers.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.moradwallpapers.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the current map under currentFileName. startSaver makes it a no-op while
     * currentFileName is empty or while that file is already being saved.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Tells listeners that no download was needed, and gives the path of the file that already
     * exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.moradwallpapers.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.moradwallpapers.extra.FROM_URI", fromUri);
        intent.putExtra("com.elreza.moradwallpapers.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With lastChangeTime 1500 and lastSaveTime 1500 nothing is unsaved; any later status change
     * pushes lastChangeTime past it and makes this true.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder built around this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating the notification channel (if necessary)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" has to match the id the notification builder uses.
            // Channels exist only from Android O, so older versions skip this. The channel is low
            // importance, hidden on the lock screen, and has no badge, lights or vibration.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Starting the current cache
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            // Reached only when the map is null or EMPTY, since the field initializer normally
            // provides one.
            currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);
        }
        // Attaching the listener here makes status changes of the starting map update
        // lastChangeTime and reach the broadcasts.
        currentCache.statusListener = statusListener;
        // Creating the downloader receiver
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elreza.moradwallpapers.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.elreza.moradwallpapers.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.elreza.moradwallpapers.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.elreza.moradwallpapers.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.elreza.moradwallpapers.FileDownloader.broadcast.ERROR");
            // Each filter includes CATEGORY_DEFAULT because an intent matches only if every
            // category it carries is also in the filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        // Creating the saver receiver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elreza.moradwallpapers.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.elreza.moradwallpapers.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.elreza.moradwallpapers.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // An empty name matches no real file, so startSaver and startLoad accept the first
                // request for any name; loadingFileName is reset the same way below.
                savingFileName = "";
            }
        }
        // Creating the loader receiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elreza.moradwallpapers.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.elreza.moradwallpapers.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.elreza.moradwallpapers.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.elreza.moradwallpapers.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        // Creating the updater receiver
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elreza.moradwallpapers.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.elreza.moradwallpapers.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.elreza.moradwallpapers.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Used for downloader errors that carry a message and for failed deletions; the URI goes in
     * FILE.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.moradwallpapers.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.moradwallpapers.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elreza.moradwallpapers.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers are unregistered first, so no downloader, saver, loader or updater result reaches
     * this instance during teardown. Each tracked name is reset together with its receiver.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver runs as its own service, so a last save of an unsaved current map can still be
        // started here after the receivers are gone. This instance then does not hear its result.
        saveIfChanged();

        // The map can stay in the static table after this instance ends, so its listeners are
        // cleared to stop it calling back into a destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Unlike saveIfChanged, this ignores the change timestamps; only startSaver's own checks
     * apply.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * These setters forward to the current map and do nothing once onDestroy has cleared it.
     */
    public final void setProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    public final void setProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START needs no handling here, because starting the service already runs onCreate, which
        // registers the receivers and prepares the current map.
        if (action.equals("com.elreza.moradwallpapers.AudioCache.action.START")) {

        } else if (action.equals("com.elreza.moradwallpapers.AudioCache.action.SAVE_CACHE")) {
            // Action when saving the cache

            String fileName = intent.getStringExtra("com.elreza.moradwallpapers.extra.FILENAME");
            // A missing or empty name falls back to currentFileName; if both are empty, the save
            // or load below does nothing.
            if ((fileName == null || fileName.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.elreza.moradwallpapers.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves whenever startSaver's
            // checks allow. With it set, a change at 2000 after a save at 1800 is saved, while a
            // change at 1700 is not.
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCache(fileName);
            }

        } else if (action.equals("com.elreza.moradwallpapers.AudioCache.action.LOAD_CACHE")) {
            // Action when loading the cache

            String fileName = intent.getStringExtra("com.elreza.moradwallpapers.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            startLoad(fileName);

        } else if (action.equals("com.elreza.moradwallpapers.AudioCache.action.SET_ITEM")) {
            // Action when setting an item: only the extras that the intent carries are set

            String fromUri = intent.getStringExtra("com.elreza.moradwallpapers.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                String status = intent.getStringExtra("com.elreza.moradwallpapers.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a CacheStatus
                    // constant, so STATUS must be an exact enum name.
                    setStatus(fromUri, CacheItem.CacheStatus.valueOf(status));
                }
                // hasExtra keeps a missing PROGRESS from resetting the item to the default of 0;
                // PINNED is guarded the same way.
                if (intent.hasExtra("com.elreza.moradwallpapers.extra.PROGRESS")) {
                    setProgress(fromUri, intent.getIntExtra("com.elreza.moradwallpapers.extra.PROGRESS", 0));
                }
                if (intent.hasExtra("com.elreza.moradwallpapers.extra.PINNED")) {
                    setPinned(fromUri, intent.getBooleanExtra("com.elreza.moradwallpapers.extra.PINNED", false));
                }
            }

        } else if (action.equals("com.elreza.moradwallpapers.AudioCache.action.DOWNLOAD")) {
            // Action when downloading an item

            String fromUri = intent.getStringExtra("com.elreza.moradwallpapers.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elreza.moradwallpapers.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elreza.moradwallpapers.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elreza.moradwallpapers.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped here, so callers on this path learn the outcome only
            // from the broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.elreza.moradwallpapers.AudioCache.action.DELETE")) {
            // Action when deleting an item

            String fromUri = intent.getStringExtra("com.elreza.moradwallpapers.extra.FROM_URI");
            deleteCache(fromUri);

        }

        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start intents are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The notification is ongoing and alerts only once, so the many progress updates neither
        // let the user swipe it away nor alert on each update.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so adding a URI again on the DOWNLOADING broadcast after
     * download() already added it is harmless.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns true when the URI is already pending, when a downloaded file still exists on disk,
     * or when a downloader was launched. Returns false for a null current map, an empty URI, or no
     * network. An entry marked downloaded whose file is gone falls through to a new download, and
     * so does any entry when overwrite is set.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        boolean queued = false;
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && currentCache.isDownloaded(fromUri)) {
                String existingPath = currentCache.getFilePath(fromUri);
                File file = new File(existingPath);
                // Example: an entry marked downloaded whose file still exists returns true, is set
                // to READY and is announced as already in cache, without touching the network.
                if (file.exists()) {
                    queued = true;
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, existingPath);
                    return queued;
                }
            }
            // With no network the status stays unchanged and nothing is started, so the caller
            // gets false.
            if (NetworkUtils.isAvailable()) {
                queued = true;
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                File folderPath = new File(currentCache.getDirectory());
                // Creates the cache directory and any missing parents before the downloader writes
                // into it.
                folderPath.mkdirs();
                // The generated name is stored in the map first and the destination is then read
                // back through getFilePath, so the downloader writes exactly where the map will
                // look for the file.
                String filePath = currentCache.generateFileName(fromUri);
                currentCache.setFileName(fromUri, filePath);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.elreza.moradwallpapers.extra.FROM_URI", fromUri);
                downloader.putExtra("com.elreza.moradwallpapers.extra.TO_PATH", currentCache.getFilePath(fromUri));
                downloader.putExtra("com.elreza.moradwallpapers.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.elreza.moradwallpapers.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current now. If the cache is
                // switched before the result arrives, the receiver sees a different name and hands
                // the result to the updater for this file.
                downloader.putExtra("com.elreza.moradwallpapers.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloader.putExtra("com.elreza.moradwallpapers.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloader.putExtra("com.elreza.moradwallpapers.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloader.putExtra("com.elreza.moradwallpapers.extra.OVERWRITE", overwrite);
                ArrayList<String> invalidMimeTypes = new ArrayList<String>();
                invalidMimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.elreza.moradwallpapers.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
                // The counter is raised and the URI marked pending only after the downloader has
                // been asked to start. The downloader and updater result receivers undo each of
                // these.
                startService(downloader);
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                addPendingDownload(fromUri);
            }
        }
        return queued;
    }

    /**
     * A plain download, with no overwrite and no autoplay.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true as soon as the entry is marked downloaded and the network is available, before
     * the asynchronous delete has finished. Offline it does nothing and returns false. With an
     * empty stored path it still returns true but changes nothing. If the file is already gone,
     * the entry is just marked not downloaded and READY, with no DELETED broadcast.
     */
    public final boolean deleteCache(String fromUri) {
        boolean deleted = false;
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (!NetworkUtils.isAvailable()) {
                // Do nothing if not available
            } else if (currentCache.isDownloaded(fromUri)) {
                deleted = true;
                final String path = currentCache.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The callback marks the entry not downloaded and READY only when the file
                        // was removed. Otherwise it broadcasts an error naming the path, and the
                        // entry stays marked downloaded.
                        new FileDeleteTask(fileDeleted -> {
                            if (fileDeleted) {
                                currentCache.setDownloaded(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    } else {
                        currentCache.setDownloaded(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
            }
        }
        return deleted;
    }
    final boolean isPending(String fromUri) {
        // False for a null URI or when no download is pending, since the set is null whenever it
        // is empty.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }
    /**
     * After onDestroy the accessors below return neutral values: an empty item, false, or an empty
     * string rather than null.
     */
    public final CacheItem getItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean hasEntry(String fromUri) {
        if (currentCache != null) {
            return currentCache.hasEntry(fromUri);
        }
        return false;
    }

    public final boolean isDownloaded(String fromUri) {
        if (currentCache != null) {
            return currentCache.isDownloaded(fromUri);
        }
        return false;
    }

    public final String getFilePath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFilePath(fromUri);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    public final String getFileName(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFileName(fromUri);
        }
        return "";
    }

    /**
     * When the table has no map for the name, an empty map becomes current at once and a loader is
     * started. When the loader's LOADED arrives for this name, switchCache runs again and takes
     * whatever map the table then holds, merging in the current one. When a map is already stored,
     * it becomes current straight away, optionally after taking in the entries of the map it
     * replaces.
     */
    final void switchCache(String fileName, boolean merge) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);
            currentCache.statusListener = statusListener;
            putCache(fileName, currentCache);
            startLoad(fileName);
        } else {
            // Listeners move onto the map being made current, so its changes stamp lastChangeTime
            // and reach this instance.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // Merging is skipped when the stored map is the current one, so a map is not merged
            // into itself.
            if (merge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // The name is switched in both branches, so downloads started before the load ends are
        // already tagged with the new file.
        currentFileName = fileName;
    }

    /**
     * Skipped when the name is empty or the same file is already loading, and queued while the
     * same file is being saved. loadingFileName is cleared again by LOADED, CANCELLED,
     * FILE_NOT_FOUND or ERROR for that name.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            if (fileName.equals(savingFileName)) {
                // The same file is being saved: the saver receiver starts this load when it ends.
                queuedFileName = fileName;
                return;
            }
            // The loader is started as a plain service, unlike the saver and updater, which go
            // through startForegroundService.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elreza.moradwallpapers.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // Starting a queued name directly clears the queue, so the saver receiver does not
            // start it again.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }
    /**
     * Sent both for downloads into the current map and when the updater has stored a download for
     * another cache file.
     */
    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.moradwallpapers.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.moradwallpapers.extra.FROM_URI", fromUri);
        intent.putExtra("com.elreza.moradwallpapers.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations; the FILENAME extra tells listeners which cache
     * file it was.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.moradwallpapers.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.moradwallpapers.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.moradwallpapers.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.moradwallpapers.extra.FROM_URI", fromUri);
        intent.putExtra("com.elreza.moradwallpapers.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load has become current and after a merge-and-delete load has been folded
     * in.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elreza.moradwallpapers.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elreza.moradwallpapers.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    // A bound client hears every status change of the current cache through it
    public final void setCacheListener(AudioCacheController.AudioCacheListener listener) {
        // Passing null removes the callback.
        cacheListener = listener;
    }

    /**
     * Pinning is stored as the downloaded flag, so a pinned item counts as downloaded for
     * download() and deleteCache, and unpinning clears that flag.
     */
    public final void setPinned(String fromUri, boolean pinned) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, pinned);
        }
    }

    /**
     * Turns downloader progress and results into map status changes, UI broadcasts and changes to
     * the foreground counter.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Downloads for the current cache file are always accepted
            String action = intent.getAction();
            String intentFileName = intent.getStringExtra("com.elreza.moradwallpapers.extra.AUDIO_CACHE_FILENAME");
            // A result tagged with another cache file is still accepted when the current map has
            // an entry for its URI. Otherwise it is ignored here, apart from the DOWNLOADED
            // hand-off to the updater.
            boolean downloadFileIsCurrent = intentFileName != null && intentFileName.equals(currentFileName);

            if ("com.elreza.moradwallpapers.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Triggers file downloading broadcast
                String fromUri = intent.getStringExtra("com.elreza.moradwallpapers.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (downloadFileIsCurrent || currentCache.hasEntry(fromUri))) {
                    String path = intent.getStringExtra("com.elreza.moradwallpapers.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // activeDownloads is not raised here; only download() raises it.
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.elreza.moradwallpapers.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.elreza.moradwallpapers.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.elreza.moradwallpapers.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.elreza.moradwallpapers.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // Marks the item downloaded and broadcasts it
                String fromUri = intent.getStringExtra("com.elreza.moradwallpapers.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (downloadFileIsCurrent || currentCache.hasEntry(fromUri)) {
                        String path = intent.getStringExtra("com.elreza.moradwallpapers.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // Autoplay
                        boolean autoplay = intent.getBooleanExtra("com.elreza.moradwallpapers.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elreza.moradwallpapers.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException, which is
                                    // swallowed so the rest of the result handling still runs.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Determines if the file being downloaded is currently active
                        boolean downloadWasActive = downloadFileIsCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);

                        if (downloadWasActive) {

                            // Child downloader (and foreground notification) finished
                            activeDownloads--;
                            // Example: two downloads raise the count to 2. The first result lowers
                            // it to 1 and the service stays in the foreground. The second lowers
                            // it to 0, which saves the cache if it changed and removes the
                            // notification. The clamp keeps extra results from driving the count
                            // below zero.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map also had the URI. If the branch above found
                    // the URI pending, it has already lowered the counter and cleared the URI, so
                    // the updater's SAVED only rebroadcasts. If not, the URI is still pending and
                    // the updater's SAVED lowers the counter instead, so the two results do not
                    // both count it down.
                    if (!downloadFileIsCurrent) {

                        // Downloaded file belongs to another cache file, so the updater stores it there
                        String path = intent.getStringExtra("com.elreza.moradwallpapers.extra.TO_PATH");
                        startSetDownloaded(intentFileName, fromUri, path, intent);
                    }
                }

            } else if ("com.elreza.moradwallpapers.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the progress notification
                String fromUri = intent.getStringExtra("com.elreza.moradwallpapers.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (downloadFileIsCurrent || currentCache.hasEntry(fromUri))) {
                    // Byte counts arrive as longs and are cast to int for the progress bar; a
                    // total of 0 with progress 0 shows no bar.
                    long progress = intent.getLongExtra("com.elreza.moradwallpapers.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.elreza.moradwallpapers.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.elreza.moradwallpapers.extra.TO_PATH");
                    String fileName = "";
                    if (path != null) {
                        // Example: "/sdcard/cache/song.mp3" gives "song.mp3". A path with only
                        // backslashes is split on the last backslash, and a path with neither
                        // separator is shown whole.
                        int index = path.lastIndexOf('/');
                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            fileName = path.substring(index + 1);
                        } else {
                            fileName = path;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Posting under the foreground notification id updates that notification in
                    // place instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.elreza.moradwallpapers.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Marks the item cancelled
                String fromUri = intent.getStringExtra("com.elreza.moradwallpapers.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (downloadFileIsCurrent || currentCache.hasEntry(fromUri))) {
                    // Any accepted result sets the status to CANCELLED, but the counter is lowered
                    // only when the download belongs to the current file or is still pending.
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (downloadFileIsCurrent || isPending(fromUri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Child downloader (and foreground notification) finished
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.elreza.moradwallpapers.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elreza.moradwallpapers.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (downloadFileIsCurrent || currentCache.hasEntry(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.elreza.moradwallpapers.extra.ERROR_MESSAGE");
                    // A non-empty message is passed on with the URI; otherwise a generic error
                    // with no URI is sent.
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(fromUri, message);
                    } else {
                        broadcastError();
                    }
                    if (downloadFileIsCurrent || isPending(fromUri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Child downloader (and foreground notification) finished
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

    /**
     * Saver results are acted on only when their FILENAME equals savingFileName, and others are
     * ignored. Each of SAVED, CANCELLED and ERROR clears savingFileName and starts any load that
     * was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elreza.moradwallpapers.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Saving cache is done and triggers any queued load
                String fileName = intent.getStringExtra("com.elreza.moradwallpapers.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Example: a save starts at 3000 and a status change at 3100 happens while it
                    // runs. After SAVED, lastChangeTime 3100 is above lastSaveTime 3000, so the
                    // cache still counts as changed.
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.elreza.moradwallpapers.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.elreza.moradwallpapers.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    // savingFileName is cleared before the queued load starts; otherwise startLoad
                    // would see the name still being saved and queue it again.
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.elreza.moradwallpapers.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Saving cache is cancelled but still triggers any queued load
                String fileName = intent.getStringExtra("com.elreza.moradwallpapers.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime untouched, so the cache still counts as
                    // changed.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.elreza.moradwallpapers.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Saving cache error still triggers any queued load
                String fileName = intent.getStringExtra("com.elreza.moradwallpapers.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A failed save also leaves lastSaveTime untouched and is reported only as a
                    // generic error.
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain LOADED makes the loaded map current only when its name is
     * still currentFileName. A LOADED with MERGE_AND_DELETE folds the current map into the loaded
     * one and removes the loaded file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elreza.moradwallpapers.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Handles callbacks from AudioCacheLoader after loading has finished
                String fileName = intent.getStringExtra("com.elreza.moradwallpapers.extra.FILENAME");
                boolean merge = false;
                if (intent.getBooleanExtra("com.elreza.moradwallpapers.extra.MERGE_AND_DELETE", false)) {
                    // Only a different file is merged; a merge-and-delete result for the current
                    // file itself does nothing.
                    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                        // Merging current cache into the one being loaded
                        AudioCacheMap loadedCache = getCache(fileName);
                        if (loadedCache != null) {
                            merge = true;
                            loadedCache.deleteListener = deleteListener;
                            loadedCache.statusListener = statusListener;
                            // The loaded map takes in the current map's entries and then replaces
                            // it. It is stored under the current file name, so later saves write
                            // the merged result there.
                            if (loadedCache != currentCache && currentCache != null) {
                                loadedCache.mergeFrom(currentCache);
                            }
                            currentCache = loadedCache;
                            putCache(currentFileName, currentCache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. That copy is deleted in the background, and the result of
                            // the deletion is ignored.
                            File file = getFileStreamPath(fileName);
                            String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(deleted -> {})
                                        .execute(filePath);
                            }
                            // The source file is then flagged in preferences and its map dropped
                            // from the table, so a later getCache for that name returns null.
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0) {
                                if (caches != null) {
                                    caches.remove(fileName);
                                }
                            }
                        }
                    }
                } else {

                    // A plain LOADED for a file that is no longer current is ignored.
                    if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName)) {
                        // Replacing current cache with the one being loaded
                        switchCache(fileName, true);
                        // A queued request for this name is now satisfied, so it is cleared before
                        // a later save could start it again.
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // The freshly loaded map is stamped as changed, so the next saveIfChanged
                        // writes it back under currentFileName.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }

                }
                // The merged map is also stamped as changed, so it gets saved under the current
                // file name.
                if (merge) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                }

            } else if ("com.elreza.moradwallpapers.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.elreza.moradwallpapers.extra.FILENAME");
                // Only the load being tracked is reported and cleared.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }

            } else if ("com.elreza.moradwallpapers.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.elreza.moradwallpapers.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.elreza.moradwallpapers.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete load, a missing file is only flagged in preferences;
                // loadingFileName is left as it is and no error is broadcast.
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }

            } else if ("com.elreza.moradwallpapers.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.elreza.moradwallpapers.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.elreza.moradwallpapers.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are not reported.
                if (!merge) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }

            }

        }
    }

    /**
     * Handles updater results keyed by KEY, the URI the updater marked. Only results for URIs
     * still in pendingDownloads lower activeDownloads. SAVED is rebroadcast as DOWNLOADED in
     * either case, while CANCELLED and ERROR send nothing to the UI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elreza.moradwallpapers.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elreza.moradwallpapers.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // The saved extra path stores the saved file
                    String path = intent.getStringExtra("com.elreza.moradwallpapers.extra.PATH");

                    // AUTOPLAY and AUTOPLAY_INTENT are read from this broadcast;
                    // startSetDownloaded put the downloader's extras into the updater request.
                    boolean autoplay = intent.getBooleanExtra("com.elreza.moradwallpapers.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.elreza.moradwallpapers.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Remove the key from the pending downloads and decrement the activeDownloads variable
                    if (isPending(fromUri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Child downloader (and foreground notification) finished
                        broadcastDownloaded(fromUri, path);
                        // The counter follows the same clamp, save and foreground-exit steps as
                        // the downloader results.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }

            } else if ("com.elreza.moradwallpapers.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elreza.moradwallpapers.extra.KEY");
                // A cancelled or failed update for a URI that is no longer pending is ignored.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    // Remove the key from the pending downloads and decrement the activeDownloads variable

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Child downloader (and foreground notification) finished
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.elreza.moradwallpapers.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elreza.moradwallpapers.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    // Remove the key from the pending downloads and decrement the activeDownloads variable

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Child downloader (and foreground notification) finished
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
