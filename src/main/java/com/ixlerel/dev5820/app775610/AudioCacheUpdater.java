/*
 * Runs as an IntentService that records a finished audio download in a saved cache map. Each
 * SET_DOWNLOADED intent loads the map from the named file, marks the key as downloaded at its
 * local path, and saves the map back. The outcome is reported as a SAVED, CANCELLED or ERROR local
 * broadcast that carries the request's extras. onStartCommand runs on the main thread before an
 * intent is queued, so it promotes the service to the foreground on API 26+ and acts on CANCEL at
 * once. The worker and main threads share the volatile currentTask, and isForeground tracks
 * whether stopForeground is needed.
 */
package com.ixlerel.dev5820.app775610;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.ixlerel.dev5820.app775610.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String ACTION_CANCEL = "com.ixlerel.dev5820.app775610.AudioCacheUpdater.action.CANCEL";

    public static final String EXTRA_KEY_PARAM = "com.ixlerel.dev5820.app775610.extra.KEY";
    public static final String EXTRA_PATH_PARAM = "com.ixlerel.dev5820.app775610.extra.PATH";
    public static final String EXTRA_FILENAME_PARAM = "com.ixlerel.dev5820.app775610.extra.AUDIO_CACHE_FILENAME";

    public static final String BROADCAST_SAVED  = "com.ixlerel.dev5820.app775610.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCEL = "com.ixlerel.dev5820.app775610.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR  = "com.ixlerel.dev5820.app775610.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Used both to create the channel in onCreate and to build the foreground notification in
     * onStartCommand, so the two must stay equal.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * Cancel handle of the load or save step being run, set before each step starts. It is written
     * on the worker thread and read on the main thread by onStartCommand and onDestroy, hence
     * volatile.
     */
    private volatile Cancellable currentTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set once startForeground has been called, so onHandleIntent and onDestroy call
     * stopForeground only when needed.
     */
    private boolean isForeground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the original intent's extras (key, path, filename) so receivers can tell which item
     * was cancelled.
     */
    private void broadcastCancelled(Intent intent) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_CANCEL);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            notifyIntent.putExtras(intent.getExtras());
        }

        broadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * Sent for a load failure, a save failure, or a missing or empty extra, with the request's
     * extras copied over.
     */
    private void broadcastError(Intent intent) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            notifyIntent.putExtras(intent.getExtras());
        }

        broadcastManager.sendBroadcast(notifyIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Shared by all broadcasts of this service; it delivers only within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, only on API 26+
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;

            // Low importance, secret lock screen visibility, and no badge, lights or vibration
            // keep the saving notification unobtrusive.
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread while the worker may still be inside load or save.
        // Signalling the step lets onHandleIntent see isCancelled on its local handle.
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The labelled block lets success, cancel and error all break out to the shared
        // stopForeground step at the end.
        handle:
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_SET_DOWNLOADED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME_PARAM);
                // filename, key and path must each be non-null and non-empty; otherwise control
                // falls through to the error broadcast. For example, key = "" skips the update and
                // sends BROADCAST_ERROR.
                if (filename != null && filename.length() > 0) {
                    final String key = intent.getStringExtra(EXTRA_KEY_PARAM);
                    if (key != null && key.length() > 0) {
                        final String path = intent.getStringExtra(EXTRA_PATH_PARAM);
                        if (path != null && path.length() > 0) {
                            final AudioCacheMap map = new AudioCacheMap();
                            // Each step gets a fresh signal, so a cancelled load cannot affect the
                            // save. The local reference still works after onDestroy clears
                            // currentTask.
                            final Cancellable loadTask = new CancelSignal();
                            currentTask = loadTask;

                            try {
                                map.load(this, filename, loadTask);

                                // currentTask may already have been cleared by onDestroy, so the
                                // local signal is checked. A cancelled load is reported as
                                // CANCELLED and nothing is saved.
                                if (loadTask.isCancelled()) {
                                    broadcastCancelled(intent);
                                    currentTask = null;
                                    break handle;
                                }

                                currentTask = null;
                            }
                            catch (FileNotFoundException e) {
                                // No cache map saved yet; continue with an empty one
                            }
                            catch (IOException e) {
                                // Any other read failure aborts without changing or saving the
                                // map.
                                e.printStackTrace();
                                broadcastError(intent);
                                currentTask = null;
                                break handle;
                            }

                            // Change path & source & downloaded state
                            map.setFilePath(key, path);
                            map.setLocalSource(key, true);
                            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                            // Save cache map
                            if (filename != null && filename.length() > 0) {
                                // A new signal for the write, so a CANCEL arriving now stops the
                                // save rather than the finished load.
                                final Cancellable saveTask = new CancelSignal();
                                currentTask = saveTask;
                                try {
                                    map.save(this, filename, saveTask);

                                    if (saveTask.isCancelled()) {
                                        broadcastCancelled(intent);
                                        break handle;
                                    }

                                    currentTask = null;

                                    // Signal that the cache map was saved
                                    Intent notifyIntent = new Intent();
                                    notifyIntent.setAction(BROADCAST_SAVED);
                                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                    if (intent != null) {
                                        notifyIntent.putExtras(intent.getExtras());
                                    }

                                    broadcastManager.sendBroadcast(notifyIntent);

                                    // Leaves the block so the error broadcast below is not also
                                    // sent.
                                    break handle;
                                } catch (IOException io) {
                                    // A failed save falls out of the nested ifs to the error
                                    // broadcast below.
                                    io.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // Signal the error on local file saving
                broadcastError(intent);
            }
            else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }

        if(isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // This runs for every start, CANCEL included, before the intent reaches the worker
            // queue. On API 26+ the service is put in the foreground right away.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Run in foreground while saving
                Notification notification =
                        new NotificationCompat.Builder(this.getApplicationContext(), channelId)
                                .setContentTitle(getString(R.string.audio_notification_saving))
                                .setContentText("")
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(R.drawable.ic_save_white_24dp)
                                .setShowWhen(false)
                                .build();

                isForeground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            // CANCEL is handled here because onHandleIntent processes one intent at a time and
            // would only reach it after the current save. The running step is signalled and the
            // service stops itself, which also runs onDestroy.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (currentTask != null) {
                    currentTask.cancel();
                }

                stopForeground(true);
                isForeground = false;

                stopSelf();
            }
        }

        // IntentService queues the intent for onHandleIntent; a queued CANCEL does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
