/*
 * Keeps a map of cached audio items, keyed by source URI, for the current cache file, and hands
 * downloads, saves and loads to separate services started by intent. Those services report back
 * through local broadcasts. Four inner receivers handle them: they update item status, pinned
 * state, the pending-URI set and the active-download count, then re-broadcast AudioCache.* events
 * for screens. A static registry of maps keyed by file name is how saver and loader intents, which
 * carry only a file name, are matched to a map. onCreate must run first, because it creates the
 * broadcast manager and registers the receivers that every later step depends on. Changes are
 * tracked by comparing lastChangeTime with lastSaveTime, and the file is saved once the last
 * active download ends.
 */
package com.ixlerel.dev5820.app775610;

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

import com.ixlerel.dev5820.app775610.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi both for bound clients, through the ServiceBinder returned by onBind,
 * and for start intents, whose actions onStartCommand maps onto the same public methods.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Notification manager for foreground notifications
     */
    private NotificationManager notificationManager;

    /**
     * Built once on first use and then reused, so each progress update only changes the text and
     * progress values on the same builder before building a new Notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set in onCreate, and used for every broadcast sent and every receiver registered here, so no
     * broadcast helper may run before onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These four fields are non-null exactly while their receiver is registered: onCreate creates
     * and registers them, and onDestroy unregisters and nulls them.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Stamped by statusCallback on every item status change and by the loader receiver after a
     * load or merge; hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Takes saveStartTime, not the finish time, when a matching SAVED result arrives, so changes
     * made while that save ran still count as unsaved.
     */
    private long lastSaveTime;
    /**
     * Recorded in startSaver just before the saver intent goes out.
     */
    private long saveStartTime;
    /**
     * Name of the file whose save is running; startSaver drops a second save to the same name
     * while it is set, and each saver result for that name resets it to "". It is null until
     * onCreate sets "".
     */
    private String savingFileName;
    /**
     * Name of the file whose normal load is running; loadFile drops repeat loads of the same name,
     * and the loader results clear it. Merge loads from mergeAndDelete never set it.
     */
    private String loadingFileName;
    /**
     * An empty value means no cache file has been chosen yet; setCurrentFile then keeps the
     * in-memory items instead of saving them under an old name.
     */
    private String currentFileName = "";
    /**
     * When non-empty, the saver receiver loads this file once the running save reports SAVED,
     * CANCELLED or ERROR; loadFile and the LOADED handler clear it.
     */
    private String pendingLoadName = "";
    /**
     * URIs whose downloads were started or reported as running here; it is created lazily by
     * markPending and reset to null whenever it becomes empty, so every reader checks it for null
     * first.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented once per started download in startForegroundNotification and decremented as each
     * current or pending download ends; when it reaches zero (never below) the cache is saved if
     * changed and the foreground notification is removed.
     */
    private int activeDownloads;

    /**
     * Global registry of file-specific cache map instances
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Interface for receiving cache status changes
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Handles eviction events of the cache map and broadcasts their result
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        // Called by the cache map when it evicts an item: a successful file deletion becomes a
        // DELETED broadcast with key and path, and a failed one becomes an ERROR broadcast whose
        // message names the path.
        @Override
        public void onEvicted(String key, String path, boolean deleted)
        {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }

        }
    };

    /**
     * In-memory cache of cached audio files
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(1024, evictionListener);

    /**
     * Registers a cache map instance for a given file
     *
     * @param filename
     * @param cacheMap
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
    {
        // Empty or null names are ignored. A null cacheMap removes the entry instead of storing
        // it, since ConcurrentHashMap accepts no null values. The registry itself is created on
        // the first valid call.
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * A filter for the broadcasts after which a screen redraws its tracks' cache states.
     */
    public static IntentFilter newBroadcastFilter()
    {
        // Lists the eight actions that change a track's displayed state; SAVED is left out, so
        // finishing a save alone does not make a screen redraw.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "CANCELLED", "DELETED", "ERROR", "STATUS_CHANGE", "LOADED"}) {
            filter.addAction("com.ixlerel.dev5820.app775610.AudioCache.broadcast." + action);
        }
        // Every broadcast sent here adds CATEGORY_DEFAULT, and an intent only matches a filter
        // that contains all of its categories, so the filter must list it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Returns a registered cache map instance for a given file
     *
     * @param filename
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        // Returns null for a null or empty name, before any map has been registered, or when
        // nothing is registered under the name.
        AudioCacheMap map = null;
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * Stores the not found flag (used to avoid loading non existent map files)
     *
     * @param context
     * @param filename
     */
    private static void markNotFound(Context context, String filename)
    {
        // Writes the flag "notfound_" plus the file name as true into the private
        // "AudioCacheService" preferences; mergeAndDelete reads the same key to skip starting a
        // loader. apply() writes to disk in the background.
        if ((filename != null) && (filename.length() > 0)) {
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
     * Starts an intent to save the in-memory cache to a file on disk
     *
     * @param filename
     * @param cacheMap
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        // Without a file name or a map there is nothing to save, so the call is dropped without
        // touching savingFileName.
        if ((filename == null) || (filename.length() == 0)) return;
        if (cacheMap == null) return;

        // A save to the same file is already running. Changes made after it started stay newer
        // than saveStartTime, so a later saveIfChanged still sees them.
        if (filename.equals(savingFileName)) {
            // already saving to same file
            return;
        }

        // The intent carries only the file name, so the map is registered under that name before
        // the saver starts.
        Intent saver = new Intent(this, AudioCacheSaver.class);
        // register cache map using file name key
        registerCacheMap(filename, cacheMap);
        saver.putExtra("com.ixlerel.dev5820.app775610.extra.FILENAME", filename);
        // set saving file name
        savingFileName = filename;
        // This timestamp becomes lastSaveTime only if the saver later reports SAVED for this same
        // file name.
        saveStartTime = System.currentTimeMillis();
        // start the service
        ContextCompat.startForegroundService(this, saver);
    }

    /**
     * Changes current cache map
     *
     * Starts loading the cache from disk if no cache map is registered for the file
     *
     * @param filename
     * @param saveCurrent
     */
    private void selectCache(String filename, boolean saveCurrent)
    {
        // try to find a registered cache map for the specified file
        AudioCacheMap map = getCacheMap(filename);
        // With no registered map, the in-memory map is registered under the file name before the
        // load starts: taken over when saveCurrent is set (the loaded map absorbs it on LOADED),
        // else replaced by an empty one.
        if (map == null) {
            // not found: create a new map instance, unless the current one is taken over
            if (!saveCurrent || (cacheMap == null)) {
                // A fresh map is used when the current items are not kept, or when there is no
                // current map to take over.
                cacheMap = new AudioCacheMap(1024, evictionListener);
            }
            // set status callback
            cacheMap.statusListener = statusCallback;
            // put new cache map object into global list
            registerCacheMap(filename, cacheMap);
            // start intent to load cache from file
            loadFile(filename);
        } else {
            // found: use existing cache map object
            map.evictionListener = evictionListener;
            // The registered map is given this service's listeners, so its status changes and
            // evictions reach this service's broadcasts and change tracking.
            map.statusListener = statusCallback;
            // Merging is skipped when both references are the same map, which would otherwise
            // merge a map into itself.
            if (saveCurrent && (cacheMap != null) && (map != cacheMap)) {
                // copy old to new and use new
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set last, after cacheMap already points at the new file's map; a load started above
        // already carries the name.
        currentFileName = filename;
    }

    /**
     * Starts an intent to save the current cache to disk if reported changes exist
     */
    private void saveIfChanged()
    {
        // Saves under currentFileName; when no file has been chosen yet that name is empty and
        // startSaver drops the request.
        if (hasUnsavedChanges()) {
            long currentTime = System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Broadcasts that a requested file is already in the cache
     *
     * @param fromUri
     * @param toPath
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        // Sent when download() finds the item cached and its file still on disk, so no download
        // starts.
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app775610.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev5820.app775610.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true if cache has unsaved reported changes
     */
    private boolean hasUnsavedChanges()
    {
        // Both times come from System.currentTimeMillis(). A change at 5000 after a save at 4000
        // gives true, and a save started at 6000 then gives false once it finishes. A change in
        // the same millisecond as the save's start counts as saved.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Lazy creates the notification builder for download progress notifications
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // The channel id "audio_cache" is the one onCreate creates on Android O and later. Ongoing
        // and alert-once settings mean progress updates replace the notification silently.
        if (notificationBuilder == null) {
            // set the notification channel to use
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
     * Every started download calls this, so the counter follows the number of downloads; posting
     * under one fixed id replaces the foreground notification instead of adding another.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns true if specified file name is pending download
     */
    final boolean isPending(String fromUri)
    {
        // Null-safe: returns false for a null URI and whenever the set has been dropped because it
        // was empty.
        return ((pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri)));
    }

    /**
     * Marks file name as pending download
     */
    private void markPending(String fromUri)
    {
        // The set ignores duplicates, so the DOWNLOADING broadcast marking a URI that download()
        // already marked leaves one entry.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Starts an intent to save the current cache to the specified file
     */
    private void saveCache(String fileName)
    {
        // Always saves the current in-memory map, whatever file name is given, and goes through
        // startSaver's duplicate-save guard.
        startSaver(fileName, cacheMap);
    }

    /**
     * Notifies that cache file was saved successfully
     */
    void broadcastSaved(String fileName)
    {
        // Only the saver receiver sends this, after a SAVED result for the file whose save is
        // running.
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app775610.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app775610.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Notifies that cache saving or loading was cancelled
     */
    final void broadcastCancelled(String fileName)
    {
        // Shared by saver and loader cancellations; it carries only the cache file name, not an
        // item URI.
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app775610.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app775610.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Notifies that cached file was downloaded successfully
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        // Sent both for downloads into the current map and, through the updater receiver, for
        // downloads recorded in another cache file.
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app775610.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev5820.app775610.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Notifies that cache file was loaded successfully
     */
    final void broadcastLoaded(String fileName)
    {
        // Sent after a normal load of the current file and after a merge load that folded another
        // file's items into the current map.
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app775610.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app775610.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Notifies that cache file deletion was successful
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        // Sent by the eviction listener and by the delete callback in deleteCachedFile once the
        // file is gone.
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app775610.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev5820.app775610.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Notifies that an error occurred
     */
    final void broadcastError()
    {
        // Carries an empty FILE extra, unlike broadcastErrorMessage, which names the item and adds
        // a message.
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app775610.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app775610.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Notifies that an item error occurred
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        // The FILE extra holds the item key and ERROR_MESSAGE holds readable text; the action is
        // the same ERROR action that newBroadcastFilter includes.
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app775610.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app775610.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlerel.dev5820.app775610.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callback for cache instance status change events
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        // Stamping lastChangeTime first marks the cache as changed, so the next saveIfChanged, for
        // example when the last download ends, writes it to disk. The change is then broadcast as
        // STATUS_CHANGE with the state's enum name and key.
        @Override
        public void onStatusChanged(String key, CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev5820.app775610.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev5820.app775610.extra.STATUS", status.name());
            intent.putExtra("com.ixlerel.dev5820.app775610.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Loads the cache map from disk
     */
    final void loadFile(String fileName)
    {
        // Empty or null names are ignored, so the LOAD_CACHE fallback to an empty current file
        // starts nothing.
        if ((fileName == null) || (fileName.length() == 0)) return;
        // While loadingFileName holds this name, repeat requests are dropped until a loader result
        // clears it.
        if (fileName.equals(loadingFileName)) {
            // already loading the same file
            return;
        }
        Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra("com.ixlerel.dev5820.app775610.extra.FILENAME", fileName);
        loadingFileName = fileName;
        // Started as a plain service, unlike the saver and updater, which use
        // startForegroundService.
        startService(loader);

        // The deferred load for this name is now running, so it must not be started again when a
        // save finishes.
        if (fileName.equals(pendingLoadName)) {
            pendingLoadName = "";
        }
    }

    /**
     * Handles FileDownloader broadcasts. Each carries the cache file name that was current when
     * download() started it, and this decides whether the result belongs to the current map or
     * must be forwarded to another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String intentFilename = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while file "a" is current, then setCurrentFile("b") runs;
            // its DOWNLOADED broadcast still names "a", so isCurrent is false here.
            boolean isCurrent = ((intentFilename != null) && intentFilename.equals(currentFileName));

            // The DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR branches each drop
            // broadcasts without a source URI.
            if ("com.ixlerel.dev5820.app775610.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }

                // A download for another file is still applied to the current map when that map
                // also holds the same URI.
                if ((!isCurrent) && !cacheMap.hasItem(fromUri)) {
                    return;
                }

                String toPath = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.TO_PATH");
                // set cache item status
                cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                // mark pending
                markPending(fromUri);
                // notify
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.ixlerel.dev5820.app775610.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.ixlerel.dev5820.app775610.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }

            // Applies the result to the current map when it belongs there, then separately
            // forwards it to the updater when it belongs to another cache file; both can run for
            // one broadcast.
            if ("com.ixlerel.dev5820.app775610.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }

                if (isCurrent || cacheMap.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.TO_PATH");
                    // set pinned state
                    cacheMap.setPinned(fromUri, true);
                    // set status downloaded
                    cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
                    // check if autoplay is set
                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY", false);
                    // Autoplay runs only when both the flag and a PendingIntent are present; an
                    // intent its creator already cancelled is ignored without a broadcast.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // Must be read before the URI leaves the pending set below, since isPending
                    // would then return false and the counter would not drop.
                    boolean countsDown = (isCurrent || isPending(fromUri));
                    // clear pending
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // notify
                    broadcastDownloaded(fromUri, toPath);
                    // reduce active count
                    if (countsDown) {
                        // Clamping at zero keeps a surplus result from driving the count negative.
                        // Reaching zero saves unsaved changes and removes the foreground
                        // notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save if changed
                            saveIfChanged();
                            // clear notification
                            stopForeground(true);
                        }
                    }
                }

                // The block above may already have cleared this URI from the pending set, in which
                // case the updater's later SAVED result does not decrement the count a second
                // time.
                if (!isCurrent) {
                    // update the cache file the download was started for
                    String toPath = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.TO_PATH");
                    // Without a file name, URI and path nothing can be forwarded, so only the
                    // pending entry and active count are released.
                    if (intentFilename == null || intentFilename.isEmpty() ||
                            fromUri == null || fromUri.isEmpty() ||
                            toPath == null || toPath.isEmpty()) {

                        if (isPending(fromUri)) {
                            // clear pending
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                            // reduce active count
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // save if changed
                                saveIfChanged();
                                // clear notification
                                stopForeground(true);
                            }
                        }
                        return;
                    }
                    // All extras of the downloader broadcast, including any AUTOPLAY flag and
                    // intent, are copied first; the three puts after that set the target file, key
                    // and path the updater uses.
                    Intent updaterIntent = new Intent("com.ixlerel.dev5820.app775610.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("com.ixlerel.dev5820.app775610.extra.AUDIO_CACHE_FILENAME", intentFilename);
                    updaterIntent.putExtra("com.ixlerel.dev5820.app775610.extra.KEY", fromUri);
                    updaterIntent.putExtra("com.ixlerel.dev5820.app775610.extra.PATH", toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }

            // Updates the progress notification only; item status and counters are untouched.
            if ("com.ixlerel.dev5820.app775610.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }

                if ((!isCurrent) && !cacheMap.hasItem(fromUri)) {
                    return;
                }

                long progressBytes = intent.getLongExtra("com.ixlerel.dev5820.app775610.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.ixlerel.dev5820.app775610.extra.TOTAL_BYTES", 0L);
                // Shows the file name after the last '/' or, only when there is none, after the
                // last '\\'; for example ".../cache/abc.mp3" becomes "abc.mp3", and a path without
                // separators is shown whole.
                String contentTitle = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.TO_PATH");
                if (contentTitle == null) {
                    contentTitle = "";
                } else {
                    int slashindex = contentTitle.lastIndexOf('/');
                    if (slashindex < 0) {
                        slashindex = contentTitle.lastIndexOf('\\');
                    }
                    if (slashindex >= 0) {
                        contentTitle = contentTitle.substring(slashindex+1);
                    }
                }
                // Both byte counts are cast to int for setProgress; missing extras default to 0.
                Notification notification = getNotificationBuilder()
                        .setContentText(contentTitle)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                // Uses the same id as the foreground notification, so the running foreground
                // notification is updated in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            // Same bookkeeping as DOWNLOADED, but the item is marked CANCELLED and is neither
            // pinned nor forwarded to another file.
            if ("com.ixlerel.dev5820.app775610.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }

                if (isCurrent || cacheMap.hasItem(fromUri)) {
                    // set cache item status
                    cacheMap.setStatus(fromUri, CacheState.CANCELLED);

                    boolean countsDown = (isCurrent || isPending(fromUri));
                    // clear pending
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // reduce active count
                    if (countsDown) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save if changed
                            saveIfChanged();
                            // clear notification
                            stopForeground(true);
                        }
                    }
                }
            }

            // Marks the item ERROR and reports it with the downloader's message when one is given;
            // otherwise a bare ERROR with an empty FILE extra is sent.
            if ("com.ixlerel.dev5820.app775610.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }

                if (isCurrent || cacheMap.hasItem(fromUri)) {
                    // set cache item status
                    cacheMap.setStatus(fromUri, CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ixlerel.dev5820.app775610.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.ixlerel.dev5820.app775610.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.ixlerel.dev5820.app775610.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Read before the pending entry is removed, as in the DOWNLOADED branch.
                    boolean countsDown = (isCurrent || isPending(fromUri));
                    // clear pending
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // reduce active count
                    if (countsDown) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save if changed
                            saveIfChanged();
                            // clear notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheSaver results, but only for the file whose save is running; results for
     * any other name are ignored. Each of the three outcomes frees savingFileName and then starts
     * a deferred load, if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixlerel.dev5820.app775610.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    // Example: a save starts at 1000, an item changes at 1500, and SAVED arrives
                    // at 2000. lastSaveTime becomes 1000, which is below 1500, so the cache still
                    // counts as changed.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    // Clearing the name lets the next startSaver for this file proceed.
                    savingFileName = "";
                    // load pending file
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        // A deferred load starts only after the saver has reported back for the
                        // running save.
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }

            // lastSaveTime is not advanced, so all changes still count as unsaved and the next
            // saveIfChanged retries.
            if ("com.ixlerel.dev5820.app775610.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    // load pending file
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }

            // Same as a cancel, except that an ERROR broadcast is sent.
            if ("com.ixlerel.dev5820.app775610.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // load pending file
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Normal loads apply only to the current file. Merge loads,
     * started by mergeAndDelete, fold another file's items into the current map and remove that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A LOADED result without a file name is dropped before either branch runs.
            if ("com.ixlerel.dev5820.app775610.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.FILENAME");
                if ((filename == null) || (filename.length() == 0)) return;

                // should merge with current and delete?
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev5820.app775610.extra.MERGE_AND_DELETE", false);
                // The merge runs only for a file other than the current one and only when a map is
                // registered under its name.
                if (mergeAndDelete) {
                    boolean deleted = false;
                    if ((filename.length() > 0) && !filename.equals(currentFileName)) {
                        // The loaded items are looked up through the registry by the loaded file's
                        // name.
                        AudioCacheMap otherMap = getCacheMap(filename);
                        if (otherMap != null) {
                            if (otherMap != null) {
                                // set eviction listener
                                otherMap.evictionListener = evictionListener;
                                // set status callback
                                otherMap.statusListener = statusCallback;
                                // merge and use new map
                                if ((otherMap != cacheMap) && (cacheMap != null)) {
                                    // The loaded map absorbs the current map's items and then
                                    // replaces it as the current map, so items from both files end
                                    // up together.
                                    otherMap.mergeFrom(cacheMap);
                                }
                                cacheMap = otherMap;
                                // put new cache map object into global list
                                registerCacheMap(currentFileName, cacheMap);
                            }
                            // now delete file
                            File cacheFile = getFileStreamPath(filename);
                            String cachePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleteResult(boolean success)
                                    {}
                                }).execute(cachePath);
                            }
                            // mark not found for deleted file
                            markNotFound(AudioCacheService.this, filename);
                            // remove map from global list
                            if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                                cacheMaps.remove(filename);
                            }
                            // Set even when no file existed on disk, so LOADED is still broadcast
                            // for the merge.
                            deleted = true;
                        }
                    }
                    // notify
                    if (deleted) {
                        // Marking the merged map changed makes the next saveIfChanged write it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }

                } else if (filename.equals(currentFileName)) {
                    selectCache(filename, true);
                    if (filename.equals(pendingLoadName)) {
                        pendingLoadName = "";
                    }
                    // notify
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFileName = "";
                }
            }

            // Only a cancel for the load in progress is reported.
            if ("com.ixlerel.dev5820.app775610.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }

            // mergeAndDelete starts its loader without loadFile, so merge results never match
            // loadingFileName and are handled apart from normal loads.
            if ("com.ixlerel.dev5820.app775610.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.FILENAME");
                // should merge with current?
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev5820.app775610.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is recorded, so it is never requested again.
                if (mergeAndDelete) {
                    // remember deleted and not found file - skip loading
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            // A failed merge marks nothing, so a later mergeAndDelete for the same file starts the
            // loader again.
            if ("com.ixlerel.dev5820.app775610.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.FILENAME");
                // should merge with current?
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev5820.app775610.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // nothing to do for merge requests
                } else {
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which records downloads that finished after their
     * cache file stopped being current. Only URIs still in the pending set affect the active
     * count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The download is reported as finished using the path the updater returns; autoplay
            // runs here when the flags arrive with this broadcast.
            if ("com.ixlerel.dev5820.app775610.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.KEY");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }

                String filePath = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.PATH");
                // check if autoplay is set
                boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {}
                    }
                }
                // Only a URI still pending counts down; one already cleared by the downloader
                // receiver leaves the count alone.
                boolean countsDown = isPending(fromUri);
                // clear pending
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                // notify
                broadcastDownloaded(fromUri, filePath);
                // reduce active count
                if (countsDown) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // save if changed
                        saveIfChanged();
                        // clear notification
                        stopForeground(true);
                    }
                }
                // Each updater branch returns, so one broadcast is handled once.
                return;
            }

            // A cancel for a URI that is no longer pending changes nothing.
            if ("com.ixlerel.dev5820.app775610.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.KEY");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }

                if (!isPending(fromUri)) {
                    return;
                }

                boolean countsDown = isPending(fromUri);
                // clear pending
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                // reduce active count
                if (countsDown) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // save if changed
                        saveIfChanged();
                        // clear notification
                        stopForeground(true);
                    }
                }
                return;
            }

            // Releases the pending entry and count like a cancel; no ERROR broadcast is sent for
            // updater failures.
            if ("com.ixlerel.dev5820.app775610.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.KEY");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }

                if (!isPending(fromUri)) {
                    return;
                }

                boolean countsDown = isPending(fromUri);
                // clear pending
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                // reduce active count
                if (countsDown) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // save if changed
                        saveIfChanged();
                        // clear notification
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // OnBind Method
    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients get the service itself through ServiceBinder and call the AudioCacheApi
        // methods directly.
        return new ServiceBinder<>(this);
    }

    // OnCreate method
    @Override
    public void onCreate()
    {
        // The broadcast manager is fetched before any receiver is registered, since every
        // registration below uses it.
        super.onCreate();

        // get the local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // get the system notification manager
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the id must match the one used in
        // getNotificationBuilder. Low importance keeps progress updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create the notification channel for download progress notifications if needed
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // hide the channel on the lockscreen
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // set the channel to not show badges
            notificationChannel.setShowBadge(false);
            // set the channel to not blink
            notificationChannel.enableLights(false);
            // set the channel to not vibrate
            notificationChannel.enableVibration(false);
            // register the channel
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // create the cache map
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            // The field initializer already made a map with only the eviction listener; a new one
            // is created only if that map is missing or is the EMPTY value.
            cacheMap = new AudioCacheMap(1024, evictionListener);
        }
        // set status callback
        cacheMap.statusListener = statusCallback;

        // register fileDownloader intent broadcast receiver
        if (downloaderReceiver == null) {
            // Each receiver is created and registered only while its field is null, so each one is
            // registered at most once per instance.
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app775610.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev5820.app775610.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev5820.app775610.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev5820.app775610.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5820.app775610.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // register saver intent broadcast receiver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app775610.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev5820.app775610.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5820.app775610.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The in-progress names start as "" once their receivers are registered.
                savingFileName = "";
            }
        }

        // register loader intent broadcast receiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app775610.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev5820.app775610.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev5820.app775610.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5820.app775610.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        // register updater intent broadcast receiver
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app775610.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev5820.app775610.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5820.app775610.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // unregister broadcast receivers
        if (downloaderReceiver != null) {
            // Receivers are removed first, so results arriving after this are no longer handled by
            // this instance.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // save cache if changed
        saveIfChanged();
        // clear map reference
        if (cacheMap != null) {
            // Detaching the listeners keeps a map still held in the static registry from calling
            // back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.evictionListener = null;
        }
        cacheMap = null;
        // call super
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every action runs on the main thread and returns START_NOT_STICKY, so the system does
        // not restart the service with a null intent after killing it.
        String action = intent.getAction();

        // START and SET_ITEM are accepted but do nothing.
        if (action.equals("com.ixlerel.dev5820.app775610.AudioCache.action.START")) {
            // nothing to do here right now

        } else if (action.equals("com.ixlerel.dev5820.app775610.AudioCache.action.SAVE_CACHE")) {
            // A missing file name falls back to the current one; if that is empty too, startSaver
            // drops the save.
            String fileName = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.FILENAME");

            // check filename
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
            }

            // check unsaved changes
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev5820.app775610.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, a save starts only when hasUnsavedChanges reports changes;
            // otherwise it starts unconditionally.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                // save the cache
                saveCache(fileName);
            }

        } else if (action.equals("com.ixlerel.dev5820.app775610.AudioCache.action.LOAD_CACHE")) {
            // Loading does not change currentFileName, and the loader receiver applies a normal
            // LOADED result only when it names the current file.
            String fileName = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.FILENAME");

            // check filename
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
            }

            loadFile(fileName);

        } else if (action.equals("com.ixlerel.dev5820.app775610.AudioCache.action.SET_ITEM")) {
            // nothing to do here right now

        } else if (action.equals("com.ixlerel.dev5820.app775610.AudioCache.action.DOWNLOAD")) {
            // The boolean result of download() is not reported back to the sender of the intent.
            String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev5820.app775610.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, autoPlayIntent);

        } else if (action.equals("com.ixlerel.dev5820.app775610.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI");

            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    // -----------------------------------------------------------------------
    // public API for static interface communication
    // -----------------------------------------------------------------------

    /**
     * Sets current cache file to use
     *
     * @param fileName
     */
    public final void setCurrentFile(String fileName)
    {
        // check filename
        if (fileName.length() > 0) {
            // fileName must be non-null, since its length is read first. With no cache map, the
            // code skips straight to selectCache without saving.
            if (cacheMap != null) {
                // nothing to do if same filename
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // no current file yet: take over the current cache map
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    // With no current file yet, selectCache keeps the in-memory map's items for
                    // the new file.
                    selectCache(fileName, true);
                    return;
                }
                // register the old cache map
                registerCacheMap(currentFileName, cacheMap);
                // start saving old cache to disk
                saveCache(currentFileName);
            }
            // change current cache map
            selectCache(fileName, false);
        }
    }

    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI already being downloaded counts as success, and no second download starts.
        if (isPending(fromUri)) return true;

        // verify new download
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // check for an already cached file
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String cachePath = cacheMap.getFilePath(fromUri);
                if (new File(cachePath).exists()) {
                    // just set ready again...
                    cacheMap.setStatus(fromUri, CacheState.READY);
                    // broadcast that already downloaded
                    broadcastAlreadyInCache(fromUri, cachePath);
                    return true;
                }
            }

            // initiate download, since file is not cached
            // check if caching is allowed
            if (CacheSettings.isCachingAllowed()) {
                // set cache state to queued
                cacheMap.setStatus(fromUri, CacheState.QUEUED);
                // ensure cache directory exists
                String cacheDir = cacheMap.getCacheDir();
                // The cache directory is created if missing before its path is handed to the
                // downloader.
                new File(cacheDir).mkdirs();
                // create cache file name
                String filePathName = cacheMap.makeFilePath(fromUri);
                // set reserved path (not existing yet)
                cacheMap.setFilePath(fromUri, filePathName);
                // start fileDownloader intent
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", fromUri);
                // TO_PATH is read back from the map after the reserved path is stored, so the
                // downloader writes where the map expects the file.
                downloader.putExtra("com.ixlerel.dev5820.app775610.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                downloader.putExtra("com.ixlerel.dev5820.app775610.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY", autoplay);
                // The file name current at this moment travels with the download; the downloader
                // receiver compares it with currentFileName to decide where the result belongs.
                downloader.putExtra("com.ixlerel.dev5820.app775610.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloader.putExtra("com.ixlerel.dev5820.app775610.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloader.putExtra("com.ixlerel.dev5820.app775610.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives OVERWRITE false; the overwrite argument here only
                // bypasses the cached-file check above.
                downloader.putExtra("com.ixlerel.dev5820.app775610.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                // Responses with this MIME type are listed as unacceptable and sent with the
                // intent.
                mimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.ixlerel.dev5820.app775610.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // start foreground with an empty progress notification, counting this download
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The foreground notification is posted and the active count raised before the
                // downloader starts, and the URI is marked pending after that.
                startForegroundNotification(notification);
                startService(downloader);

                // mark pending
                markPending(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean queueDownload(String key)
    {
        // Same as download with no overwrite and no autoplay.
        return download(key, false, false, null);
    }

    @Override
    public final String getAudioCacheDir()
    {
        // Returns "" once onDestroy has cleared the map.
        return ((cacheMap != null) ? cacheMap.getCacheDir() : "");
    }

    @Override
    public final void cancelDownload(String key)
    {
        if (cacheMap != null) {
            if ((key != null) && (key.length() > 0)) {
                CacheState status = cacheMap.getStatus(key);
                // Only queued or running downloads get a CANCEL intent. Status and counters change
                // later, when the downloader's CANCELLED broadcast arrives.
                if ((status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING)) {
                    // cancel fileDownloader intent with appropriate extras
                    Intent intent = new Intent("com.ixlerel.dev5820.app775610.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", key);
                    intent.putExtra("com.ixlerel.dev5820.app775610.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.ixlerel.dev5820.app775610.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(final String key)
    {
        if (cacheMap != null) {
            // Deletion needs caching allowed and the item recorded as cached; otherwise false is
            // returned and nothing changes.
            if ((key != null) && (key.length() > 0) && CacheSettings.isCachingAllowed() && cacheMap.isCached(key)) {
                // get complete on-disk cache file path
                final String cachePath = cacheMap.getFilePath(key);
                if ((cachePath != null) && (cachePath.length() > 0)) {
                    if (new File(cachePath).exists()) {
                        // The map that is current now is captured, so a later file switch does not
                        // redirect the callback's updates.
                        final AudioCacheMap deleteMap = cacheMap;
                        // use fileDeleter to delete the file instead
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean success)
                            {
                                // The callback uses the map that was current when the delete
                                // started.
                                if (success) {
                                    // unpin the item in the cache map
                                    deleteMap.setPinned(key, false);
                                    // set the item status to ready
                                    deleteMap.setStatus(key, CacheState.READY);
                                    // notify deleted
                                    broadcastDeleted(key, cachePath);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, cachePath));
                                }
                            }
                        }).execute(cachePath);
                    } else {
                        // unpin the item in the cache map
                        cacheMap.setPinned(key, false);
                        // set the item status to ready
                        cacheMap.setStatus(key, CacheState.READY);
                    }
                }
                // True means deletion was handled or started; the asynchronous result arrives
                // later as DELETED or ERROR. It is also returned when the stored path is empty and
                // nothing is done.
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an item from the current cache map
     */
    public final CacheItem getCacheItem(String key)
    {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        // With no map, an empty item is returned instead of null.
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key)
    {
        // These queries and the item setters below go to the current map and do nothing, or return
        // false or "", once onDestroy has cleared it.
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key)
    {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public final String getFilePath(String key)
    {
        return ((cacheMap != null) ? cacheMap.getFilePath(key) : "");
    }

    @Override
    public final String getFileName(String key)
    {
        return ((cacheMap != null) ? cacheMap.getFileName(key) : "");
    }

    @Override
    public final void updateItem(String key, int length, CacheState state)
    {
        if (cacheMap != null) {
            // update cache map
            cacheMap.updateItem(key, length, state);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheState status)
    {
        if (cacheMap != null) {
            // set status in cache map
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemSize(String key, int length)
    {
        if (cacheMap != null) {
            // set size in cache map
            cacheMap.setSize(key, length);
        }
    }

    @Override
    public final void setItemPinned(String key, boolean pinned)
    {
        if (cacheMap != null) {
            cacheMap.setPinned(key, pinned);
        }
    }

    @Override
    public final void mergeAndDelete(String filename)
    {
        // check filename
        if (filename.length() > 0) {
            // filename must be non-null. The preference flag set by markNotFound turns repeat
            // requests for a removed or missing file into no-ops.
            boolean notFound = false;
            // check if filename was marked not found (merged and deleted in past sessions)
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound) {
                // nothing to do if same filename
                if (!filename.equals(currentFileName)) {
                    // load saved items and merge w/ current
                    // start loader intent
                    Intent loader = new Intent(this, AudioCacheLoader.class);
                    loader.putExtra("com.ixlerel.dev5820.app775610.extra.FILENAME", filename);
                    loader.putExtra("com.ixlerel.dev5820.app775610.extra.MERGE_AND_DELETE", true);
                    startService(loader);
                }
            }
        }
    }

    /**
     * Returns default cache size
     */
    static int defaultCacheSize() {
        // The same capacity value that every AudioCacheMap here is constructed with.
        return 1024;
    }
}
