package com.ixlerel.dev5820.app775610;

/**
 * One entry of an {@link AudioCacheMap}: the state of a track in the offline cache and where its
 * downloaded file lies.
 */
public class CacheItem {
    /** The states a cached track goes through, from queued for download to playing. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is kept in the cache. */
    public boolean pinned;
    /** The full path of the (reserved or downloaded) file, or null. */
    public String fileName;
    public int size;
    /** True when the file was recorded from a finished download. */
    public boolean localSource;

    /** A new item with no file, in state NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
