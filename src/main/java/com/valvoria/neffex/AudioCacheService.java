/*
 * Keeps a map of cached audio items keyed by source URI, and coordinates helper services that
 * download files, load a map from a named file, save it back, and record downloads in other map
 * files. Requests arrive as ACTION_* intents in onStartCommand or as calls through the bound
 * ServiceBinder, and most of them change item state in the current AudioCacheMap. That map's
 * status listener marks the cache dirty and re-broadcasts each change over LocalBroadcastManager.
 * Four inner receivers turn the helper services' result broadcasts into cache updates and this
 * service's BROADCAST_* intents, and count finished downloads down so the foreground notification
 * can be dropped and unsaved changes saved. A static registry shares maps by file name, so
 * switching back to a file reuses its map, and a save or load already running for a file, as named
 * by pendingSaveFile and loadingFile, is not started twice.
 */
package com.valvoria.neffex;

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
 * Works as a started service driven by onStartCommand and as a bound service; onCreate must run
 * before any method that broadcasts, because broadcastManager is assigned there and every
 * broadcast helper dereferences it.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Passed as the size argument to every AudioCacheMap this class creates, in the field
     * initializer, in switchCache and in onCreate.
     */
    public static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * The BROADCAST_* actions are sent with LocalBroadcastManager, so only receivers in this app's
     * process get them, and each carries CATEGORY_DEFAULT so a filter must include that category
     * to match.
     */
    public static final String BROADCAST_DOWNLOADING = "com.valvoria.neffex.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.valvoria.neffex.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.valvoria.neffex.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.valvoria.neffex.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_LOADED = "com.valvoria.neffex.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.valvoria.neffex.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.valvoria.neffex.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.valvoria.neffex.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE = "com.valvoria.neffex.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * onStartCommand dispatches on these actions; ACTION_START_SERVICE and ACTION_SET_ITEM reach
     * empty branches there, so they only get the service running.
     */
    public static final String ACTION_START_SERVICE = "com.valvoria.neffex.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.valvoria.neffex.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.valvoria.neffex.AudioCache.action.DELETE";
    public static final String ACTION_LOAD_CACHE = "com.valvoria.neffex.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.valvoria.neffex.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.valvoria.neffex.AudioCache.action.SET_ITEM";
    /**
     * Extra keys shared by this service's broadcasts and the intents it sends to helper services;
     * EXTRA_FROM_URI is the cache key of an item and EXTRA_TO_PATH the local file it is stored in.
     */
    public static final String EXTRA_STATUS = "com.valvoria.neffex.extra.STATUS";
    public static final String EXTRA_OVERWRITE = "com.valvoria.neffex.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.valvoria.neffex.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.valvoria.neffex.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ERROR_MESSAGE = "com.valvoria.neffex.extra.ERROR_MESSAGE";
    public static final String EXTRA_MERGE_AND_DELETE = "com.valvoria.neffex.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.valvoria.neffex.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FILENAME = "com.valvoria.neffex.extra.FILENAME";
    public static final String EXTRA_FILE = "com.valvoria.neffex.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.valvoria.neffex.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.valvoria.neffex.extra.TO_PATH";
    /**
     * The same id is used for startForeground and for the progress updates sent through
     * notificationManager.notify, so each progress update replaces the foreground notification
     * instead of adding a second one.
     */
    private static final int FOREGROUND_ID = R.id.audio_download_notification;
    /**
     * Static, so registered maps outlive a single service instance; created lazily by
     * registerCache, and because ConcurrentHashMap rejects null keys and values, registerCache
     * filters empty names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Attached to every map this service creates or adopts; a successful delete becomes a
     * BROADCAST_DELETED, a failed one a BROADCAST_ERROR whose message has the path formatted into
     * the unable_to_delete_file string.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String item, String path, boolean isDeleted) {
            final String errorMessage;
            if (isDeleted)
                broadcastDeleted(item, path);
            else {
                errorMessage = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(item, errorMessage);
            }
        }
    };
    /**
     * Created when the object is built, before onCreate; onCreate replaces it only when it is null
     * or EMPTY_CACHE and then attaches statusListener, which this initializer does not.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    /**
     * Optional second listener, called by statusListener after the broadcast has been sent;
     * nothing is called when it is null.
     */
    private AudioCache.StatusListener listener;
    /**
     * File the current map belongs to; empty means no file has been chosen yet, which makes
     * setCurrentFile merge into the target file's map instead of saving first.
     */
    private String currentFileName = "";
    /**
     * The two timestamps act as a dirty flag. Any status change moves lastChangeTime forward, and
     * only a confirmed save moves lastSaveTime, to the time that save started (saveStartTime).
     * Both start at 0, so a fresh service reports no unsaved changes.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Name of the file a save is running for; startSaver sets it, and a SAVED, CANCELLED or ERROR
     * result for that same name clears it to empty, as do onCreate and onDestroy.
     */
    private String pendingSaveFile;
    /**
     * Name of the file the loader is working on; loadFile sets it, and it is cleared by a LOADED
     * result for the current file or by CANCELLED, FILE_NOT_FOUND or ERROR for that same name.
     */
    private String loadingFile;
    /**
     * When a save result arrives and this is non-empty, that file is loaded and the field is
     * emptied; loadFile and the LOADED handler also empty it when they handle the same name.
     */
    private String queuedFileName = "";
    /**
     * Raised once for each download handed to FileDownloader and lowered once per finished
     * download; on reaching zero or less it is clamped to 0, changes are saved and the foreground
     * state is dropped. Example: two downloads give 2, the first DOWNLOADED gives 1 and the
     * notification stays, the second gives 0 and it goes away.
     */
    private int activeDownloads;
    /**
     * Downloads started by this service that have not finished yet.
     */
    private Set<String> pendingDownloads;
    /**
     * Each receiver is created and registered once in onCreate and unregistered and set to null in
     * onDestroy; the null checks there keep a receiver from being registered or unregistered
     * twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    // Listen for CacheItem state changes and broadcast them to any interested clients.
    private AudioCache.StatusListener statusListener = new AudioCache.StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheStatus newStatus) {
            // Moving this forward marks the cache dirty, so saveIfChanged and an ACTION_SAVE_CACHE
            // with EXTRA_ONLY_IF_CHANGED will save after any status change.
            lastChangeTime = System.currentTimeMillis();
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name, so a receiver can turn it back into
            // a CacheStatus with valueOf.
            broadcastIntent.putExtra(EXTRA_STATUS, newStatus.name());
            broadcastIntent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(broadcastIntent);
            // Called after the broadcast has been sent, on the thread that changed the status.
            if (listener != null)
                listener.onStatusChanged(key, newStatus);
        }
    };

    /**
     * Static accessor returning the same value as DEFAULT_CACHE_SIZE, for callers that have no
     * instance.
     */
    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Counts one more active download and keeps the service in the foreground with the given notification.
     */
    private void showForegroundNotification(final Notification notification) {
        // download calls this only when it hands a download to FileDownloader, whose result
        // broadcast counts it down again.
        activeDownloads++;
        // Calling this again with the same id replaces the notification, so each new download
        // promotes the service again without stacking notifications.
        startForeground(FOREGROUND_ID, notification);
    }

    /**
     * An empty or null name is ignored, a null map removes the entry, and any other map replaces
     * whatever was registered under that name; for example registering map B under "x" after map A
     * leaves only B reachable through getCache("x").
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (null == fileName || fileName.length() <= 0)
            return;
        // The registry is created on first registration, so getCache must cope with it still being
        // null.
        if (null == cacheRegistry)
            cacheRegistry = new ConcurrentHashMap<>();
        if (null == cacheRegistry)
            return;
        if (null != cache)
            cacheRegistry.put(fileName, cache);
        else
            cacheRegistry.remove(fileName);
    }

    /**
     * Returns null for a null or empty name, before any registration, or for a name with no entry;
     * switchCache treats null as "not in memory" and starts a load from disk.
     */
    public static AudioCacheMap getCache(final String fileName) {
        if (null != fileName && fileName.length() > 0 && null != cacheRegistry)
            return cacheRegistry.get(fileName);
        return null;
    }

    /**
     * Records in the private preferences file "AudioCacheService" a boolean under "notfound_" plus
     * the file name; mergeAndDelete reads the same key and skips any file marked this way.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if (null == fileName || fileName.length() <= 0)
            return;
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (null == prefs)
            return;
        final SharedPreferences.Editor editor = prefs.edit();
        if (null == editor)
            return;
        // For a file named "old.cache" the key becomes "notfound_old.cache", the same string
        // mergeAndDelete builds with concat.
        final StringBuilder keyBuilder = new StringBuilder("notfound_");
        keyBuilder.append(fileName);
        editor.putBoolean(keyBuilder.toString(), true);
        // apply writes the preference asynchronously, but the in-memory preferences already hold
        // the value, so a later mergeAndDelete in this process sees it.
        editor.apply();
    }

    /**
     * Starts the saver service for the given cache file unless that file is already being saved.
     */
    private void startSaver(final String fileName, final AudioCacheMap cacheMap) {
        // A null or empty name or a null map starts nothing, which also stops saveIfChanged before
        // any file has been chosen.
        if (null == fileName || fileName.length() <= 0 || null == cacheMap)
            return;
        // A repeat request for the file already being saved is dropped, so the earlier
        // saveStartTime stays the one that a matching SAVED result confirms.
        if (fileName.equals(pendingSaveFile))
            return;
        final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the file name, so the map is registered under that name
        // before the saver is started.
        registerCache(fileName, cacheMap);
        saverIntent.putExtra(EXTRA_FILENAME, fileName);
        pendingSaveFile = fileName;
        // Taken before the saver starts, so any status change made while the save runs gets a
        // later time and still counts as unsaved after SAVED arrives.
        saveStartTime = System.currentTimeMillis();
        // The compat helper starts it as a foreground service on Android O and later and as a
        // plain service on older versions.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * If a map is already registered under the name it is adopted and given this service's
     * listeners; when the flag is true and a different map was current, the current map's items
     * are merged into it first. Otherwise a new empty map is created, registered, and filled by
     * starting the loader, whatever the flag says.
     */
    private void switchCache(final String fileName, final boolean loadFile) {
        final AudioCacheMap oldCache = getCache(fileName);
        if (null != oldCache) {
            oldCache.deleteListener = deleteListener;
            oldCache.statusListener = statusListener;
            // The identity check avoids merging a map into itself when the registered map is
            // already the current one.
            if (loadFile && null != cache && oldCache != cache) {
                // Items flow from the current map into the adopted one, so items added before the
                // switch are kept.
                oldCache.mergeFrom(cache);
            }
            cache = oldCache;
        } else {
            // The new map starts empty, and its status listener is attached so changes made before
            // the load finishes are still broadcast.
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cache.statusListener = statusListener;
            registerCache(fileName, cache);
            // The LOADED result for the current file calls switchCache again, adopting whatever
            // map is registered under the name by then.
            loadFile(fileName);
        }
        // Set last, so the registry lookups above ran with the incoming name while currentFileName
        // still named the previous file.
        currentFileName = fileName;
    }

    /**
     * Saves the current map under currentFileName only when a status change is newer than the last
     * confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Sent by download when the item is already cached, overwrite was not asked for, and its file
     * still exists.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        final Intent dupeIntent = new Intent();
        dupeIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        dupeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dupeIntent.putExtra(EXTRA_FROM_URI, fromUri);
        dupeIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(dupeIntent);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the confirmed save's start
     * counts as saved; for example lastChangeTime 1000 and lastSaveTime 1000 gives false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Sent when FileDownloader reports that it has begun transferring an item belonging to this
     * cache.
     */
    private void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent downloadingIntent = new Intent();
        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    /**
     * The builder is made once and reused, so content text and progress set by earlier calls stay
     * on it until overwritten; its channel id "audio_cache" matches the channel created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder)
            notificationBuilder =
                    new NotificationCompat
                            .Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name even when that name differs from currentFileName;
     * setCurrentFile depends on this to write the old map under the old name before switching.
     */
    private void saveCache(final String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * The set is created lazily and dropped again by the receivers once it becomes empty, so every
     * reader checks it for null; adding a URI twice leaves one entry.
     */
    private void addPendingDownload(final String fromUri) {
        if (null == pendingDownloads)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Package-visible so other classes in the package can trigger a reload.
     */
    final void loadFile(final String fileName) {
        if (null == fileName || fileName.length() <= 0)
            return;
        // A second request for the file already being loaded is ignored until a loader result
        // clears loadingFile.
        if (fileName.equals(loadingFile))
            return;
        final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra(EXTRA_FILENAME, fileName);
        loadingFile = fileName;
        // Started with startService, not as a foreground service, unlike the saver and the
        // updater.
        startService(loaderIntent);
        // Loading the queued file now satisfies the queue, so a later save result does not load it
        // a second time.
        if (fileName.equals(queuedFileName))
            queuedFileName = "";
    }

    /**
     * This and the other item setters below do nothing when cache is null, which is the case after
     * onDestroy.
     */
    public final void setItemInt(final String fileName, final int bytes) {
        if (null != cache)
            cache.setItemInt(fileName, bytes);
    }

    public final void setItemIntStatus(final String fileName, final int bytes,
                                       final CacheItem.CacheStatus newStatus) {
        if (null != cache)
            cache.setItemIntStatus(fileName, bytes, newStatus);
    }

    public final void setItemStatus(final String fileName, final CacheItem.CacheStatus newStatus) {
        if (null != cache)
            cache.setStatus(fileName, newStatus);
    }

    /**
     * Used by the downloader and updater receivers once a file has been written.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    public final void setItemFlag(final String fileName, final boolean isDownloaded) {
        if (null != cache)
            cache.setCached(fileName, isDownloaded);
    }

    /**
     * Returns true when the URI is already downloading, when a cached file still exists, or when
     * the download was handed off; returns false for a null cache, a null or empty URI, or no
     * connectivity.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay,
                                  final PendingIntent autoplayIntent) {
        // Checked before the null checks, so a pending URI reports true even when no cache is
        // present.
        if (isPending(fromUri))
            return true;
        if (null == cache || null == fromUri || fromUri.length() <= 0)
            return false;
        // A cached item whose file has gone missing falls through and is downloaded again.
        if (!overwrite && cache.isCached(fromUri)) {
            final String filePath = cache.getPath(fromUri);
            // Setting READY here also goes through statusListener, so clients get a status-change
            // broadcast as well as ALREADY_IN_CACHE.
            if (new File(filePath).exists()) {
                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(fromUri, filePath);
                return true;
            }
        }
        // Connectivity is checked only after the cache hit above, so cached items are still served
        // when offline.
        if (!ConnectivityUtil.isAvailable())
            return false;
        // Every path after this point reaches startService, so each increment of activeDownloads
        // is matched by one download handed to FileDownloader.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        // Queue the item and hand the download over to the FileDownloader service.
        cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
        // The result of mkdirs is not checked, since the directory may already exist.
        new File(cache.getDirectory()).mkdirs();
        // The path is stored in the map before the intent is built, so the intent reads the same
        // path back from the cache.
        String toPath = cache.createPath(fromUri);
        cache.setPath(fromUri, toPath);
        final Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
        downloadIntent.putExtra("com.valvoria.neffex.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the request with the current cache file, so the downloader receiver can tell
        // whether a result belongs to the current file even after a switch.
        downloadIntent.putExtra("com.valvoria.neffex.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.valvoria.neffex.extra.TIMESTAMP", System.currentTimeMillis());
        if (null != autoplayIntent)
            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        downloadIntent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.valvoria.neffex.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableTypes);
        startService(downloadIntent);
        // Added after the hand-off; the DOWNLOADING handler adds it again, which leaves a single
        // entry in the set.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Returns an empty string when no cache is present.
     */
    public final String getCacheDirectory() {
        return null != cache ? cache.getDirectory() : "";
    }

    final void broadcastDeleted(final String fromUri, final String filePath) {
        final Intent deletedIntent = new Intent();
        deletedIntent.setAction(BROADCAST_DELETED);
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        deletedIntent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message, used for loader and saver failures
     * and for downloader errors that carry no message.
     */
    final void broadcastError() {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Asks the loader to read another cache file flagged for merging; the LOADED handler then
     * folds it into the current map and removes that file.
     */
    public final void mergeAndDelete(final String fileName) {
        if (fileName.length() <= 0)
            return;
        boolean notFound = false;
        final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (null != prefs)
            notFound = prefs.getBoolean("notfound_".concat(fileName), false);
        // A file already marked not found, or the current file itself, is never sent to the loader
        // for merging.
        if (notFound || fileName.equals(currentFileName))
            return;
        // Uses a plain startService; the result arrives at AudioCacheLoaderReceiver with
        // EXTRA_MERGE_AND_DELETE set.
        final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra(EXTRA_FILENAME, fileName);
        loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(loaderIntent);
    }

    /**
     * Error broadcast carrying a message, with the URI or file name it concerns in EXTRA_FILE.
     */
    final void broadcastErrorMessage(final String fileName, final String errorMessage) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        errorIntent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Switches to the cache stored in the given file, saving the current cache first.
     */
    public final void setCurrentFile(final String fileName) {
        // An empty name is ignored; a null name is not guarded here.
        if (fileName.length() <= 0)
            return;
        if (null != cache) {
            // Selecting the file that is already current does nothing, so it neither saves nor
            // reloads.
            if (fileName.equals(currentFileName))
                return;
            // With no current file yet, the items gathered so far are merged into the target
            // file's map instead of being saved under an empty name.
            if (null == currentFileName || currentFileName.length() <= 0) {
                switchCache(fileName, true);
                return;
            }
            // Registered here as well as in startSaver, because startSaver returns before
            // registering when a save of this file is already running, and the old map must stay
            // reachable for switching back.
            registerCache(currentFileName, cache);
            saveCache(currentFileName);
        }
        // The flag is false so the old file's items are not merged into the new file's map.
        switchCache(fileName, false);
    }

    final boolean isPending(final String fromUri) {
        return null != pendingDownloads && null != fromUri && pendingDownloads.contains(fromUri);
    }

    public final boolean queueDownload(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item produces a cancel request; the status and the pending
     * counts change later, when FileDownloader broadcasts CANCELLED.
     */
    public final void cancelDownload(final String fromUri) {
        if (null == cache || null == fromUri || fromUri.length() <= 0)
            return;
        final CacheItem.CacheStatus status = cache.getStatus(fromUri);
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            final Intent cancelDownloadIntent = new Intent("com.valvoria.neffex.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            cancelDownloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
            cancelDownloadIntent.putExtra("com.valvoria.neffex.extra.TIMESTAMP", System.currentTimeMillis());
            cancelDownloadIntent.putExtra("com.valvoria.neffex.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(cancelDownloadIntent);
        }
    }

    /**
     * Returns false for a null cache, a null or empty URI, no connectivity, or an item that is not
     * cached; true means deletion was started or the item was reset, not that the file is already
     * gone.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (null == cache || null == fromUri || fromUri.length() <= 0 || !ConnectivityUtil.isAvailable()
                || !cache.isCached(fromUri)) {
            return false;
        }
        final String filePath = cache.getPath(fromUri);
        // With a null or empty stored path nothing is changed, yet the method still returns true.
        if (null != filePath && filePath.length() > 0) {
            final File file = new File(filePath);
            if (file.exists()) {
                // The callback runs when the delete task finishes; only then is the item marked
                // uncached and READY, or an error broadcast with the path sent.
                final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (success) {
                            cache.setCached(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                            broadcastDeleted(fromUri, filePath);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                });
                deleteTask.execute(filePath);
            } else {
                // The file is already missing, so the item is reset at once without a delete task
                // or a DELETED broadcast.
                cache.setCached(fromUri, false);
                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() instead of null when no cache is present.
     */
    public final CacheItem getCacheItem(final String fromUri) {
        return null != cache ? cache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean hasCacheItem(final String fromUri) {
        return null != cache && cache.hasItem(fromUri);
    }

    public final boolean isCached(final String fromUri) {
        return null != cache && cache.isCached(fromUri);
    }

    public final String getCachedFilePath(final String fromUri) {
        return null != cache ? cache.getPath(fromUri) : "";
    }

    public final String getCacheFileName(final String fromUri) {
        return null != cache ? cache.getFileName(fromUri) : "";
    }

    /**
     * Sent after a load for the current file completes and after a merge-and-delete succeeds.
     */
    final void broadcastLoaded(final String fileName) {
        final Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Used for both a cancelled load and a cancelled save, carrying the affected file name.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // A new binder wrapping this service is made for each bind call.
        final ServiceBinder<AudioCacheService> binder = new ServiceBinder<>(this);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both helpers are initialised before any cache work, since the maps created below and
        // download's connectivity check rely on them.
        ConnectivityUtil.init(this);
        AudioCacheMap.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, so older versions post the download
        // notification without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW
                    );
            // The low-importance channel is hidden on the lock screen and shows no badge, lights
            // or vibration.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Usually the map from the field initializer survives; it is replaced only when null or
        // the shared EMPTY_CACHE instance.
        if (null == cache || cache == AudioCacheMap.EMPTY_CACHE)
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        cache.statusListener = statusListener;
        // Each receiver listens only for the helper service's actions with CATEGORY_DEFAULT,
        // matching how those broadcasts are sent.
        if (null == downloaderReceiver) {
            final IntentFilter downloaderFilter =
                    new IntentFilter("com.valvoria.neffex.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.valvoria.neffex.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.valvoria.neffex.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.valvoria.neffex.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.valvoria.neffex.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (null == saverReceiver) {
            final IntentFilter saverFilter = new IntentFilter("com.valvoria.neffex.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.valvoria.neffex.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.valvoria.neffex.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // No save can be pending for a freshly created instance, so the marker starts
                // empty.
                pendingSaveFile = "";
            }
        }
        if (null == loaderReceiver) {
            final IntentFilter loaderFilter =
                    new IntentFilter("com.valvoria.neffex.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.valvoria.neffex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.valvoria.neffex.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.valvoria.neffex.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        if (null == updaterReceiver) {
            final IntentFilter updaterFilter =
                    new IntentFilter("com.valvoria.neffex.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.valvoria.neffex.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.valvoria.neffex.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers are unregistered first, so none of them runs after cache is set to null below.
     */
    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saving runs before the map is detached and cache nulled, because startSaver needs the
        // map and registers it so it stays reachable under its file name.
        saveIfChanged();
        if (null != cache) {
            // The registered map outlives this service, so its listeners are cleared to stop it
            // calling into a destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // With cache null the public getters return their empty defaults and the setters do
        // nothing.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action and returns START_NOT_STICKY, so the system does not restart
     * the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START_SERVICE)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A save or load request without a file name falls back to the current file; if both
            // are empty, the empty name makes startSaver or loadFile do nothing.
            if ((null == fileName || fileName.length() == 0) && null != currentFileName && currentFileName.length() > 0)
                fileName = currentFileName;
            // With EXTRA_ONLY_IF_CHANGED true the save runs only when hasUnsavedChanges reports a
            // newer change; otherwise it always starts.
            final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((null == fileName || fileName.length() == 0) && null != currentFileName && currentFileName.length() > 0)
                fileName = currentFileName;
            loadFile(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // not handled
        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overWrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overWrite, autoPlay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }
        // Every action, handled or not, gives the same START_NOT_STICKY result.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Handles results from the service that records a finished download in a cache file other than
     * the current one; the intent it sends there copies the downloader's extras, so autoplay data
     * arrives here too.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // KEY names the item and PATH the downloaded file, as set when the download receiver
            // started the updater.
            if ("com.valvoria.neffex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valvoria.neffex.extra.KEY");
                if (null != fromUri && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.valvoria.neffex.extra.PATH");
                    final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // A cancelled PendingIntent is ignored, so a stale autoplay target does not
                    // stop the downloaded broadcast.
                    if (autoPlay) {
                        final PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (null != autoPlayIntent) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException cancelled) {
                                // do nothing
                            }
                        }
                    }
                    // Only a download still tracked by this service lowers the counter, so one
                    // result is never counted twice.
                    if (isPending(fromUri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // An untracked item still gets a DOWNLOADED broadcast, without touching
                        // the counter or the foreground state.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.valvoria.neffex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only clears the tracked download and its count; no broadcast
                // is sent here.
                final String fromUri = intent.getStringExtra("com.valvoria.neffex.extra.KEY");
                if (null != fromUri && fromUri.length() > 0 && isPending(fromUri)) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.valvoria.neffex.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Update errors are handled like cancellation, with no error broadcast.
                final String fromUri = intent.getStringExtra("com.valvoria.neffex.extra.KEY");
                if (null != fromUri && fromUri.length() > 0 && isPending(fromUri)) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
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

    /**
     * Handles every FileDownloader broadcast; results whose cache file is not the current one are
     * still applied when the current map holds the item.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // The cache file name the download was tagged with in download or cancelDownload.
            final String fileName = intent.getStringExtra("com.valvoria.neffex.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing or names another file, as after a switch made while
            // the download ran.
            final boolean currentFile = null != fileName && fileName.equals(currentFileName);
            if ("com.valvoria.neffex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (null == fromUri || fromUri.length() <= 0)
                    return;
                // Progress for an item neither in the current file nor known to the current map is
                // ignored.
                if (!(currentFile || cache.hasItem(fromUri)))
                    return;
                final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                // Tracks the URI even when this instance did not start the download, so later
                // results for it are counted down.
                addPendingDownload(fromUri);
                broadcastDownloading(fromUri, toPath);
            }
            if ("com.valvoria.neffex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (null != fromUri && fromUri.length() > 0) {
                    if (currentFile || cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Marked cached before the status change, so clients reacting to
                        // DOWNLOADED already see the item as cached.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlay) {
                            final PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (null != autoPlayIntent)
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException cancelled) {
                                    // do nothing
                                }
                        }
                        // Computed before the URI is removed from the set below, since removal
                        // would make isPending return false.
                        boolean fromUriJustFinished = currentFile || isPending(fromUri);
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // The counter is lowered only for a download this service tracked or that
                        // belongs to the current file.
                        if (fromUriJustFinished) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Let the updater record the download in the cache file that requested it.
                    if (!currentFile) {
                        // Runs for downloads tagged with another cache file, even when the current
                        // map does not hold the item.
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (null != fileName && !fileName.isEmpty() && null != fromUri && !fromUri.isEmpty()
                                && null != toPath && !toPath.isEmpty()) {
                            final Intent updatePathIntent = new Intent(
                                    "com.valvoria.neffex.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras, such as the autoplay flag and intent, are
                            // copied first, then file name, key and path are set explicitly.
                            if (null != intent)
                                updatePathIntent.putExtras(intent.getExtras());
                            updatePathIntent.putExtra("com.valvoria.neffex.extra.AUDIO_CACHE_FILENAME", fileName);
                            updatePathIntent.putExtra("com.valvoria.neffex.extra.KEY", fromUri);
                            updatePathIntent.putExtra("com.valvoria.neffex.extra.PATH", toPath);
                            // Started as a foreground service, so on Android O and later it is
                            // expected to enter the foreground itself.
                            ContextCompat.startForegroundService(AudioCacheService.this, updatePathIntent);
                        }
                    }
                }
            }
            // Only updates the notification; no broadcast goes to clients for progress.
            if ("com.valvoria.neffex.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (null == fromUri || fromUri.length() <= 0 || !(currentFile || cache.hasItem(fromUri)))
                    return;
                final long progressBytes = intent.getLongExtra("com.valvoria.neffex.extra.PROGRESS_BYTES", 0);
                final long totalBytes = intent.getLongExtra("com.valvoria.neffex.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                if (null == toPath)
                    toPath = "";
                else {
                    // Keep only the file name:
                    int slashPosition = toPath.lastIndexOf('/');
                    // Falls back to a backslash when there is no forward slash; for example
                    // "/data/music/song.mp3" becomes "song.mp3".
                    if (slashPosition < 0)
                        slashPosition = toPath.lastIndexOf('\\');
                    if (slashPosition >= 0)
                        toPath = toPath.substring(slashPosition + 1);
                }
                // The byte counts are cast to int for setProgress, with the total as the maximum;
                // missing extras default to 0.
                final Notification notification = getNotificationBuilder().setContentText(toPath)
                        .setProgress((int) totalBytes, (int) progressBytes, false).build();
                // Posts under FOREGROUND_ID, replacing the foreground notification with the
                // progress version.
                notificationManager.notify(FOREGROUND_ID, notification);
            }
            if ("com.valvoria.neffex.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (null == fromUri || fromUri.length() <= 0 || !(currentFile || cache.hasItem(fromUri)))
                    return;
                // The status change broadcasts CANCELLED through statusListener; no
                // BROADCAST_CANCELLED is sent for downloads.
                cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                if (currentFile || isPending(fromUri)) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.valvoria.neffex.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (null == fromUri || fromUri.length() <= 0 || !(currentFile || cache.hasItem(fromUri)))
                    return;
                // Marked as ERROR before the broadcast, so clients reading the item see the failed
                // state.
                cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                // A non-empty message is forwarded with the URI; otherwise the generic
                // broadcastError with an empty file is sent.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (null != message && message.length() > 0) {
                    final Intent errorIntent = new Intent();
                    errorIntent.setAction(BROADCAST_ERROR);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                    errorIntent.putExtra(EXTRA_FILE, fromUri);
                    broadcastManager.sendBroadcast(errorIntent);
                } else
                    broadcastError();
                if (currentFile || isPending(fromUri)) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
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

    /**
     * Handles loader results, both plain loads of the current file and loads flagged for
     * merge-and-delete started by mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // An empty or missing file name ends handling before either branch runs.
            if ("com.valvoria.neffex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (null == fileName || fileName.length() <= 0)
                    return;
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Example: current file "b", mergeAndDelete("a") loads "a"; the handler merges b's
                // items into a's map, makes that map current under "b", deletes file "a", marks it
                // not found, unregisters "a" and marks the cache dirty so the next save writes the
                // combined items to "b".
                if (mergeAndDelete) {
                    boolean updated = false;
                    if (null != fileName && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                        // Without a registered map for the file nothing is merged and updated
                        // stays false.
                        final AudioCacheMap fileCache = getCache(fileName);
                        if (null != fileCache) {
                            if (null != fileCache) {
                                fileCache.deleteListener = deleteListener;
                                fileCache.statusListener = statusListener;
                                // Items flow from the current map into the loaded one, which then
                                // becomes the current map.
                                if (fileCache != cache && null != cache)
                                    fileCache.mergeFrom(cache);
                                cache = fileCache;
                                // Registers the merged map under the current name so later lookups
                                // of that name find the combined items.
                                registerCache(currentFileName, cache);
                            }
                            // Resolves the name inside the app's private files directory, the same
                            // place the file name refers to.
                            final File file = getFileStreamPath(fileName);
                            final String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        // The result is ignored.
                                    }
                                });
                                deleteTask.execute(filePath);
                            }
                            // Mark the file as not found so it won't be merged again:
                            markNotFound(AudioCacheService.this, fileName);
                            // Removing the entry stops switchCache from adopting the merged-away
                            // map under its old name.
                            if (null != fileName && fileName.length() > 0 && null != cacheRegistry)
                                cacheRegistry.remove(fileName);
                            updated = true;
                        }
                    }
                    // Dirty marking and the LOADED broadcast happen only after an actual merge.
                    if (updated) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else if (fileName.equals(currentFileName)) {
                    // A load that finishes after the user switched to another file is ignored; for
                    // the current file the registered map is adopted and items added meanwhile are
                    // merged into it.
                    switchCache(fileName, true);
                    if (fileName.equals(queuedFileName))
                        queuedFileName = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFile = "";
                }
            } else if ("com.valvoria.neffex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load this service is waiting for is reported as cancelled and cleared.
                if (null != fileName && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.valvoria.neffex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A merge source that does not exist is marked so mergeAndDelete does not ask for
                // it again, with no error broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (null != fileName && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.valvoria.neffex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Merge load errors are dropped silently and not marked, so a later mergeAndDelete
                // retries the file.
                if (mergeAndDelete)
                    return;
                if (null != fileName && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles saver results; each is matched against pendingSaveFile, so results for any other
     * file are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.valvoria.neffex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
                // Only the save this service started confirms the saved time and sends
                // BROADCAST_SAVED.
                if (null != saveFile && saveFile.equals(pendingSaveFile)) {
                    // Only a confirmed save moves this time forward, so after CANCELLED or ERROR
                    // the cache still reports unsaved changes. Changes made after the save
                    // started stay unsaved.
                    lastSaveTime = saveStartTime;
                    // Clients learn the save finished only after lastSaveTime has been updated.
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, saveFile);
                    broadcastManager.sendBroadcast(savedIntent);
                    pendingSaveFile = "";
                    if (null != queuedFileName && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.valvoria.neffex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
                // A cancelled save leaves lastSaveTime unchanged, so the cache stays dirty, and
                // then runs any queued load.
                if (null != saveFile && saveFile.equals(pendingSaveFile)) {
                    broadcastCancelled(saveFile);
                    pendingSaveFile = "";
                    if (null != queuedFileName && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.valvoria.neffex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
                // A failed save reports a generic error, keeps the cache dirty, and then runs any
                // queued load.
                if (null != saveFile && saveFile.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (null != queuedFileName && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
}
