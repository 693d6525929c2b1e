package com.ixlerel.dev5820.app775610;

import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Saves the cache map that {@link AudioCacheService} registered under a file name to that file in
 * the app's files dir, in the foreground (it is started with startForegroundService). It answers
 * SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends AudioCacheFileService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The "audio_cache" channel is made by AudioCacheService, which starts this service.
            startForeground(R.id.audio_cache_save_notification,
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.audio_notification_saving))
                            .setSmallIcon(R.drawable.ic_save_white_24dp)
                            .setShowWhen(false)
                            .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            Cancellable task = startTask();
            try {
                map.save(this, filename, task);
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcastResult(result, intent);
        stopForeground(true);
    }
}
