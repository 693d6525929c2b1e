/*
 * Runs playlist work on the IntentService worker thread: load requests read a playlist file and
 * check its age, expand requests rebuild the shared current playlist with tracks from string-array
 * resources, and save requests write it to a file. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static isLoading, isExpanding and isSaving
 * helpers can report progress to other components. Results go out as local broadcasts carrying the
 * file name, playlist id or status name. Cancel requests are caught in onStartCommand on the main
 * thread, ahead of the queue, and flag the loader and builder that the worker is using.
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

public class Audioplayer_1591451774_b7ed5c2295_PlaylistManager extends IntentService
{
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * checked after a load or expand so that a cancelled result is reported instead of a finished
     * one.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    /**
     * Holds whichever loader is active, reading in loadPlaylist or writing in savePlaylist, so
     * that onStartCommand and onDestroy can reach it from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Shared through the static accessors; a successful load or expand replaces it, and expand and
     * save both act on it, so an expand or save before any successful load finds null and reports
     * an error.
     */
    private static com.ixlerel.dev5820.app775610.Playlist currentPlaylist;

    /**
     * Reads the status last committed by setStatus, so callers outside the service see progress
     * without binding to it; with no stored entry the result is UNKNOWN, and a stored name that
     * matches no constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(getPrefId(), Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Actions share the prefix from getActionPrefix, so ACTION_LOAD, for example, is that prefix
     * followed by "action.LOAD"; the EXTRA keys are fixed literals.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.PLAYLIST_ID";
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_STATUS = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.STATUS";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    public Audioplayer_1591451774_b7ed5c2295_PlaylistManager()
    {
        super(Audioplayer_1591451774_b7ed5c2295_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, unlike an intent sent
     * without the extra, which onHandleIntent gives a 24 hour limit.
     */
    static Intent createLoadIntent(final Context context, final String playlistFileName)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1591451774_b7ed5c2295_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status name lets receivers tell failure kinds apart, for example NOT_FOUND from
     * CANCELLED_LOADING; the file name and id are added only when known.
     */
    private void broadcastError(final String fileName, final String playlistId)
    {
        final Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS,status.name());
        if(fileName != null)
        {
            i.putExtra(EXTRA_FILENAME,fileName);
        }
        if(playlistId != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    /** Load playlist from file. */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis)
    {
        // The result stays null unless the loader opens the file without being cancelled or
        // failing and the age check passes; in the cancelled or failed case no status is set here,
        // so the caller's LOADING remains.
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null)
        {
            try
            {
                final long startAt = System.currentTimeMillis();
                playlistLoader.open(this, fileName);
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // timeDiff is the file's age at start, and a negative age (a timestamp in the
                    // future) also counts as stale. With maxAgeMillis 86400000 and a timestamp
                    // 90000000 ms before startAt, timeDiff exceeds the limit, so the status
                    // becomes STALE and the result is null.
                    final long timeDiff = startAt - playlistLoader.timestamp;
                    if(maxAgeMillis > 0L && (timeDiff < 0L || timeDiff > maxAgeMillis))
                    {
                        // playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // build playlist
                        result = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch(FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static boolean isLoading(final ContextWrapper ctx)
    {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper ctx)
    {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static com.ixlerel.dev5820.app775610.Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as saving too, because an expand request may end by saving its result when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(final ContextWrapper ctx)
    {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method uses this manager, so it must be set here before onHandleIntent
        // runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is left alone during SAVING so that a file write in progress is not aborted;
        // a running or pending load or expand is cancelled.
        if(status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                // LOADING is written first so that isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked before the result, so a load cancelled after the
                    // file was read still reports CANCELLED_LOADING and the playlist is dropped.
                    if(cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if(playlist != null)
                    {
                        // The audio service receives the playlist before currentPlaylist changes
                        // and before ACTION_PLAYLIST_LOADED goes out.
                        AudioService.onPlaylistLoaded(playlist);
                        if(playlist != null)
                        {
                            final Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME,fileName);
                            i.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        // A null result without cancellation ends here; EXTRA_STATUS tells
                        // receivers why, for example STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS,status.name());
                        i.putExtra(EXTRA_FILENAME,fileName);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The local copy keeps this run on one instance even if the static field changes
                // meanwhile.
                final Playlist playlist = currentPlaylist;
                if(playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
                else
                {
                    String newPlaylistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each id defaults to 0, which names no resource, so getStringArray would
                    // throw; callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a file name that is not empty; a null name passes
                    // this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if(playlist != null)
                    {
                        final Resources resources = this.getResources();
                        if(resources != null)
                        {
                            // The builder starts from the current playlist's id and name and
                            // copies its folder, source, description and version, so only the
                            // tracks come from the four parallel arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.name);
                            if(playlistExpander != null)
                            {
                                final String[] entriesFiles = resources.getStringArray(filesResId);
                                final String[] entriesTitles = resources.getStringArray(titlesResId);
                                final String[] entriesDescriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] entriesTrackTypes = resources.getStringArray(
                                        trackTypesResId);
                                // set available fields of original playlist
                                playlistExpander.folder = playlist.folder;
                                playlistExpander.source = playlist.source;
                                playlistExpander.description = playlist.description;
                                playlistExpander.version = playlist.version;
                                expandedPlaylist = playlistExpander.addTracks(entriesFiles,
                                        entriesTitles, entriesDescriptions, entriesTrackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked again after building, since onStartCommand may flag
                    // it while the arrays are read; the error carries the original id.
                    if(cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    }
                    else if(expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if(expandedPlaylist != null)
                        {
                            final Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers calling getCurrentPlaylist get it; a requested save
                            // runs afterwards and sends its own broadcast.
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(i);
                            // checking, if playlist needs to be saved, after it has been expanded
                            if(saveAfterExpanding)
                            {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    }
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist or no file name, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist,fileName);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(final Playlist playlist, final String fileName)
    {
        // Any path that does not return after a successful save falls through to ERROR_SAVING and
        // an error broadcast: a null playlist, a null or empty name, or an IOException.
        if(playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the writer in playlistLoader lets onStartCommand mark it cancelled, while
            // onDestroy leaves it alone during SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(final PlaylistStatus status)
    {
        // The field serves this instance and its broadcasts; the stored copy serves the static
        // readers.
        this.status = status;
        writeStatus("STATUS", status);
    }

    private static String getPrefId()
    {
        return "com.ixlerel.dev5820.app775610.Audioplayer_1591451774_b7ed5c2295.PlaylistManager";
    }

    private void writeStatus(final String key, final PlaylistStatus value)
    {
        SharedPreferences prefs = this.getSharedPreferences(getPrefId(), MODE_PRIVATE);
        if(prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the next step runs
                // and readStatus in another component sees it at once.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String fileName)
    {
        final Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME,fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    public static String getActionPrefix()
    {
        return "com.ixlerel.dev5820.app775610.Audioplayer_1591451774_b7ed5c2295.PlaylistManager.";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
        // works through queued intents one at a time, so a cancel acts here without waiting behind
        // the running job.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if(playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent then does nothing with
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
