/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action: load
 * goes through loadPlaylist, expand builds a new playlist from four string-array resources and can
 * chain into savePlaylist, and save writes the static current playlist. Every status change goes
 * through setStatus, which also writes the status to private shared preferences so other
 * components can poll it through readStatus and the is* helpers. Cancel requests are handled in
 * onStartCommand on the main thread, which sets the volatile flag and the loader or builder state
 * that the worker checks after each step.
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

public class Audioplayer_1591451062_349d9f60f1_PlaylistManager extends IntentService
{
	/**
	 * Prefix for action and broadcast names, and also the name of the preferences file used by
	 * persistStatus and readStatus.
	 */
	private static final String PKG = "com.ixlerel.dev5820.app775610.Audioplayer_1591451062_349d9f60f1.PlaylistManager";
	/**
	 * Extra keys use this separate prefix, so they do not share the PKG namespace.
	 */
	private static final String EXTRA_PKG = "com.ixlerel.dev5820.app775610.PlaylistManager";

	private static final String ACTION_LOAD = PKG + ".action.LOAD";
	private static final String ACTION_EXPAND = PKG + ".action.EXPAND";
	private static final String ACTION_SAVE = PKG + ".action.SAVE";
	private static final String ACTION_CANCEL = PKG + ".action.CANCEL";

	public static final String BROADCAST_LOADED_ACTION = PKG + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED_ACTION = PKG + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_SAVED_ACTION = PKG + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_EXPANDED_ACTION = PKG + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR_ACTION = PKG + ".broadcast.ERROR";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PKG + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PKG + ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PKG + ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PKG + ".extra.STATUS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PKG + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PKG + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PKG + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PKG + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PKG + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never reset, so every later load or expand handled by this
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for a load and also the loader for a save, so onDestroy relies on the
	 * SAVING status to tell the two cases apart.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so it outlives the service instance; expand and save read it, and a successful load
	 * or expand broadcast replaces it.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1591451062_349d9f60f1_PlaylistManager()
	{
		super("Audioplayer_1591451062_349d9f60f1_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning()))
			{
				this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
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

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86400000 ms) when the extra is absent; buildLoadIntent
				// passes 0, which turns the age check off.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				final Playlist localPlaylist;

				// A null or empty file name fails at once with ERROR_LOADING, and no file is
				// opened.
				if (fileName != null && !"".equals(fileName))
				{
					localPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// Checked after loading so that a cancel arriving while the file was read throws
				// the result away instead of publishing it.
				if (this.cancelled || ((this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// On null, the not-loaded broadcast carries whatever status loadPlaylist left:
				// NOT_FOUND, STALE, ERROR_LOADING, or still LOADING if the loader reported
				// failure.
				if (localPlaylist != null)
				{
					// The audio service is told before the broadcast, and broadcastPlaylistLoaded
					// makes the playlist current.
					AudioService.onPlaylistLoaded(localPlaylist);
					broadcastPlaylistLoaded(localPlaylist, fileName);
				}
				else //LOADING WAS NOT SUCCESSFUL, FOR WHATEVER REASON
				{
					final Intent errorIntent = new Intent();
					errorIntent.setAction(BROADCAST_NOT_LOADED_ACTION);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra(EXTRA_STATUS, status.name());
					errorIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(errorIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion acts on the current playlist, so an expand before any load, expand or
				// setCurrentPlaylist fails with ERROR_EXPANDING.
				final Playlist playlist = getCurrentPlaylist();

				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = playlist.id;
				// Callers must supply all four array ids; the 0 default names no resource.
				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID,
						0
				);

				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID,
						0
				);

				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID,
						0
				);

				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID,
						0
				);

				final Resources resources;
				final Playlist expandedPlaylist;

				final String destFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs the flag and a non-empty name; a null name passes
				// this test, but savePlaylist then reports ERROR_SAVING.
				final boolean saveImmediately = !"".equals(destFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel that arrives before expansion starts skips building entirely.
				if (this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
					return;
				}
				else if (playlist != null && (resources = getResources()) != null)
				{
					// Stored in a field so that a cancel request or onDestroy can call cancel on
					// it while addTracks and build run.
					this.expander = new Playlist.PlaylistBuilder(
							playlist.id,
							playlist.name
					);

					if (this.expander != null)
					{
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);

						final Playlist.PlaylistBuilder builder = this.expander;
						// Metadata is copied from the current playlist; only the tracks come from
						// the resource arrays.
						builder.title = playlist.title;
						builder.author = playlist.author;
						builder.description = playlist.description;
						builder.artwork = playlist.artwork;
						expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
					else
					{
						expandedPlaylist = null;
					}
				}
				else
				{
					expandedPlaylist = null;
				}

				// Checked again after building so that a cancel during addTracks or build throws
				// the result away.
				if (this.cancelled || (this.expander != null && this.expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion;
					// broadcastPlaylistExpanded then makes the expanded copy current.
					AudioService.onPlaylistExpanded(playlist);

					broadcastPlaylistExpanded(expandedPlaylist);

					// The save runs on the same thread after the expanded broadcast, so listeners
					// get EXPANDED before SAVED or an error.
					if (saveImmediately)
					{
						savePlaylist(expandedPlaylist, destFilename);
					}

				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a null or empty name ends
				// in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}//END IF HAVE AN INTENT
	}

	/**
	 * @param fileName the name of the playlist file
	 * @param maxAgeMilliSecs the maximum age in milliseconds.
	 *                        If positive, the loaded playlist must be younger than the provided maximum age.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs)
	{
		Playlist localPlaylist = null;

		this.playlistFile = new Playlist.PlaylistLoader();

		if (this.playlistFile != null)
		{
			try
			{
				// Age is measured from the moment just before the file is opened.
				final long timeNow = System.currentTimeMillis();
				this.playlistFile.open(this, fileName);

				// If the loader reports cancellation or failure, no status is set here and null is
				// returned.
				if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed())
				{
					final long playlistAge = timeNow - this.playlistFile.timestamp;

					// Example: with a maximum of 86400000, a file stamped 90000000 ms ago is STALE
					// and is not read. A maximum of 0 or less accepts any age, and a future
					// timestamp (negative age) is STALE while the check is on.
					if (maxAgeMilliSecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliSecs))
					{
						localPlaylist = this.playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (final FileNotFoundException ioe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return localPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String fileName)
	{
		// Invalid arguments and an IOException both fall through to ERROR_SAVING and an error
		// broadcast; only a successful save returns early.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field while status is SAVING, which keeps onDestroy from cancelling
			// it.
			this.playlistFile = new Playlist.PlaylistLoader(playlist);

			if (this.playlistFile == null)
			{
				return;
			}

			try
			{
				this.playlistFile.save(this, fileName);
				// SAVED is committed before the broadcast, so a listener that calls readStatus
				// sees it.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			}
			catch (final IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void broadcastPlaylistSaved(final String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcasts an error together with the current status.
	 *
	 * @param fileName the playlist file concerned, if available
	 * @param playlistId the id of the playlist concerned, if available
	 */
	private void broadcastError(final String fileName, final String playlistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers set the failure status before calling this
		// method.
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());

		if (fileName != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcaster.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistLoaded(final Playlist playlist, final String fileName)
	{
		if (playlist != null)
		{
			final Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_LOADED_ACTION);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// A loaded playlist becomes the static current playlist that expand and save act on; a
			// null playlist sends nothing and leaves the current one unchanged.
			setCurrentPlaylist(playlist);

			loadedIntent.putExtra(EXTRA_FILENAME, fileName);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcaster.sendBroadcast(loadedIntent);
		}
	}

	private void broadcastPlaylistExpanded(final Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent expandedIntent = new Intent();
			expandedIntent.setAction(BROADCAST_EXPANDED_ACTION);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// The expanded copy replaces the current playlist, so a later save writes the expanded
			// tracks.
			setCurrentPlaylist(playlist);

			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcaster.sendBroadcast(expandedIntent);
		}
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		// Keeps the in-memory status and the persisted copy in step; no other code in this class
		// assigns status.
		this.status = newStatus;
		persistStatus("STATUS", newStatus);
	}

	/**
	 * A cancel is handled here at once on the main thread, because onHandleIntent would see it
	 * only after every request queued ahead of it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;

				if (this.playlistFile != null)
				{
					this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (this.expander != null)
				{
					this.expander.cancel();
				}

				// stopSelf leads to onDestroy, which repeats these cancellations subject to its
				// SAVING check.
				stopSelf();
			}
		}

		// The cancel intent is still queued by super, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void persistStatus(final String key, final PlaylistStatus status)
	{
		// commit writes synchronously, and setStatus calls it only from the worker thread, so the
		// write finishes before the next step.
		final SharedPreferences prefs = getSharedPreferences(PKG, MODE_PRIVATE);

		if (prefs == null)
		{
			return;
		}

		final SharedPreferences.Editor editor = prefs.edit();

		if (editor == null)
		{
			return;
		}

		editor.putString(key, status.name());
		editor.commit();
	}

	/**
	 * @return the last persisted status of the playlist manager
	 */
	static PlaylistStatus readStatus(ContextWrapper serviceClient)
	{
		// Returns UNKNOWN until some status has been stored; the stored value outlives the
		// service, so it shows the last status set by any instance.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = serviceClient.getSharedPreferences(PKG, MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Every action and broadcast name starts with this prefix, so receivers can match them all by
	 * it; extras use EXTRA_PKG instead.
	 */
	public static String getActionPrefix()
	{
		return PKG + ".";
	}

	/**
	 * @return true if the expanding of a playlist is running
	 */
	static boolean isExpanding(ContextWrapper serviceClient)
	{
		// The is* checks read the persisted status, so any component with a ContextWrapper can
		// call them without binding to the service.
		return (readStatus(serviceClient) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if the loading or expanding of a playlist is running
	 */
	static boolean isLoadingOrExpanding(ContextWrapper serviceClient)
	{
		final PlaylistStatus status = readStatus(serviceClient);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if the saving or expanding of a playlist is running
	 */
	static boolean isSavingOrExpanding(ContextWrapper serviceClient)
	{
		final PlaylistStatus status = readStatus(serviceClient);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static Intent buildLoadIntent(final Context context, final String fileName)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591451062_349d9f60f1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of 0 means a file loaded through this intent is accepted however old it
		// is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
}
