/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast that also carries the request's own extras. onHandleIntent reads and
 * checks the request. downloadFile then resolves the target file, holds a Wi-Fi lock and hands the
 * transfer to HttpDownloader with a ProgressListener, and the outcome is broadcast as DOWNLOADED,
 * CANCELLED or ERROR. Cancellation arrives through onStartCommand on the main thread or through
 * onDestroy, which set the volatile cancelled flags shared with the worker and the current
 * listener. fromUri and timestamp record the running request so that a cancel can be matched
 * against it.
 */
package com.ixlerel.dev5820.app775610;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous HTTP download requests in a service on a separate
 * handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Timestamp extra of the running request; 0 means none was given, which lets any cancel pass
     * the age check in onStartCommand.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    private volatile boolean cancelled;
    /**
     * Listener of the current download, kept so onStartCommand and onDestroy can mark it cancelled
     * from another thread; it is replaced for each download and not cleared afterwards.
     */
    volatile ProgressListener listener;
    /**
     * Set in onCreate; every broadcast method depends on it, so none of them may run before the
     * service is created.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {
        // Returns null without broadcasting when either argument is null; onHandleIntent already
        // rejects that case before calling.
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            if (toFile.isDirectory()) {
                // A directory target takes its file name from the URL, so a URL ending in
                // /song.mp3 yields song.mp3; the IllegalArgumentException is not caught here and
                // leaves onHandleIntent.
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, fileName);
            }
            // With overwrite off, an existing file counts as done: no request is made and the
            // caller still broadcasts DOWNLOADED for it.
            if (!overwrite && toFile.exists()) {
                return toFile;
            }
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // The lock is not reference counted, so the single release in finally frees
                    // it; a failed acquire is only logged and the download goes ahead without the
                    // lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                final String toFilePath = toFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                // add required fields
                broadcastIntent.setAction("com.ixlerel.dev5820.app775610.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // optionally add any optional fields from the original intent
                if (originalIntent != null) {
                    Bundle originalBundle = originalIntent.getExtras();
                    if (originalBundle != null) {
                        broadcastIntent.putExtras(originalBundle);
                    }
                }
                // add actually relevant fields
                broadcastIntent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", fromUri);
                // These keys are written after the copied extras so they override any values with
                // the same name; TO_PATH carries the resolved absolute path, which differs from
                // the request when a directory was given.
                broadcastIntent.putExtra("com.ixlerel.dev5820.app775610.extra.TO_PATH", toFilePath);
                // send broadcast
                broadcastManager.sendBroadcast(broadcastIntent);

                // Stored in the field before downloading so that a cancel arriving on the main
                // thread reaches this listener; it gets a copy of the request intent for its
                // PROGRESS extras.
                listener = this.new ProgressListener(fromUri, new Intent(originalIntent));
                HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
                return toFile;
            } catch (IOException e) {
                // Only IOException becomes an ERROR broadcast and a null result, while the finally
                // block releases the Wi-Fi lock on every exit path.
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
            } finally {
                if (wifiLock != null) {
                    if (wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sent at once from onStartCommand when a cancel matches, and again from onHandleIntent once
     * the interrupted download returns, so receivers can see two CANCELLED broadcasts for one
     * request.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        // broadcast canceled event
        Intent cancelledIntent = new Intent();
        // add required fields
        cancelledIntent.setAction("com.ixlerel.dev5820.app775610.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // optionally add any optional fields from the original intent
        if (originalIntent != null) {
            Bundle originalBundle = originalIntent.getExtras();
            if (originalBundle != null) {
                cancelledIntent.putExtras(originalBundle);
            }
        }
        // add actually relevant fields
        cancelledIntent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", fromUri);
        // send broadcast
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Reports a failure message together with the request's extras; fromUri is null here when the
     * request lacked it.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        // add required fields
        broadcastIntent.setAction("com.ixlerel.dev5820.app775610.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // optionally add any optional fields from the original intent
        if (originalIntent != null) {
            Bundle originalBundle = originalIntent.getExtras();
            if (originalBundle != null) {
                broadcastIntent.putExtras(originalBundle);
            }
        }
        // add actually relevant fields
        broadcastIntent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ixlerel.dev5820.app775610.extra.ERROR_MESSAGE", errorMessage);
        // send broadcast
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Signals the worker thread, which may still be inside HttpDownloader, through both flags
        // before the IntentService shuts down.
        cancelled = true;
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already acted on in onStartCommand, so they need no work on the
        // worker thread.
        if ("com.ixlerel.dev5820.app775610.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Clears a cancel left over from an earlier request so it cannot mark this one as
        // cancelled.
        cancelled = false;
        // 1. acquire data
        String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI");
        // Recorded before validation so that a cancel can be matched against this request while it
        // runs.
        this.fromUri = fromUri;
        this.timestamp = intent.getLongExtra("com.ixlerel.dev5820.app775610.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev5820.app775610.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so leaving out the extra replaces an existing file.
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev5820.app775610.extra.OVERWRITE", true);
        // 2. validate data
        if (fromUri == null || toPath == null) {
            // 3a. report the error and return
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // 3. process
        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // 4. report the result
        if (cancelled) {
            // Cancellation wins even when a file came back; a null file without cancellation means
            // downloadFile already sent ERROR, so nothing more is broadcast.
            broadcastCancelled(fromUri, intent);
        } else if (toFile != null) {
            // build broadcast
            final String toFilePath = toFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            // add required fields
            broadcastIntent.setAction("com.ixlerel.dev5820.app775610.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // optionally add any optional fields from the original intent
            if (intent != null) {
                Bundle originalBundle = intent.getExtras();
                if (originalBundle != null) {
                    broadcastIntent.putExtras(originalBundle);
                }
            }
            // add actually relevant fields
            broadcastIntent.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.ixlerel.dev5820.app775610.extra.TO_PATH", toFilePath);
            // send broadcast
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.ixlerel.dev5820.app775610.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.ixlerel.dev5820.app775610.extra.TIMESTAMP", 0L);
                    // A cancel passes the age check when either timestamp is 0 or it is not older
                    // than the running request: with a current timestamp of 1000, a cancel stamped
                    // 900 is ignored, while one stamped 1000 or 1200 passes.
                    boolean pass = (timestamp == 0 || this.timestamp == 0 || !(timestamp < this.timestamp));
                    // A null fromUri cancels whatever is running regardless of timestamps;
                    // otherwise the URI must be non-empty and equal the running one, so an empty
                    // string cancels nothing and nothing matches before the first request sets
                    // fromUri.
                    if (fromUri == null || ((fromUri.length() > 0) && (fromUri.equals(this.fromUri)) && pass)) {
                        cancelled = true;
                        if (listener != null) {
                            listener.cancelled = true;
                        }
                        broadcastCancelled(this.fromUri, intent);
                    }
                }
            }
        }
        // Every intent, cancels included, is still queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives the callbacks from HttpDownloader for one download and turns them into PROGRESS
     * broadcasts; its cancelled flag is written on the main thread and read on the worker.
     */
    final class ProgressListener implements HttpDownloader.Listener {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // The adaptive chunk size which gives us around 20 callbacks
            // Minimum chunk size is 2 MB
            double cs = ((double) totalBytes) * 0.05d;
            // Five percent of the total, but never below 2097152 bytes: 100,000,000 bytes gives
            // 5,000,000, while 10,000,000 gives 500,000 and so falls back to 2097152. Before
            // setTotalBytes runs the total is 0 and the minimum applies, and the int cast caps
            // very large totals at Integer.MAX_VALUE.
            return Math.max((int) cs, 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long writtenBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, writtenBytes, totalBytes, this.originalIntent);
            }
            // Hands the cancelled flag back to HttpDownloader as the return value; no PROGRESS
            // broadcast is sent once the flag is set.
            return cancelled;
        }

        private void broadcastProgress(String fromUri, long position, long total, Intent originalIntent) {
            Intent itt = new Intent();
            // add required fields
            itt.setAction("com.ixlerel.dev5820.app775610.FileDownloader.broadcast.PROGRESS");
            itt.addCategory(Intent.CATEGORY_DEFAULT);
            // optionally add any optional fields from the original intent
            if (originalIntent != null) {
                Bundle originalBundle = originalIntent.getExtras();
                if (originalBundle != null) {
                    itt.putExtras(originalBundle);
                }
            }
            // add actually relevant fields
            itt.putExtra("com.ixlerel.dev5820.app775610.extra.FROM_URI", fromUri);
            // Sends both the written and the total bytes so receivers can work out a fraction.
            itt.putExtra("com.ixlerel.dev5820.app775610.extra.PROGRESS_BYTES", position);
            itt.putExtra("com.ixlerel.dev5820.app775610.extra.TOTAL_BYTES", total);
            // send broadcast
            broadcastManager.sendBroadcast(itt);
        }
    }
}
