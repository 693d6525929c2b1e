/*
 * Background IntentService that loads, expands and saves a Playlist, choosing the work by the
 * intent's action and handling queued intents one at a time on its worker thread. Every status
 * change goes both to a volatile field and, through setStatus, to SharedPreferences under one key,
 * so the static readStatus helpers can query progress from other components without a service
 * instance. Results go out as LocalBroadcastManager broadcasts. The last loaded or expanded
 * playlist sits in a static field that EXPAND reads and SAVE writes out, so LOAD or
 * setSharedPlaylist must come first. CANCEL is acted on in onStartCommand, which can interrupt
 * work already running.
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

public class Audioplayer_1591451330_14a36ba28d_PlaylistManager extends IntentService {
    public static final String ACTION_PREFIX_SERVICE = "com.ixlerel.dev5820.app775610.Audioplayer_1591451330_14a36ba28d.PlaylistManager.action";
    public static final String ACTION_PREFIX_BROADCAST = "com.ixlerel.dev5820.app775610.Audioplayer_1591451330_14a36ba28d.PlaylistManager.broadcast";
    private static final String SHARED_PREFS_NAME = "com.ixlerel.dev5820.app775610.Audioplayer_1591451330_14a36ba28d.PlaylistManager";
    private static final String SHARED_PREFS_STATUS_TAG = "STATUS";

    static final String ACTION_LOAD = ACTION_PREFIX_SERVICE + ".LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX_SERVICE + ".SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX_SERVICE + ".EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX_SERVICE + ".CANCEL";

    private static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app775610";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + ".PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + ".PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + ".PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + ".ERROR";

    /**
     * Static so it outlives this service instance, which IntentService stops once its queue is
     * empty; later EXPAND and SAVE intents and other components read it from here.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set on the main thread in onStartCommand and read by the worker thread; nothing resets it,
     * so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1591451330_14a36ba28d_PlaylistManager() {
        super("Audioplayer_1591451330_14a36ba28d_PlaylistManager");
    }

    /**
     * Max age 0 turns the staleness check off, since loadPlaylist only checks when maxAgeMilliSecs
     * > 0; an intent without this extra gets 24 hours instead.
     */
    static Intent newLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591451330_14a36ba28d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it is read as FRESH; a stale, missing, unreadable, cancelled
     * or failed load returns null. When the loader is cancelled or has failed without an
     * exception, status stays as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return null;
        }

        try {
            // Taken before opening, so the age is measured from the start of the load.
            long now = System.currentTimeMillis();

            loader.open(this, playlistFilename);

            if (!loader.isCancelled() && !loader.hasFailed()) {
                long loadedPlaylistAge = now - loader.timestamp;

                // Example: with maxAgeMilliSecs 86,400,000 and a timestamp two days old, the age
                // is 172,800,000, above the limit, so the status is STALE and nothing is read. A
                // negative age, a timestamp later than now, also counts as stale.
                if (maxAgeMilliSecs > 0 && (loadedPlaylistAge < 0 || loadedPlaylistAge > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the stored status, not the field, so it works from any context; an absent key gives
     * UNKNOWN, and a stored string naming no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREFS_STATUS_TAG)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREFS_STATUS_TAG,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.ixlerel.dev5820.app775610.Audioplayer_1591451330_14a36ba28d.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Success sets SAVED and sends the saved broadcast; a null playlist, a null or empty filename,
     * or an IOException all end in ERROR_SAVING and an error broadcast, which leaves the filename
     * out when it is null.
     */
    private void savePlaylist(Playlist playlist, String destinationFilename) {
        if (playlist != null && destinationFilename != null && !"".equals(destinationFilename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, destinationFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(destinationFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(destinationFilename, null);
    }

    /**
     * Both writes happen together so the field and the stored value agree; only the latest status
     * is kept, as every call uses the same key.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(SHARED_PREFS_STATUS_TAG, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so once setStatus returns, readStatus in another component
     * sees the new value.
     */
    private void storeStatus(String playlistId, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor == null) {
                return;
            }

            editor.putString(playlistId, status.name());
            editor.commit();
        }
    }

    /**
     * The status extra is taken from the current field, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers, like readStatus, go by the stored status, so they report the last status this
     * service wrote even when no instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * The broadcast manager is needed by every broadcast method; onCreate runs before any intent
     * is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while SAVING, so a save in progress is not cut off by destroy;
        // an expansion still running is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before any checks so isLoadingOrExpanding is true while the load runs.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked after the load because cancellation arrives from onStartCommand on
                // another thread; any one of the three flags counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        AudioService.onPlaylistLoaded(playlist);
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before sendBroadcast so receivers can fetch the playlist through
                            // getSharedPlaylist.
                            sharedPlaylist = playlist;

                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }

                        return;
                    }

                    // The status extra says why no playlist came back: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader failed without an exception.
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so a later setSharedPlaylist call cannot change which playlist
                // this expansion uses.
                final Playlist existingPlaylist = sharedPlaylist;
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = existingPlaylist.id;

                // Missing resource ids default to 0, which is never a valid resource id, and
                // getStringArray throws Resources.NotFoundException for an id that does not exist.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so a save can be requested without a name;
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(saveFileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist.id);
                    return;
                } else if (existingPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expanded playlist keeps the existing id and name, so broadcasts and
                        // saves still refer to the same playlist.
                        expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // carry the existing playlist's settings over to the expanded one
                            expander.description = existingPlaylist.description;
                            expander.artwork = existingPlaylist.artwork;
                            expander.author = existingPlaylist.author;
                            expander.url = existingPlaylist.url;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked again after building, since cancellation can arrive during addTracks.
                if (cancelled || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(existingPlaylist);

                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replacing the shared playlist makes a later SAVE write the expanded
                            // one.
                            sharedPlaylist = expandedPlaylist;

                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }

                        // When saving follows, status moves EXPANDED to SAVING to SAVED or
                        // ERROR_SAVING within this one intent.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFileName);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null shared playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
