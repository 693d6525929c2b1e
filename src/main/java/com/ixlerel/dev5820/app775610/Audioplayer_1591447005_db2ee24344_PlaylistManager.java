/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each step in two ways: as a PlaylistStatus committed to private SharedPreferences,
 * which the static readStatus and is* helpers read from any component, and as local broadcasts
 * carrying the filename, playlist id or status. A load opens a file through PlaylistLoader,
 * rejects it when it is older than the requested maximum age, passes it to AudioService and stores
 * it in the static currentPlaylist. Expand and save both start from that static playlist, so a
 * load or a setCurrentPlaylist call must come first in the same process. A cancel intent is caught
 * in onStartCommand on the main thread, where it flags the job and cancels the active loader or
 * builder while onHandleIntent is still working.
 */
package com.ixlerel.dev5820.app775610;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591447005_db2ee24344_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager.broadcast.ERROR";
    public Audioplayer_1591447005_db2ee24344_PlaylistManager() {
        super("Audioplayer_1591447005_db2ee24344_PlaylistManager");
    }
    /**
     * Mirrors the last value written to preferences; volatile because onDestroy reads it on the
     * main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so once it is true every later load or expand
     * handled by this service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields rather than locals so onStartCommand and onDestroy can mark the running
     * loader cancelled or cancel the builder from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it outlives this service instance and is shared with the static getter and
     * setter; expand and save read it, and load and expand replace it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Sets the max age to 0, which makes loadPlaylist skip the staleness check; the one-day
     * default in onHandleIntent applies only to intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1591447005_db2ee24344_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null on cancel, failure, staleness or an exception. Cancel without an exception
     * leaves the status as the caller last set it; failure without one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist p = null;
        // Stored in the field before open so that a cancel arriving during the read can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return p;
        }
        try {
            // Taken before open, so the time spent opening the file does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            // A cancel set by onStartCommand during open is seen here; the caller then reports
            // CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return p;
            }
            long playlistAge = now - loader.timestamp;
            // A future timestamp counts as stale too. Example: with a max age of 86,400,000 ms, an
            // age of 90,000,000 ms or a timestamp 2,000 ms ahead of now (age -2,000) both give
            // STALE; with a max age of 0 neither check runs.
            if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return p;
            }
            p = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * Reads the status that saveStatus last committed under the same file and key, and returns
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Same string as the preferences file name, plus a trailing dot.
     */
    public static String getPrefix() {
        return "com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports through both the status and a broadcast; on success the status ends as SAVED and a
     * saved broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null filename is broadcast without the filename extra, because broadcastError omits
        // null values.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field, so a cancel during the save reaches this loader through
        // onStartCommand; onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field used in broadcasts and the persisted copy
     * read by other components stay equal; commit writes synchronously, so the value is stored
     * before the next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the failure status before calling this;
     * reversing that order would broadcast the previous status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Also true while expanding, so callers treat an expansion as a load in progress.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because every broadcast method uses it, and onCreate runs before any intent
        // reaches onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled when the service is torn down, but a pending
        // or running builder is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, so load, expand and save never overlap; a null intent
        // is ignored.
        if (intent == null) {
            return;
        }
        Resources resources = null;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set first so that isLoading reports true while the file is read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86,400,000 ms is one day and is used only when the extra is absent.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
            // Checked after loading, so a cancel overrides any status loadPlaylist set, even when
            // a playlist was read.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (p != null) {
                // AudioService receives the playlist before the static field is replaced and the
                // loaded broadcast is sent.
                AudioService.onPlaylistLoaded(p);
                if (p != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = p;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    localBroadcastManager.sendBroadcast(i);
                }
                return;
            }
            // Reached when loadPlaylist returned null without a cancel; the status extra carries
            // the status it set, such as NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell
            // why.
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(i);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Snapshot of the static playlist, so a later setCurrentPlaylist call does not change
            // the source of this expansion.
            final Playlist p = currentPlaylist;
            if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = p.id;
            // All four resource ids must be supplied, because each one is looked up as a string
            // array below.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs a non-empty filename and the flag; a missing filename still passes this
            // test and is then rejected by savePlaylist with ERROR_SAVING.
            final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expanded = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                return;
            } else if (p != null) {
                resources = getResources();
                if (resources != null) {
                    // Assigned to the field before the arrays are read so that onStartCommand can
                    // cancel the build.
                    expander = new Playlist.PlaylistBuilder(p.id, p.name);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        final Playlist.PlaylistBuilder builder = expander;
                        // Copies the description, artwork, category and source of the source
                        // playlist so the expanded playlist keeps them alongside the new tracks.
                        builder.description = p.description;
                        builder.artwork = p.artwork;
                        builder.category = p.category;
                        builder.source = p.source;
                        expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A second check after the build catches a cancel that arrived while tracks were being
            // added.
            if (cancelled || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                // EXPANDED is set before the broadcast; an optional save afterwards moves the
                // status on to SAVING and then to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(p);
                if (expanded != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    localBroadcastManager.sendBroadcast(i);
                }
                if (save) {
                    savePlaylist(expanded, filename);
                }
            } else {
                // Reached when no expanded playlist was built.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever the static playlist holds at this moment; if that is null,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which is what lets a
     * cancel reach the job that onHandleIntent is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
