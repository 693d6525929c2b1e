package com.ixlerel.dev5820.app775610;

/**
 * The app's offline-cache settings.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** True: tracks may be downloaded into the offline cache, kept there and deleted from it. */
    public static boolean isCachingAllowed() {
        return true;
    }

    /** True: tracks left queued for download are downloaded when a player reconciles its list. */
    public static boolean isAutoDownload() {
        return true;
    }
}
