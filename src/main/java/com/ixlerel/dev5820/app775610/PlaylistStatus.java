package com.ixlerel.dev5820.app775610;

/**
 * The state of a playlist manager's work. The constant names are stored in preferences and read
 * back with valueOf, so they must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
