/*
 * Loads, expands and saves playlists on the IntentService worker thread, reports each outcome as a
 * local broadcast, and records progress as a PlaylistStatus name in private shared preferences so
 * other components can poll it through readStatus. A loaded or expanded playlist becomes the
 * static currentPlaylist, which later EXPAND and SAVE intents act on, so those need a prior LOAD
 * or setCurrentPlaylist call. CANCEL is handled in onStartCommand on the main thread. There it
 * sets the volatile cancelled flag and marks the in-flight loader or builder cancelled, and
 * onHandleIntent checks these after each long step.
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

public class Audioplayer_1591450255_2a7117c40a_PlaylistManager extends IntentService
{
	/**
	 * Exposed only through getPrefix; the action, broadcast and extra names below are written out
	 * in full rather than built from it.
	 */
	private static final String PREFIX = "com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager.";
	private static final String PREFS_NAME = "com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager";
	/**
	 * Key under which setStatus stores the current PlaylistStatus name in the PREFS_NAME file.
	 */
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.ixlerel.dev5820.app775610.Audioplayer_1591450255_2a7117c40a.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. Used as the max age only when a LOAD intent has no
	 * max-age extra; newLoadIntent always puts 0, which accepts any age.
	 */
	private static final long MAX_AGE_24HRS_MILLISECS = 86400000L;

    /**
     * Static so it outlives each service instance: instance fields start fresh whenever the
     * service is recreated, but this does not.
     */
    private static Playlist currentPlaylist;
	/**
	 * The volatile fields are written by onStartCommand on the main thread while onHandleIntent
	 * reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
    

    public Audioplayer_1591450255_2a7117c40a_PlaylistManager()
	{
        super("Audioplayer_1591450255_2a7117c40a_PlaylistManager");
    }
    
    public static String getPrefix()
    {
        return PREFIX;
    }
    
    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 turns off the staleness
     * check in loadPlaylist.
     */
    static Intent newLoadIntent(Context c, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audioplayer_1591450255_2a7117c40a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// During a save the loader holds the playlist being written, so it is not marked cancelled
		// then; a pending or running builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (builder != null)
		{
			if (builder.isPending() || builder.isRunning())
				builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent.
				long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_24HRS_MILLISECS);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxage);
					// Checked even when a playlist came back, so a CANCEL that arrives during
					// loading discards the result instead of publishing it.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// A null result leaves whatever status loadPlaylist set (STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING if the loader was cancelled or failed), and
					// the not-loaded broadcast carries that status.
					if (playlist != null)
					{
						// AudioService is told first; broadcastPlaylistLoaded is what then makes
						// this playlist the currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
						broadcastPlaylistLoaded(playlist, filename);
					}
					else
					{
						broadcastPlaylistNotLoaded(filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				boolean errorExpanding = true;
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					errorExpanding = false;
					// Kept so a cancellation after expanding can still report the id the playlist
					// had before the rebuild.
					final String oldId = playlist.id;
					// Absent extras give resource id 0.
					final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
					titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expanding needs the flag set and a filename that is not empty.
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean thenSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						newPlaylist = null;
						return;
					}
					else
					{
						newPlaylist = expandPlaylist(playlist, filesArrayId, titlesArrayId, descriptionsArrayId, typesArrayId);
					}
					if (cancelled || (builder != null && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
						return;
					}
					if (newPlaylist != null)
					{
						// Order: status, AudioService, then the broadcast that replaces
						// currentPlaylist, and only then the optional save.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(newPlaylist);
						if (thenSave)
							savePlaylist(newPlaylist, filename);
						return;
					}
					errorExpanding = true;
				}
				// Reached when there is no current playlist or expandPlaylist returned null.
				if (errorExpanding)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist != null ? playlist.id : null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever currentPlaylist holds; a null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Shared by load and save, and replaced by each, so onStartCommand and onDestroy always reach
	 * the most recent one.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Returns a playlist only when the file opens, is not cancelled or failed, and passes the age
	 * check; every other path returns null, with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxage)
	{
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
		{
            try
			{
                long start = System.currentTimeMillis();
                loader.open(this, filename);
                // These returns set no new status, so it stays LOADING.
                if (loader.isCancelled() || loader.hasFailed())
					return null;

                Playlist playlist = null;
                // Example: start = 1,000,000 and timestamp = 900,000 give elapsed = 100,000, which
                // the 24-hour limit accepts; a timestamp later than start makes elapsed negative
                // and is treated as stale.
                long elapsed = start - loader.timestamp;
                // a maximum age of zero or less accepts a playlist of any age
                if (maxage > 0 && (elapsed < 0 || elapsed > maxage))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
                return playlist;
            }
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return null;
	}

	/**
	 * Wraps the playlist in a fresh loader stored in the shared field. A null playlist, a null or
	 * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast
	 * with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
			{
                try
				{
                    loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
                    return;
                }
				catch (IOException e)
				{
                    e.printStackTrace();
                }
            }
        }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private Playlist expandPlaylist(Playlist playlist, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId)
	{
		Resources r = getResources();
		if (r != null)
		{
			// The new builder keeps the old id and name. Type, url, filename and image are copied
			// over, and the tracks come from the four string-array resources.
			builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
			if (builder != null)
			{
				// A resource id that does not exist, including the default 0, makes getStringArray
				// throw Resources.NotFoundException, which is not caught here or in
				// onHandleIntent.
				String[] urls = r.getStringArray(filesArrayId);
				String[] titles = r.getStringArray(titlesArrayId);
				String[] descriptions = r.getStringArray(descriptionsArrayId);
				String[] tracktypes = r.getStringArray(typesArrayId);
				builder.type = playlist.type;
				builder.url = playlist.url;
				builder.filename = playlist.filename;
				builder.artwork = playlist.artwork;
                playlist = builder.addTracks(urls, titles, descriptions, tracktypes).build();
				return playlist;
			}
		}
		return null;
	}
	
	/**
	 * The field feeds the EXTRA_STATUS of later broadcasts; the preference lets other components
	 * read the status through readStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}
	
	private void writeStatus(String key, PlaylistStatus playlistStatus)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, playlistStatus.name());
				// commit writes on this worker thread and returns only after the write.
				editor.commit();
			}
		}
	}

	/**
	 * Besides broadcasting, this sets currentPlaylist, so the loaded playlist becomes the target
	 * of later EXPAND and SAVE intents.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Filename and playlist id are added only when non-null; the status name is always sent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
	 * effect while the worker is still busy. The CANCEL intent is still queued afterwards and does
	 * nothing in onHandleIntent. The cancelled flag is never cleared, so it holds for the rest of
	 * this instance.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
					
				if (builder != null)
					builder.cancel();
					
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			String value = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(value); // NOTE: valueOf raises on invalid value
		}
		return status;
	}
	
	/**
	 * Both checks read the persisted status, so they work from any component that has a context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
