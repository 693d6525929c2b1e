package com.ixlerel.dev5820.app775610;

import android.app.PendingIntent;

import com.ixlerel.dev5820.app775610.CacheItem.CacheState;

/**
 * What a player asks of the offline cache ({@link AudioCacheService}): downloads, deletes and the
 * state of each track, by key (the track's URI).
 */
public interface AudioCacheApi {
    /** Receives each status change of a cached item. */
    interface StatusListener {
        void onStatusChanged(String key, CacheState status);
    }

    /** Starts downloading {@code fromUri} into the cache; false when nothing could be started. */
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String key);

    /** The folder of the downloaded files (named apart from Context.getCacheDir, which a service has). */
    String getAudioCacheDir();

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getFileName(String key);

    void updateItem(String key, int length, CacheState state);

    void setItemStatus(String key, CacheState status);

    void setItemSize(String key, int length);

    void setItemPinned(String key, boolean pinned);

    /** Merges the items of an older cache file into the current map, then deletes that file. */
    void mergeAndDelete(String filename);
}
