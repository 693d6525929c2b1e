/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request records a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so the static helpers can read progress from
 * any context. The last loaded or expanded playlist is kept in a static field, and expand and save
 * take it as their input, so a load (or a setCurrentPlaylist call) has to come first. Cancel
 * requests are handled in onStartCommand on the calling thread, which flags the running loader or
 * builder and stops the service.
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

public class Audioplayer_1591451443_15484de0a2_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.ixlerel.dev5820.app775610.Audioplayer_1591451443_15484de0a2.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Preferences file holding a single key, STATUS, whose value is a PlaylistStatus enum name.
     */
    private static final String SHARED_PREFS = "com.ixlerel.dev5820.app775610.Audioplayer_1591451443_15484de0a2.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    /**
     * Mirrors the last status written to prefs; volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the loader of the current load or save so that onStartCommand and onDestroy can mark
     * it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel intent; as an instance field it starts false again in each new service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast goes through it, so only receivers in this app's
     * process get them.
     */
    private LocalBroadcastManager broadcastManager;

	public Audioplayer_1591451443_15484de0a2_PlaylistManager() {
		// The name given to super names the worker thread.
		super("Audioplayer_1591451443_15484de0a2_PlaylistManager");
	}

	/**
     * Builds an intent that loads a playlist on the service
     * thread without an age limit.
     * @param context
     * @param filename pathname to load from
     * @return intent used
     */
    static Intent buildLoadIntent(
		final Context context,
		final String filename) {

		Intent intent = new Intent(
			ACTION_LOAD,
			null, context, Audioplayer_1591451443_15484de0a2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, so any stored copy is accepted; without
		// this extra onHandleIntent would use its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. The playlist is only
     * built when the stored copy passes the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistStorage = new Playlist.PlaylistLoader();

        if (playlistStorage == null) {
            return playlist;
        }

        PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;

        try {
            // Taken before open, so the time spent reading the file does not count toward the age.
            long now = System.currentTimeMillis();
            playlistStorage.open(this, filename);

            // Returns null without setting a status; onHandleIntent checks afterwards whether this
            // was a cancel.
            if (playlistStorage.isCancelled()
                    || playlistStorage.hasFailed()) {

                // Problem loading?
                return playlist;
            }

            // A timestamp later than now gives a negative age, which the check below also treats
            // as stale.
            long ageMillis = now - playlistStorage.timestamp;

            // With maxAgeMillis 86400000 and a file stamped 90000000 ms ago, age exceeds the
            // limit, so the status becomes STALE and null is returned; a maxAgeMillis of 0 or less
            // skips this test.
            if (maxAgeMillis > 0
                    && (ageMillis < 0
                        || ageMillis > maxAgeMillis)) {

                setStatus(PlaylistStatus.STALE);

                return playlist;
            }

            // The playlist is parsed only after the age check passes, so a stale copy is never
            // read.
            playlist = playlistStorage.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

        } catch (FileNotFoundException e) {
            localStatus = PlaylistStatus.NOT_FOUND;

        } catch (IOException e) {
            e.printStackTrace();

            localStatus = PlaylistStatus.ERROR_LOADING;
        }

        // Only the exception paths set the status here; the success and stale paths already set it
        // inside the try.
        if (localStatus == PlaylistStatus.NOT_FOUND
                || localStatus == PlaylistStatus.ERROR_LOADING) {

            setStatus(localStatus);
        }

        return playlist;
    }

    /**
     * Convenience method to read playlist status from prefs.
     * @param contextWraper A context
     * @return The status, never null
     */
    static PlaylistStatus readStatus(ContextWrapper contextWraper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWraper.getSharedPreferences(
                SHARED_PREFS, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
            // The default is never used because contains was checked; the stored text is an enum
            // name written by writeStatusPref.
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1591451443_15484de0a2_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        boolean error = false;

        // A null playlist or a null or empty filename goes straight to ERROR_SAVING without
        // touching storage.
        if (playlist == null
            || filename == null
            || "".equals(filename)) {

            error = true;

        } else {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a cancel or onDestroy arriving during the save refers
            // to this saver.
            playlistStorage = new Playlist.PlaylistLoader(playlist);

            if (playlistStorage == null) {
                return;
            }

            try {
                playlistStorage.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast for a save carries the filename but no playlist id.
            broadcastError(filename, null);

        } else {
            broadcastPlaylistSaved(filename);
        }
    }

    /**
     * The field is updated before prefs, so a broadcast sent next on this thread carries the new
     * value.
     */
    private void setStatus(PlaylistStatus newstatus) {
        status = newstatus;
        writeStatusPref(SHARED_PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                SHARED_PREFS,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit returns only after the write, so a readStatus call made afterwards sees
                // the new status.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status current at send time, which is why every caller sets the status
        // before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Convenience method to determine whether a playlist
     * expansion process is currently ongoing.
     * @param contextWrapper A context
     * @return true if a playlist expansion process is in progress, otherwise false
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so the answer reflects the last write from any instance
        // rather than a live check of the worker.
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to determine whether a playlist
     * loading or expansion process is currently ongoing.
     * @param contextWraper A context
     * @return true if a playlist loading or expansion process is in progress, otherwise false
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWraper) {
        PlaylistStatus status = readStatus(contextWraper);

        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Convenience method to determine whether a playlist
     * saving or expansion process is currently ongoing.
     * @param contextWraper A context
     * @return true if a playlist saving or expansion process is in progress, otherwise false
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWraper) {
        PlaylistStatus status = readStatus(contextWraper);

        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a save in progress is not interrupted when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING
            && playlistStorage != null
            && (playlistStorage.isRunning()
                || playlistStorage.isPending())) {

            playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null
            && (playlistExpander.isRunning()
                || playlistExpander.isPending())) {

            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, handling queued intents one after another in arrival order.
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before validation, so isLoadingOrExpanding reports true at
                // once.
                setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Optional -- default is 1 day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // An empty or missing filename yields ERROR_LOADING and an error broadcast without
                // creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loadPlaylist returns because cancels set these flags from the main
                // thread; a cancel takes priority over a null result.
                if (cancelled
                    || (playlistStorage != null && playlistStorage.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // The broadcast status tells why: STALE, NOT_FOUND or ERROR_LOADING from
                // loadPlaylist, or still LOADING when the loader reported failure without
                // throwing.
                if (playlist == null) {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);

                    return;
                }

				if (playlist != null) {
                    // AudioService is told before currentPlaylist is replaced and before the
                    // loaded broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
					// Playlist loaded -- broadcast event.
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;

                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(playlistLoadedIntent);
				}

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get source playlist (the one to expand)
                Playlist playlistToExpand = currentPlaylist;

                // Expansion needs a playlist already held in currentPlaylist; without one it fails
                // at once with ERROR_EXPANDING.
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlistToExpand.id;
                // Each resource id defaults to 0 when the extra is absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME); // may be null
                boolean save = false;

                // Saving is only considered when the filename is not the empty string; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {

                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist playlist = null;

                // An early cancel skips building entirely; the error broadcast carries the source
                // playlist id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);

                    return;

                } else if (playlistToExpand != null) {
                    Resources res = getResources();

                    if (res != null) {
                        // The builder starts from the source playlist's id and name, so the
                        // expanded playlist is built under that id and name.
                        playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);

                        if (playlistExpander != null) {

                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Carries the source playlist's description, category, source and
                            // artwork over. Only the tracks come from the resource arrays.
                            playlistExpander.description = playlistToExpand.description;
                            playlistExpander.category = playlistToExpand.category;
                            playlistExpander.source = playlistToExpand.source;
                            playlistExpander.artwork = playlistToExpand.artwork;

                            // Tracks come from four parallel string arrays read from resources.
                            playlist = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A second check after building catches a cancel that arrived during expansion and
                // discards the built playlist.
                if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (playlist != null) {
                    // Expansion process terminated without error

                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the source playlist, not the expanded one, and is
                    // called before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlistToExpand);

                    // Playlist expanded -- broadcast event.
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;

                    // The expanded broadcast carries only the playlist id, not a filename.
                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistExpandedIntent);

                    // The save runs after the expanded broadcast, so the status moves on from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (save) {

                        this.savePlaylist(playlist, filename);
                    }

                } else { // Halted or not expanded (due to error)

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

			} else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the input is checked, so even a null currentPlaylist
                // briefly reports saving before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, filename);

            } else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expansion that the worker is already running.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (playlistStorage != null) {
                playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // The cancel intent is still passed to super below and queued, but the matching branch
            // in onHandleIntent does nothing with it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
