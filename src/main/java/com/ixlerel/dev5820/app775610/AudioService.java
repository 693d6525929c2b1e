package com.ixlerel.dev5820.app775610;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The background playback service. For now it holds only the player states and the static hooks
 * that the playlist managers call from their worker threads; the playback issue completes it.
 */
public class AudioService {

    /** What the player is doing. */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /**
     * The latest playlist each manager loaded, by playlist id, so that a service started without
     * its screen can pick up the list that its load intent brings.
     */
    static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();

    /** Remembers a freshly loaded playlist. Thread-safe, never blocks; there may be no service. */
    public static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            loadedPlaylists.put(playlist.id, playlist);
        }
    }

    /**
     * Called with the list that was expanded (the placeholder): the loaded copy of that list is
     * out of date now, so it is forgotten.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            loadedPlaylists.remove(playlist.id);
        }
    }
}
