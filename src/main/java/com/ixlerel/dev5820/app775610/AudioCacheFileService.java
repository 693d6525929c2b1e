package com.ixlerel.dev5820.app775610;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The part {@link AudioCacheSaver} and {@link AudioCacheLoader} share: one cache map file a
 * request, on the worker thread; the running request is cancelled when the service is destroyed,
 * and its result is broadcast with the request's extras.
 */
abstract class AudioCacheFileService extends IntentService {
    static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app775610.extra.FILENAME";

    private volatile Cancellable currentTask;

    AudioCacheFileService(String name) {
        super(name);
    }

    /** A signal for the request about to run, cancelled if the service is destroyed meanwhile. */
    final Cancellable startTask() {
        currentTask = new CancelSignal();
        return currentTask;
    }

    @Override
    public void onDestroy() {
        Cancellable task = currentTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    /** Broadcasts {@code com.ixlerel.dev5820.app775610.<Service>.broadcast.<result>}. */
    final void broadcastResult(String result, Intent request) {
        currentTask = null;
        Intent notifyIntent = new Intent("com.ixlerel.dev5820.app775610." + getClass().getSimpleName()
                + ".broadcast." + result);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(notifyIntent);
    }
}
