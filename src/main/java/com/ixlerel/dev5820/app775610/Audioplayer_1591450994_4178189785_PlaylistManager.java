/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * also writes it to private SharedPreferences, so other components can poll it through the static
 * readStatus, isLoading, isSaving and isExpanding without binding. The playlist last loaded or
 * expanded is kept in a static field shared across service instances, and the expand and save
 * requests read from it. Cancel requests are acted on in onStartCommand on the main thread. There
 * they set a volatile flag and cancel the live loader or expander, and onHandleIntent checks these
 * once its work is done.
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

public class Audioplayer_1591450994_4178189785_PlaylistManager
        extends IntentService {
    /**
     * Last status passed to setStatus; volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private
    volatile PlaylistStatus
            status               = PlaylistStatus.UNKNOWN;
    /**
     * Builder for the expand request in progress, kept in a field so onStartCommand and onDestroy
     * can cancel it from the main thread.
     */
    private
    volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it outlives each service instance; broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setCurrentPlaylist replace it, and the expand and save
     * branches read it.
     */
    private static Playlist  currentPlaylist;
    /**
     * All action names share getActionPrefix, so intents from createLoadIntent match the checks in
     * onHandleIntent and onStartCommand.
     */
    private
    static final String         ACTION_EXPAND = (getActionPrefix() + "action.EXPAND");
    private android.support.v4.content.LocalBroadcastManager                broadcastManager;
    private
    static final String                           ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private
    static final String                           ACTION_SAVE   = getActionPrefix() + "action.SAVE";
    private
    static final String                           ACTION_LOAD   = getActionPrefix() + "action.LOAD";
    private
    static final String                           BROADCAST_PREFIX          = getActionPrefix()
                                                                              + "broadcast.";
    public
    static final  String                BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public
    static final  String                BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
                + "PLAYLIST_NOT_LOADED";
    public
    static final  String                BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
                + "PLAYLIST_EXPANDED";
    public
    static final  String                BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
                + "PLAYLIST_SAVED";
    public
    static final  String                                     BROADCAST_ERROR = BROADCAST_PREFIX
                + "ERROR";
    /**
     * Carries the status name on error and not-loaded broadcasts, so receivers can tell which step
     * failed.
     */
    public
    static final  String                EXTRA_STATUS        = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.STATUS";
    public
    static final  String                EXTRA_FILENAME      = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME";
    private
    static final  String                EXTRA_FILES_RES_ID  = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILES_RES_ID";
    private
    static final  String                EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.TITLES_RES_ID";
    private
    static final  String                EXTRA_DESCRIPTIONS_RES_ID =
                "com.ixlerel.dev5820.app775610.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private
    static final  String                EXTRA_TRACK_TYPES_RES_ID =
                "com.ixlerel.dev5820.app775610.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private
    static final  String                         EXTRA_SAVE_AFTER_EXPANDING =
                "com.ixlerel.dev5820.app775610.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public
    static final  String                EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.PLAYLIST_ID";
    public
    static        String                   getActionPrefix() {
        return
                "com.ixlerel.dev5820.app775610.Audioplayer_1591450994_4178189785.PlaylistManager.";
    }
    /**
     * Set only by a cancel request and never cleared here, so it stays true for the rest of this
     * service instance.
     */
    private volatile
    boolean cancelled;
    /**
     * Loader of the current load or save; onStartCommand and onDestroy set its state to CANCELLED
     * from the main thread.
     */
    private volatile
    Playlist.PlaylistLoader                      loader;
    /**
     * onHandleIntent uses 86400000 ms (24 hours) when this extra is absent; createLoadIntent
     * stores 0, which turns the age check off.
     */
    private
    static final        String                  EXTRA_MAX_AGE_MILLISECS =
                "com.ixlerel.dev5820.app775610.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Builds an explicit load intent whose max age of 0 makes loadPlaylist accept a file of any
     * date.
     */
    static        Intent                     createLoadIntent(Context context ,
    String filename) {
        Intent
                loadIntent = new Intent(
                ACTION_LOAD ,
                                         null ,
                context ,                                         Audioplayer_1591450994_4178189785_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME	, filename);
                                            loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS	, 0L);
        return loadIntent;
    }
    /**
     * Returns null when the read is cancelled or failed, too old, missing or unreadable. Status is
     * STALE, NOT_FOUND or ERROR_LOADING for the last three.
     */
    private Playlist   loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader
                        = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            Playlist.PlaylistLoader                  myLoader = this.loader;
            try {
                // The age is measured from before open, so time spent opening does not count
                // against the file.
                long begin = System.currentTimeMillis();
                myLoader.open(this , filename);
                // Cancelled or failed opens return without a new status, so the status stays
                // LOADING as set by onHandleIntent.
                if (myLoader.isCancelled() || myLoader.hasFailed())
                    return playlist;
                long dateMillis = myLoader.timestamp;
                // Example: begin 1,000,000 and timestamp 900,000 give age 100,000, accepted under
                // the one-day default; timestamp 1,100,000 gives age -100,000, which is rejected
                // as STALE.
                long age = begin - dateMillis;
                // A positive max age rejects playlists older than it or dated in the future.
                if ((maxAgeMillis > 0L) && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                } else {
                    // FRESH is set only after readPlaylist returns; an IOException thrown while
                    // reading lands in ERROR_LOADING instead.
                    playlist = myLoader.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Reads the same preferences file and key that writeStatus writes, and returns UNKNOWN when no
     * status has been stored yet.
     */
    static  PlaylistStatus
    readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result =
                PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                "com.ixlerel.dev5820.app775610.Audioplayer_1591450994_4178189785.PlaylistManager" , Context
                .MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS"))
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }
    /**
     * Replaces the shared playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * A null or empty argument gives ERROR_SAVING and an error broadcast. On success, the return
     * after the saved broadcast skips the trailing error broadcast. An IOException falls through
     * to ERROR_SAVING and the error broadcast.
     */
    private void   savePlaylist(Playlist playlist ,   String filename) {
        if ((null == playlist) || (null == filename) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field as well, but onDestroy leaves it running while the status
            // is SAVING.
            Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this , filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.setStatus(PlaylistStatus.ERROR_SAVING);
        }
        this.broadcastError(filename, null);
    }
    /**
     * Both the field and the stored copy are updated here, so broadcasts from this instance and
     * static queries from other components agree.
     */
    private void setStatus(
    PlaylistStatus status) {
        this.status
                = status;
                                writeStatus("STATUS" , status);
    }
    private void broadcastPlaylistSaved(String newFileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(EXTRA_FILENAME , newFileName);
        this.broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * commit writes synchronously, so the new status is on disk before the caller goes on. It
     * blocks the calling thread, which is the worker thread for onHandleIntent.
     */
    private void   writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = this.getSharedPreferences(
                "com.ixlerel.dev5820.app775610.Audioplayer_1591450994_4178189785.PlaylistManager" ,
                                                         Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key , status.name());
                editor.commit();
            }
        }
    }
    /**
     * The status extra says which step failed. The filename and playlist id are added only when
     * non-null, and the filename key built here equals EXTRA_FILENAME.
     */
    private void   broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory("android.intent.category.DEFAULT");
        errorBroadcast.putExtra(EXTRA_STATUS , this.status.name());
        if (null != filename) {
            errorBroadcast.putExtra("com.ixlerel.dev5820.app775610.PlaylistManager.extra" +
                                            ".FILENAME" , filename);
        }
        if (null != playlistId) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID , playlistId);
        }
        this.broadcastManager.sendBroadcast(errorBroadcast);
    }
    static                             Playlist   getCurrentPlaylist() {
        return
                currentPlaylist;
    }
    /**
     * True only while an expand request holds the stored status.
     */
    static        boolean  isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }
    /**
     * EXPANDING also counts as loading.
     */
    static
                    boolean                isLoading(
            ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1591450994_4178189785_PlaylistManager.readStatus
                (contextWrapper);
        return
                (PlaylistStatus.LOADING == status)
                        || (PlaylistStatus.EXPANDING == status);
    }
    /**
     * EXPANDING also counts as saving, since an expand request may end in a save when asked to.
     */
    static
                boolean           isSaving(
            ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1591450994_4178189785_PlaylistManager.readStatus
                (contextWrapper);
        return
                (PlaylistStatus.SAVING == status)
                        || (PlaylistStatus.EXPANDING == status);
    }
    /**
     * The simple class name becomes the name of the IntentService worker thread.
     */
    public Audioplayer_1591450994_4178189785_PlaylistManager() {
        super(Audioplayer_1591450994_4178189785_PlaylistManager.class.getSimpleName());
                                }
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it has to be set before any intent is
        // handled.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
                                }
    /**
     * The loader is cancelled only when the status is not SAVING, so a save in progress is left to
     * finish; a pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) &&
                    (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    /**
     * Runs on the worker thread, one queued intent at a time, while cancel requests are acted on
     * concurrently in onStartCommand.
     */
    @Override
    protected void onHandleIntent(
            Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus
                        .LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                                    86400000L);
                // A null or empty filename skips loading and falls through to the error broadcast
                // below with status ERROR_LOADING.
                if ((null == filename) || "".equals(filename))
                    setStatus(PlaylistStatus.ERROR_LOADING);
                else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Any of three cancel signals (the service flag, a cancelled loader or a
                    // cancelled expander) turns the result into CANCELLED_LOADING and an error
                    // broadcast, even when a playlist was read.
                    if ((!this.cancelled) && (!((loader != null) && loader.isCancelled())) &&
                            !((expander != null) && expander.isCancelled())) {
                        if (null == newPlaylist)
                            this.broadcastPlaylistNotLoaded(filename);
                        else {
                            // AudioService is told before the broadcast, and the broadcast helper
                            // is what stores the playlist as current.
                            AudioService.onPlaylistLoaded(newPlaylist);
                            this.broadcastPlaylistLoaded(filename , newPlaylist);
                        }
                        return;
                    } else
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                }
                this.broadcastError(filename , null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus
                        .EXPANDING);
                String id = null;
                Playlist basePlaylist = getCurrentPlaylist();
                if (null != basePlaylist)
                    id = basePlaylist.id;
                Playlist expandedPlaylist = null;
                if (null != basePlaylist) {
                    // A missing resource-id extra yields 0, and getStringArray throws
                    // Resources.NotFoundException for that id.
                    int resIdForFiles = intent.getIntExtra(EXTRA_FILES_RES_ID , 0);
                    int resIdForTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID                                                            , 0);
                    int resIdForDescriptions = intent.getIntExtra         (EXTRA_DESCRIPTIONS_RES_ID
                            , 0);
                    int resIdForTrackTypes = intent.getIntExtra           (EXTRA_TRACK_TYPES_RES_ID ,
                            0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename still passes here and is then
                    // rejected by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING , false);
                    // A cancel that arrives before building reports CANCELLED_EXPANDING at once;
                    // the status guards below then stop a second broadcast.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(
                                null , basePlaylist.id);
                    } else if (basePlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander
                                    = new Playlist.PlaylistBuilder(basePlaylist.id , basePlaylist.name);
                            if (this.expander != null) {
                                String[] files = resources.
                                        getStringArray(resIdForFiles);
                                String[] titles = resources.
                                        getStringArray(resIdForTitles);
                                String[] descriptions = resources.
                                        getStringArray(resIdForDescriptions);
                                String[] trackTypes = resources.
                                        getStringArray(resIdForTrackTypes);
                                Playlist.PlaylistBuilder expander = this.expander;
                                expander.description = basePlaylist.description;
                                expander.artwork                     = basePlaylist.artwork;
                                expander.author = basePlaylist.author;
                                expander.url = basePlaylist.url;
                                expandedPlaylist = expander.addTracks(
                                        files , titles , descriptions , trackTypes).build();
                            }
                        }
                    }
                    // A cancel seen after building wins over a built playlist, so a cancelled
                    // expansion is never reported as EXPANDED.
                    if ((this.status != PlaylistStatus.CANCELLED_EXPANDING) && (this.cancelled || ((this.expander != null)
                            && this.expander.isCancelled()))) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(
                                null , id);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the base playlist, while broadcastPlaylistExpanded
                        // makes the expanded one current. The optional save comes last, so SAVED
                        // or ERROR_SAVING follows EXPANDED.
                        AudioService.                                 onPlaylistExpanded(basePlaylist);
                        this.broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding)
                            this.savePlaylist(expandedPlaylist , filename);
                    } else if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(
                                null , id);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null , null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING
                // there.
                setStatus(PlaylistStatus
                        .SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.
                        getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist , filename);
            } else {
                // Cancel was already handled in onStartCommand, so a cancel intent reaching this
                // queue has no further effect.
                ACTION_CANCEL.equals(action);
            }
        }
    }
    /**
     * The status extra says why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING. It is still
     * LOADING when the loader was cancelled or failed without an exception.
     */
    private void broadcastPlaylistNotLoaded(String lastFileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(Audioplayer_1591450994_4178189785_PlaylistManager
                .BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory("android.intent.category.DEFAULT");

                broadcast.putExtra(EXTRA_STATUS , this.status.name());
        broadcast.putExtra(EXTRA_FILENAME , lastFileName);
        this.broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Storing the playlist as current happens here, before sending; a null playlist sends nothing
     * and leaves the current one unchanged.
     */
    private void                           broadcastPlaylistLoaded(
            String newFileName,
                                                   Playlist newPlaylist) {
        if (null != newPlaylist) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = newPlaylist;
            broadcast.putExtra(EXTRA_FILENAME , newFileName);
            broadcast.putExtra(EXTRA_PLAYLIST_ID , newPlaylist.id);
            this.broadcastManager.sendBroadcast(broadcast);
        }
    }
    /**
     * Like broadcastPlaylistLoaded, it makes the expanded playlist current before sending, and
     * does nothing for null.
     */
    private void                           broadcastPlaylistExpanded(
            Playlist newPlaylist) {
        if (null != newPlaylist) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = newPlaylist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID , newPlaylist.id);
            this.broadcastManager.sendBroadcast(broadcast);
        }
    }
    /**
     * Runs on the main thread, so a cancel takes effect while the worker is busy. The intent is
     * still passed to super and queued, and stopSelf leads to onDestroy, which repeats the
     * cancellation.
     */
    @Override
    public
              int            onStartCommand(
            Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return
                super.onStartCommand(intent , flags , startId);
    }

}
