/*
 * Keeps the download and file state of audio cache items for one current cache file, and drives
 * the services that download files and that save or load the cache. Callers use the AudioCacheApi
 * methods or start actions. Downloads go to FileDownloader, while saves go to AudioCacheSaver and
 * loads to AudioCacheLoader, which get only a file name. Their local broadcasts come back to
 * receivers registered in onCreate, which update the map and send this service's own AudioCache
 * broadcasts. Maps are shared by file name through a static registry, and a counter of running
 * downloads keeps the service in the foreground until the last one ends, when any unsaved change
 * starts a save.
 */
package com.dranelix.LaguAdaBandMp3;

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

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Capacity passed to each AudioCacheMap this service builds; nothing in this class changes it,
     * and getMaxCacheSize exposes it to the package.
     */
    static private int mMaxCacheSize = 1024;
    /**
     * Map for currentFileName that every AudioCacheApi call reads or changes. switchToFile and the
     * loader receiver replace it, and onDestroy sets it to null, which is why each accessor checks
     * for null.
     */
    AudioCacheMap cacheMap;
    /**
     * Static, so maps outlive a single service instance; created on first registration as a
     * ConcurrentHashMap and keyed by cache file name.
     */
    static private Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file whose map is current. Empty until switchToFile sets it; startDownload
     * stamps it into each download so FileDownloaderReceiver can tell its own downloads from
     * others.
     */
    String currentFileName = "";
    /**
     * When set, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Wall-clock millisecond times compared by hasUnsavedChanges: lastSaveTime takes saveStartTime
     * only when a SAVED reply matches, and lastChangeTime is stamped by each status change and
     * each applied load.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. Incremented by
     * startForegroundNotification and by DOWNLOADING for a key not yet pending; each end path
     * decrements it and clamps it at 0 before leaving the foreground.
     */
    private int activeDownloads;
    /**
     * Keys of downloads not yet ended. Null rather than empty: every removal path sets it back to
     * null when the last key goes, so code checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * File name of the save in progress, or empty. startSaver skips a second save of the same
     * name, and only a saver reply carrying this name is acted on.
     */
    private String savingFileName;
    /**
     * File name of the load in progress, or empty. loadFile skips a repeat request for it; LOADED
     * for the current file, CANCELLED, and non-merge FILE_NOT_FOUND or ERROR replies clear it.
     */
    private String loadingFileName;
    /**
     * When non-empty, each saver reply for the file being saved calls loadFile with this name and
     * clears it; loadFile also clears it when it starts that name directly.
     */
    private String pendingLoadFileName = "";
    LocalBroadcastManager broadcastManager;

    /**
     * Adds, replaces or removes the map for a file name. A null or empty name does nothing; a null
     * map removes the entry. The registry is created on the first call with a usable name, so
     * getCacheMap returns null before that.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMap != null)
                cacheMaps.put(filename, cacheMap);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * Reads the flag that markNotFound writes in the private preferences file named after this
     * service. An empty name or an absent flag gives false; the key is "notfound_" followed by the
     * file name.
     */
    static boolean hasNotFoundFlag(Context context, String filename){
        boolean fileNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
                fileNotFound = preferences.getBoolean("notfound_" + filename, false);
        }
        return fileNotFound;
    }

    /**
     * Stores true under the same key hasNotFoundFlag reads. apply queues the disk write while the
     * in-memory preferences change at once. Nothing in this class clears the flag; a null or empty
     * name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns the registered map for the name, or null when the name is null or empty, nothing has
     * been registered yet, or no entry exists.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null)
                result = cacheMaps.get(filename);
        }
        return result;
    }

    static int getMaxCacheSize() {
        return mMaxCacheSize;
    }

    /**
     * Starts a save of the current map under currentFileName only when a status change came after
     * the last confirmed save start; startSaver then ignores an empty current name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Callback set on each map this service adopts. A delete reported by the map becomes a DELETED
     * broadcast on success, or an ERROR broadcast whose message names the path on failure.
     */
    private AudioCacheMap.MapCallback mapCallback = new AudioCacheMap.MapCallback() {
        @Override
        public final void onFileDeleteResult(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run before this body, so mapCallback is already set here; the status
     * listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(mMaxCacheSize, mapCallback);
    }

    /**
     * Any status change marks the cache as unsaved by stamping lastChangeTime, then goes out as a
     * STATUS_CHANGE broadcast carrying the enum constant name and the key, and last to listener.
     * It uses broadcastManager, which onCreate sets.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dranelix.LaguAdaBandMp3.extra.STATUS", status.name());
            intent.putExtra("com.dranelix.LaguAdaBandMp3.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Built once and reused, so each later setContentText or setProgress changes the same builder;
     * startDownload clears the text that PROGRESS set. The channel id matches the one onCreate
     * creates on Android O and later, and ongoing plus alert-once keep progress updates silent and
     * not dismissible.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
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
     * ArraySet keeps one entry per key, so adding a key twice still leaves a single pending
     * download to end.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Each call counts one download. The notification id is shared with the PROGRESS updates, so
     * later calls and updates replace the same notification rather than adding another.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Makes filename the current cache. With no registered map, a fresh empty map is registered
     * and a load is requested; the old map is dropped without merging, whatever saveCurrent says.
     * With a registered map, its callbacks are rewired to this service and, when saveCurrent is
     * set and it differs from the current map, the current map is merged into it before it is
     * adopted.
     */
    final void switchToFile(String filename, boolean saveCurrent) {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(mMaxCacheSize, mapCallback);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            // The load is asynchronous; its LOADED reply reaches AudioCacheLoaderReceiver, which
            // calls this method again and normally takes the other branch because a map was
            // registered just above.
            loadFile(filename);
        } else {
            newMap.callback = mapCallback;
            newMap.statusListener = statusListener;
            if (saveCurrent && (cacheMap != null && newMap != cacheMap)) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFileName = filename;
    }

    /**
     * Starts AudioCacheSaver as a foreground service with only the file name, after registering
     * the map under that name. A null or empty name, a null map, or a save already running for the
     * same name does nothing. A different name replaces savingFileName: with "a" saving, a call
     * for "b" makes a later SAVED for "a" go unmatched.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null && !filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, map);
                intent.putExtra("com.dranelix.LaguAdaBandMp3.extra.FILENAME", filename);
                savingFileName = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader with the file name but does not switch files, so a plain LOADED
     * reply is applied only if the name still equals currentFileName. A repeat request for the
     * name already loading is skipped, and a queued pendingLoadFileName with the same name is
     * cleared because it is now started.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dranelix.LaguAdaBandMp3.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);
                if (filename.equals(pendingLoadFileName))
                    pendingLoadFileName = "";
            }
        }
    }

    /**
     * Saves the current map under the given name, so startSaver also registers the current map
     * under that name, which may differ from currentFileName.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * These setters forward to the current map and do nothing once onDestroy has set it to null;
     * setItemLocked maps the lock onto the map's downloaded flag.
     */
    @Override
    public final void setProgressStatus(String key, int step, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setProgressAndStatus(key, step, status);
    }

    @Override
    public final void setProgress2(String key, int step) {
        if (cacheMap != null)
            cacheMap.setProgress(key, step);
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    @Override
    public final void setItemLocked(String key, boolean lock) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, lock);
    }

    /**
     * Returns true when a download is already pending for the key, when the key is cached and its
     * file exists (status READY plus ALREADY_IN_CACHE), or when a new download is queued. It
     * returns false for a null or empty key, a missing map, or no network. A cached entry whose
     * file has gone falls through to a fresh download; overwrite only decides whether the cache
     * check is skipped.
     */
    @Override
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key))
            return true;
        boolean result = false;
        if (cacheMap != null && key != null && key.length() > 0) {
            if (!overwrite && cacheMap.isCached(key)) {
                // No need to download
                String localPath = cacheMap.getPath(key);
                // Make sure file is available
                File localFile = new File(localPath);
                if (localFile.exists()) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, localPath);
                    result = true;
                }
            }
            if (!result) {
                // Without a network no status changes, no broadcast is sent and the method returns
                // false.
                if (NetworkChecker.isAvailable()) {
                    cacheMap.setStatus(key, CacheItem.Status.QUEUED);

                    // needs directory
                    File mediaDir = new File(cacheMap.getDirectory());
                    // mkdirs does nothing when the directory already exists, so repeated downloads
                    // can call it freely.
                    mediaDir.mkdirs();

                    // The generated file name is stored first so that getPath on the following
                    // lines reflects it as the download target.
                    String fileName = cacheMap.createFileName(key);
                    cacheMap.setFileName(key, fileName);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.dranelix.LaguAdaBandMp3.extra.FROM_URI", key);
                    intent.putExtra("com.dranelix.LaguAdaBandMp3.extra.TO_PATH", cacheMap.getPath(key));
                    intent.putExtra("com.dranelix.LaguAdaBandMp3.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.dranelix.LaguAdaBandMp3.extra.AUTOPLAY", autoplay);
                    // FileDownloaderReceiver compares this with currentFileName on arrival; if the
                    // current file changes before the reply, the download is handled as a foreign
                    // one.
                    intent.putExtra("com.dranelix.LaguAdaBandMp3.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    intent.putExtra("com.dranelix.LaguAdaBandMp3.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.dranelix.LaguAdaBandMp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // The downloader is always told not to overwrite, whatever the overwrite
                    // argument was.
                    intent.putExtra("com.dranelix.LaguAdaBandMp3.extra.OVERWRITE", false);
                    ArrayList<String> invalidMimeTypes = new ArrayList<>();
                    // HTML is passed to the downloader as an unacceptable response type for an
                    // audio download.
                    invalidMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.dranelix.LaguAdaBandMp3.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
                    // Only a download that is started counts, so that the last one to end
                    // leaves the foreground.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    startForegroundNotification(notification);
                    startService(intent);
                    // The key is added after counting, so when DOWNLOADING arrives it is already
                    // pending and is not counted a second time.
                    addPendingDownload(key);

                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * ALREADY_IN_CACHE, DOWNLOADED and DELETED all carry the key as FROM_URI and the local path as
     * TO_PATH, the same extra names the downloader's broadcasts use.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguAdaBandMp3.extra.FROM_URI", key);
        intent.putExtra("com.dranelix.LaguAdaBandMp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguAdaBandMp3.extra.FROM_URI", key);
        intent.putExtra("com.dranelix.LaguAdaBandMp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguAdaBandMp3.extra.FROM_URI", key);
        intent.putExtra("com.dranelix.LaguAdaBandMp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the message under ERROR_MESSAGE and the key under FILE; broadcastError sends the same
     * action with an empty FILE and no message, for failures not tied to one key.
     */
    final void broadcastErrorFor(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguAdaBandMp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dranelix.LaguAdaBandMp3.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguAdaBandMp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * CANCELLED and LOADED carry the cache file name rather than an item key.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguAdaBandMp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguAdaBandMp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Plain request: uses the cache when the file is present, with no autoplay.
     */
    @Override
    public final boolean requestDownload(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * False for a null key or when nothing is pending, since an empty set is stored as null.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Returns true whenever the key is cached, before any delete has finished; the outcome arrives
     * later as DELETED or ERROR. With a path but no file on disk the entry is reset at once
     * without a broadcast; with an empty path nothing changes but true is still returned.
     * Uncached, null or empty keys and a missing map give false.
     */
    @Override
    public final boolean deleteCachedFile(final String key) {
        boolean result = false;
        if (cacheMap != null && key != null && key.length() > 0) {
            // Check if already in cache
            if (cacheMap.isCached(key)) {
                final String localPath = cacheMap.getPath(key);
                if (localPath != null && localPath.length() > 0) {
                    File localFile = new File(localPath);
                    if (localFile.exists()) {
                        // Delete asynchronously and broadcast result
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleteComplete(boolean success) {
                                if (success) {
                                    // On success the entry is kept but marked not downloaded and
                                    // READY.
                                    cacheMap.setDownloaded(key, false);
                                    cacheMap.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, localPath);
                                } else {
                                    broadcastErrorFor(key, getString(R.string.unable_to_delete_file, localPath));
                                }
                            }
                        });
                        task.execute(localPath);
                    }
                    else {
                        // local file is not found:
                        // reset "downloaded" flag and set status to READY
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Query methods fall back to an empty item, false or empty strings when no map exists, such as
     * after onDestroy.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    @Override
    public final boolean isItemTracked(String key) {
        if (cacheMap != null)
            return cacheMap.hasItem(key);
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        return false;
    }

    @Override
    public final String getItemPath(String key) {
        if (cacheMap != null)
            return cacheMap.getPath(key);
        return "";
    }

    @Override
    public final String getItemName(String key) {
        if (cacheMap != null)
            return cacheMap.getName(key);
        return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        return "";
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up state later code depends on: the broadcast manager every broadcast uses, the channel
     * the download notification posts to, the status listener on the current map, and four local
     * receivers. Each receiver is registered only if not already present, and the save and load
     * in-progress names start empty.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; this one is low importance with no badge, lights or
        // vibration, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map left as null or as the shared EMPTY placeholder is replaced by a fresh one, so the
        // listener below is not attached to the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mMaxCacheSize, mapCallback);
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // FileDownloaderReceiver handles both this service's downloads and foreign ones whose
            // key the current map tracks.
            IntentFilter filter = new IntentFilter("com.dranelix.LaguAdaBandMp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dranelix.LaguAdaBandMp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dranelix.LaguAdaBandMp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dranelix.LaguAdaBandMp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguAdaBandMp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            // monitor file save status
            IntentFilter filter = new IntentFilter("com.dranelix.LaguAdaBandMp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dranelix.LaguAdaBandMp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguAdaBandMp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            // monitor file load status
            IntentFilter filter = new IntentFilter("com.dranelix.LaguAdaBandMp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dranelix.LaguAdaBandMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dranelix.LaguAdaBandMp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguAdaBandMp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            // monitor cache updater status
            IntentFilter filter = new IntentFilter("com.dranelix.LaguAdaBandMp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dranelix.LaguAdaBandMp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguAdaBandMp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are removed first, and savingFileName is cleared with the saver receiver, so
     * saveIfChanged cannot be skipped as a repeat of an earlier save. The reply to this final save
     * is therefore not seen here and lastSaveTime stays as it was. The map stays registered under
     * its name, but its callbacks are detached so it no longer calls into this service.
     */
    @Override
    public void onDestroy() {
        // stop receiving downloads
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
        // save cache if have unsaved changes
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.callback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent's action; SET_ITEM and unknown actions do nothing. START_NOT_STICKY
     * means the system does not restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dranelix.LaguAdaBandMp3.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.dranelix.LaguAdaBandMp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.FILENAME");
            // A missing or empty name falls back to the current file; if that is empty too, the
            // name stays empty and startSaver ignores it.
            if (filename == null || filename.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0)
                    filename = this.currentFileName;
            }
            // With ONLY_IF_CHANGED the save is skipped unless a change came after the last
            // confirmed save start; without it the save is always requested, subject to
            // startSaver's own checks.
            boolean onlyIfChanged = intent.getBooleanExtra("com.dranelix.LaguAdaBandMp3.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.dranelix.LaguAdaBandMp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0)
                    filename = this.currentFileName;
            }
            // Only requests the load; the loader receiver applies the reply, and only if the name
            // equals currentFileName or the reply asks to merge.
            loadFile(filename);
        }
        else if (action.equals("com.dranelix.LaguAdaBandMp3.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.dranelix.LaguAdaBandMp3.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI gives a null key, for which startDownload returns false without
            // side effects.
            startDownload(intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.FROM_URI"),
                    intent.getBooleanExtra("com.dranelix.LaguAdaBandMp3.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.dranelix.LaguAdaBandMp3.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.dranelix.LaguAdaBandMp3.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.dranelix.LaguAdaBandMp3.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Unsaved means a status change was stamped after the last save that got a SAVED reply was
     * started. Both are wall-clock milliseconds, so a change during a running save stays unsaved.
     * A change in the same millisecond as the start counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Applies AudioCacheLoader replies. A plain LOADED for the current file adopts the loaded map.
     * A LOADED with MERGE_AND_DELETE folds another file's map into the current one: the loaded map
     * takes the current map's entries, becomes the current map under currentFileName, and the
     * other file is deleted, flagged not found and dropped from the registry. Failure replies
     * clear the load in progress only when they match its name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dranelix.LaguAdaBandMp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dranelix.LaguAdaBandMp3.extra.MERGE_AND_DELETE", false);
                    boolean processed = false;
                    if (mergeAndDelete) {
                        // Merging the current file into itself is ignored, and so is a reply whose
                        // map is not registered; neither stamps a change nor broadcasts.
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.callback = mapCallback;
                                map.statusListener = statusListener;
                                if (map != cacheMap && cacheMap != null)
                                    map.merge(cacheMap);
                                cacheMap = map;
                                // The merged map now serves the current file, so it is registered
                                // under that name; the imported name's own entry is removed below.
                                registerCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory; that copy is removed now that its data lives in the
                                // current map.
                                File mediaFile = getFileStreamPath(filename);
                                final String path = mediaFile.getAbsolutePath();
                                if (mediaFile.exists()) {
                                    // Delete asynchronously, the result is ignored
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteComplete(boolean success) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Set even if the delete later fails, so hasNotFoundFlag reports
                                // true for this name from now on.
                                markNotFound(AudioCacheService.this, filename);
                                cacheMaps.remove(filename);
                                processed = true;
                            }
                        }
                        if (processed) {
                            // The merged entries have not yet been saved under the current file,
                            // so a change is stamped and the next saveIfChanged writes them.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        if (filename.equals(currentFileName)) {
                            // saveCurrent is true, so the map used while the load ran is merged
                            // into the loaded map before it is adopted.
                            switchToFile(filename, true);
                            if (filename.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            // Stamping a change makes the loaded state count as unsaved until the
                            // next confirmed save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.dranelix.LaguAdaBandMp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.dranelix.LaguAdaBandMp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dranelix.LaguAdaBandMp3.extra.MERGE_AND_DELETE", false);
                // For a merge import a missing file is only flagged not found; no error is
                // broadcast and the load in progress is left alone.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.dranelix.LaguAdaBandMp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dranelix.LaguAdaBandMp3.extra.MERGE_AND_DELETE", false);
                // Errors in a merge import are ignored; only an error for the load in progress
                // clears it and is broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheSaver replies only when the name matches the save in progress, so replies
     * for a superseded save are ignored. Each matching reply clears savingFileName and then starts
     * any queued pendingLoadFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranelix.LaguAdaBandMp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Example: a save started at 1000, a change stamped at 1200 and SAVED arriving
                    // at 1300 leave lastSaveTime at 1000, so 1200 > 1000 and the change is still
                    // unsaved.
                    lastSaveTime = saveStartTime;
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.dranelix.LaguAdaBandMp3.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(resultIntent);
                    savingFileName = "";
                    // A queued load waits for the save reply; the CANCELLED and ERROR branches
                    // below start it the same way.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.dranelix.LaguAdaBandMp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // A cancelled or failed save leaves lastSaveTime unchanged, so the changes
                    // stay unsaved and the next saveIfChanged requests another save.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.dranelix.LaguAdaBandMp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads FileDownloaderReceiver forwarded. SAVED
     * fires the autoplay intent if asked, then broadcasts DOWNLOADED; only a key still pending is
     * removed and counted off, and the last one to end triggers a save and leaves the foreground.
     * CANCELLED and ERROR only count off a pending key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranelix.LaguAdaBandMp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.PATH");
                    // download finished, autoplay if requested
                    boolean setAutoplay = intent.getBooleanExtra("com.dranelix.LaguAdaBandMp3.extra.AUTOPLAY", false);
                    if (setAutoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.LaguAdaBandMp3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // A cancelled PendingIntent throws CanceledException; it is swallowed
                            // so the download is still reported.
                            try {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // A key no longer pending, such as one FileDownloaderReceiver already
                        // counted off on DOWNLOADED, is still reported but not counted again.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.dranelix.LaguAdaBandMp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.dranelix.LaguAdaBandMp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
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

    /**
     * Handles every FileDownloader broadcast. A download is this service's own when its
     * AUDIO_CACHE_FILENAME equals currentFileName; others are acted on only when the current map
     * already tracks the key. DOWNLOADING marks the key pending, DOWNLOADED, CANCELLED and ERROR
     * end it, PROGRESS updates the notification, and DOWNLOADED for a foreign download naming a
     * cache file and a path is also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.AUDIO_CACHE_FILENAME");
            // Compared with currentFileName at arrival time, so switching files while a download
            // runs turns it into a foreign one.
            boolean ownDownload = fileName != null && fileName.equals(currentFileName);
            if ("com.dranelix.LaguAdaBandMp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.FROM_URI");
                // Downloads seen here are marked pending even if this service did not start them.
                // Each pending download is counted off when it ends, so one not yet pending is
                // counted here, as startForegroundNotification counts those this service starts.
                if (key != null && key.length() > 0 && (ownDownload || cacheMap.hasItem(key))) {
                    String path = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // mark as pending to track download until completed, cancelled or error
                    if (!isPending(key))
                        activeDownloads++;
                    addPendingDownload(key);
                    Intent cacheIntent = new Intent();
                    cacheIntent.setAction("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.DOWNLOADING");
                    cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheIntent.putExtra("com.dranelix.LaguAdaBandMp3.extra.FROM_URI", key);
                    cacheIntent.putExtra("com.dranelix.LaguAdaBandMp3.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(cacheIntent);
                }
            }
            if ("com.dranelix.LaguAdaBandMp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (ownDownload || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.TO_PATH");
                        // Sets both the downloaded flag and the DOWNLOADED status for the key.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean setAutoplay = intent.getBooleanExtra("com.dranelix.LaguAdaBandMp3.extra.AUTOPLAY", false);
                        // download finished, autoplay if requested
                        if (setAutoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.LaguAdaBandMp3.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Read before the key is removed below, since removal would make isPending
                        // false.
                        boolean isAudioCacheDownload = ownDownload || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // A tracked key that is neither own nor pending leaves the count alone, so
                        // the counter only goes down for downloads it counted up.
                        if (isAudioCacheDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // update imported track data
                    if (!ownDownload) {
                        String foreignPath = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0
                                && foreignPath != null && foreignPath.length() > 0) {
                            Intent fileUpdaterIntent = new Intent("com.dranelix.LaguAdaBandMp3.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras, such as AUTOPLAY, are copied, and the key and
                            // path are added under KEY and PATH, the names the updater receiver
                            // reads from its replies.
                            fileUpdaterIntent.putExtras(intent.getExtras());
                            // Run intent using startForegroundService(Intent)
                            fileUpdaterIntent.putExtra("com.dranelix.LaguAdaBandMp3.extra.AUDIO_CACHE_FILENAME", fileName);
                            fileUpdaterIntent.putExtra("com.dranelix.LaguAdaBandMp3.extra.KEY", key);
                            fileUpdaterIntent.putExtra("com.dranelix.LaguAdaBandMp3.extra.PATH", foreignPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, fileUpdaterIntent);
                        }
                    }
                }
            } else if ("com.dranelix.LaguAdaBandMp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.FROM_URI");
                if (key != null && key.length() > 0 && (ownDownload || cacheMap.hasItem(key))) {
                    long progress = intent.getLongExtra("com.dranelix.LaguAdaBandMp3.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.dranelix.LaguAdaBandMp3.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.TO_PATH");
                    // The display name is the last path segment: "/x/y/song.mp3" gives "song.mp3";
                    // a path with only backslashes splits on the last one, one with neither is
                    // shown whole, and a null path shows empty text.
                    String displayName = "";
                    if (path != null) {
                        displayName = path;
                        int pos = displayName.lastIndexOf('/');
                        if (pos < 0)
                            pos = displayName.lastIndexOf('\\');
                        if (pos >= 0)
                            displayName = displayName.substring(pos + 1);
                    }
                    // Reuses the shared builder and notification id, so this replaces the
                    // notification posted by startForeground rather than adding one; byte counts
                    // are cast to int for setProgress.
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.dranelix.LaguAdaBandMp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.FROM_URI");
                if (key != null && key.length() > 0 && (ownDownload || cacheMap.hasItem(key))) {
                    // The status is set even for a foreign download tracked by the current map;
                    // only an own or pending one is counted off.
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    if (ownDownload || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dranelix.LaguAdaBandMp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.FROM_URI");
                if (key != null && key.length() > 0 && (ownDownload || cacheMap.hasItem(key))) {
                    cacheMap.setStatus(key, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.dranelix.LaguAdaBandMp3.extra.ERROR_MESSAGE");
                    // A downloader message goes out together with the key; without one, the
                    // keyless generic error is sent.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.dranelix.LaguAdaBandMp3.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.dranelix.LaguAdaBandMp3.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.dranelix.LaguAdaBandMp3.extra.FILE", key);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if (ownDownload || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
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
