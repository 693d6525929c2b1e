/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist file, expands the
 * current playlist with tracks from string-array resources, and saves it. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static is…Expanding
 * helpers can read progress without a reference to the service. Results go out as local broadcasts
 * carrying the filename, playlist id or status. The static currentPlaylist is shared between
 * actions: LOAD and EXPAND replace it, while EXPAND and SAVE read it, so EXPAND or SAVE needs an
 * earlier LOAD or setCurrentPlaylist. A CANCEL intent is caught in onStartCommand before it is
 * queued, so it can stop work that is already running.
 */
package com.ixlerel.dev5820.app775610;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.ixlerel.dev5820.app775610.PlaylistStatus.*;

public class Audioplayer_1591451512_c95262887c_PlaylistManager extends IntentService {
    //Actions
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    //Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    //Extras
    public static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.STATUS";

    /**
     * Holds the last status set by setStatus. broadcastError and the NOT_LOADED broadcast send its
     * name, so the status must be set before either is sent.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * loader, builder and cancelled are written by onStartCommand and onDestroy on the main thread
     * while onHandleIntent uses them on the worker thread, hence volatile; loader and builder keep
     * the most recent task even after it finishes.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, which runs before any onHandleIntent, so every broadcast sent from the
     * worker finds it set; these broadcasts stay inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1591451512_c95262887c_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1591451512_c95262887c_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which loadPlaylist treats as accepting a saved playlist of any age;
     * without this extra onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591451512_c95262887c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file, compares its stored timestamp with the time taken before opening, and reads
     * the playlist only when it is young enough. Returns null when the file is missing
     * (NOT_FOUND), unreadable (ERROR_LOADING) or too old (STALE). It also returns null when the
     * loader reports cancelled or failed, and then the status is left unchanged, which is LOADING
     * when called from onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            PlaylistStatus newStatus = null;
            try {
                final long now = System.currentTimeMillis();

                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;

                    // A maxAgeMillis of 0 or less accepts any age. Otherwise the age must lie in
                    // 0..maxAgeMillis: with the one-day limit of 86,400,000 ms, a file saved two
                    // hours ago (age 7,200,000) is read, while a timestamp in the future gives a
                    // negative age and STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        // FRESH is set only after readPlaylist returns; if readPlaylist throws,
                        // the catch below sets ERROR_LOADING instead.
                        setStatus(FRESH);
                    } else {
                        newStatus = STALE;
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must come first to tell
                // a missing file apart from a read error.
                newStatus = NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = ERROR_LOADING;
            }

            if (newStatus != null)
                setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored name must match a
     * PlaylistStatus constant, because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(
                "com.ixlerel.dev5820.app775610.Audioplayer_1591451512_c95262887c.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefix() {
        return "com.ixlerel.dev5820.app775610.Audioplayer_1591451512_c95262887c.PlaylistManager.";
    }

    private static Playlist currentPlaylist;
    /**
     * Replaces the playlist that EXPAND and SAVE work on; the field is static, so it outlives each
     * service instance.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it. A null playlist, or a null or
     * empty filename, skips straight to ERROR_SAVING, and an IOException from save ends there too.
     * Only a successful save sends BROADCAST_PLAYLIST_SAVED, and the early return keeps the error
     * path from also running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                broadcastSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Updates the field and the stored copy together, so readStatus and the broadcasts report the
     * same status.
     */
    private void setStatus(PlaylistStatus value) {
        this.status = value;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is in place before
     * the broadcast that follows it is sent.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = this.getSharedPreferences(
                "com.ixlerel.dev5820.app775610.Audioplayer_1591451512_c95262887c.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name. The filename and playlist id are added
     * only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * These helpers read the stored status, not the field, so a caller only needs a ContextWrapper
     * and no reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == LOADING || status == EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a pending or running loader as cancelled unless a save is under way, so an interrupted
     * save is not flagged. A pending or running builder is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, handling one intent at a time in arrival order, and dispatches on
     * the action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so a bad request reads as loading
            // until ERROR_LOADING replaces it.
            setStatus(LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation wins even when a playlist was read. FRESH may already be stored, but
            // AudioService is not notified and no LOADED broadcast is sent.
            if (cancelled || ((loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))) {
                setStatus(CANCELLED_LOADING);
                broadcastError(filename, null);

                return;
            }

            // AudioService is notified before the broadcast goes out and before currentPlaylist is
            // replaced.
            if (playlist != null) {
                AudioService.onPlaylistLoaded(playlist);
                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcast);
                }

            } else {
                // Sent for NOT_FOUND, STALE and ERROR_LOADING, and with status LOADING when the
                // loader failed without throwing; receivers can tell these cases apart by
                // EXTRA_STATUS.
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcast);
            }
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            // EXPAND works on currentPlaylist, so it needs an earlier successful LOAD or
            // setCurrentPlaylist; otherwise it ends with ERROR_EXPANDING and an error broadcast
            // with no filename or id.
            setStatus(EXPANDING);

            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;

            // A missing resource-id extra defaults to 0, and getStringArray throws
            // Resources.NotFoundException for that id, which this method does not catch.
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the boolean extra and a filename that is not empty. A null filename
            // still passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist expanded = null;
            if (cancelled) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources res = getResources();
                if (res != null) {
                    // The builder keeps the original id and name and copies description, artwork,
                    // author and category from the current playlist.
                    builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (builder != null) {
                        final String[] files = res.getStringArray(filesId);
                        final String[] titles = res.getStringArray(titlesId);
                        final String[] descriptions = res.getStringArray(descriptionsId);
                        final String[] trackTypes = res.getStringArray(trackTypesId);

                        builder.description = playlist.description;
                        builder.artwork = playlist.artwork;
                        builder.author = playlist.author;
                        builder.category = playlist.category;
                        expanded = builder
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();

                    }
                }
            }

            // Checked again after building, because a CANCEL that arrives during addTracks or
            // build sets cancelled or cancels the builder.
            if (cancelled || (builder != null && builder.isCancelled())) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // On success currentPlaylist becomes the expanded playlist before the optional save,
            // so any later SAVE intent also writes the expanded version.
            if (expanded != null) {
                setStatus(EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                if (expanded != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                    broadcastManager.sendBroadcast(broadcast);
                }

                if (save) {
                    savePlaylist(expanded, filename);
                }

            } else {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }

        if (ACTION_SAVE.equals(action)) {
            // SAVING is set here and again in savePlaylist; with no current playlist or no
            // filename the result is ERROR_SAVING.
            setStatus(SAVING);

            Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);

            return;
        }

        // CANCEL has already taken effect in onStartCommand, so its queued copy does nothing here.
        if (ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can flag
     * the loader and builder while the worker is still busy with an earlier intent. stopSelf then
     * ends the service, and the CANCEL intent is still passed to super and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (builder != null) builder.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
