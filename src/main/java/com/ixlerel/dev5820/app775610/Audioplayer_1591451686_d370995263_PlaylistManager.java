/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * to in-process listeners through local broadcasts. Each step records a status through setStatus,
 * which keeps it in a volatile field and also writes it to shared preferences, so the static
 * helpers such as isLoading can read it from any ContextWrapper without a service instance. The
 * loaded or expanded playlist is kept in a static field that broadcastLoaded and broadcastExpanded
 * replace, and that ACTION_EXPAND and ACTION_SAVE use as their input, so a load, an expand or
 * setCurrentPlaylist must come first. A cancel request is handled in onStartCommand on the main
 * thread. It flags the cancelled field, the loader and the builder, which the worker checks after
 * each step.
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

import static com.ixlerel.dev5820.app775610.PlaylistStatus.*;

public class Audioplayer_1591451686_d370995263_PlaylistManager extends IntentService {
	/**
	 * Only onStartCommand sets this, and only to true, from the main thread; the worker thread
	 * reads it, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save, so that a cancel request or onDestroy can mark
	 * it cancelled while the worker is still using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Mirrors the last status passed to setStatus; the error and load-failed broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Shared by every instance and readable without a service, so it outlives the service that set
	 * it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so the answer reflects the last status
	 * written, even after the service has stopped.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == EXPANDING;
	}

	/**
	 * Prefix shared by every action and broadcast name declared at the end of this class.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev5820.app775610.Audioplayer_1591451686_d370995263.PlaylistManager.";
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1591451686_d370995263_PlaylistManager() {
		super("Audioplayer_1591451686_d370995263_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because sending broadcasts needs a Context, and onCreate runs before any
		// intent reaches onHandleIntent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load that is pending or running is marked cancelled, except while saving, because
		// savePlaylist reuses the loader field for the file write and that write must be allowed
		// to finish.
		if (status != SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * A maximum age of 0 turns off the age check, because loadPlaylist accepts any age when the
	 * limit is 0 or less.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591451686_d370995263_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(Audioplayer_1591451686_d370995263_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;
		// Stored in the field before open so that a cancel arriving mid-open can reach this
		// loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorWillLoad;
			try {
				long now = System.currentTimeMillis();
				loader.open(this, playlistFileName);
				// When the loader was cancelled or failed, the method returns null without
				// changing the status, so it stays LOADING and onHandleIntent decides what to
				// report.
				if ( ! loader.isCancelled()) {
					if ( ! loader.hasFailed()) {
						long playlistAge = now - loader.timestamp;
						// With the default limit of 86,400,000 ms, a file stamped two hours ago
						// has an age of 7,200,000 and is read. A timestamp in the future gives a
						// negative age and is reported as STALE unless the limit is 0 or less.
						if (maxAgeMilliSecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliSecs)) {
							loadedPlaylist = loader.readPlaylist(this);
							setStatus(FRESH);
						} else {
							errorWillLoad = STALE;
							setStatus(errorWillLoad);
						}
					}
				}
			} catch (FileNotFoundException e) {
				errorWillLoad = NOT_FOUND;
				setStatus(errorWillLoad);
			} catch (IOException e) {
				errorWillLoad = ERROR_LOADING;
				e.printStackTrace();
				setStatus(errorWillLoad);
			}
		}
		return loadedPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the one-day default applies; createLoadIntent always passes 0
				// instead.
				final long maxAgeMilliSecond = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (playlistFileName != null && ! "".equals(playlistFileName)) {
					final Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMilliSecond);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is thrown away.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (builder != null && builder.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else if (loadedPlaylist != null) {
						// AudioService is told first; broadcastLoaded then makes this the current
						// playlist before receivers hear of it.
						AudioService.onPlaylistLoaded(loadedPlaylist);
						broadcastLoaded(playlistFileName, loadedPlaylist);
					} else {
						// The status sent is whatever loadPlaylist left behind: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader failed without throwing.
						broadcastLoadFailed(playlistFileName);
					}
				} else {
					setStatus(ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				Playlist startingPlaylist = currentPlaylist;
				if (startingPlaylist != null) {
					final String playlistId = startingPlaylist.id;
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveAs = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(saveAs) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// Checked before any resources are read, so a cancel that arrives early skips
					// building entirely.
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, startingPlaylist.id);
						return;
					} else {
						if (startingPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expanded playlist keeps the id and name of the starting
								// playlist; only the tracks come from the four resource arrays.
								builder = new Playlist.PlaylistBuilder(startingPlaylist.id, startingPlaylist.name);
								if (builder != null) {
									final String[] fileNames = resources.getStringArray(filesResourceId);
									final String[] titles = resources.getStringArray(titlesResourceId);
									final String[] descriptions = resources.getStringArray(descriptionsResourceId);
									final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
									// Carries the starting playlist's description, artwork,
									// category and source over to the expanded playlist.
									builder.description = startingPlaylist.description;
									builder.artwork = startingPlaylist.artwork;
									builder.category = startingPlaylist.category;
									builder.source = startingPlaylist.source;
									expandedPlaylist = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked again after building, because a cancel can arrive while addTracks or
					// build runs.
					if (cancelled || (builder != null && builder.isCancelled())) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(EXPANDED);
						// AudioService receives the starting playlist, while broadcastExpanded
						// makes the expanded one current.
						AudioService.onPlaylistExpanded(startingPlaylist);
						broadcastExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							// Runs after the expand broadcast, so the status moves from EXPANDED
							// to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveAs);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There was no current playlist to expand, so the error broadcast carries
					// neither a filename nor an id.
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING. A
	 * successful save returns early, so the error lines after the if run only on failure.
	 */
	private void savePlaylist(final Playlist playlistToPersist, final String playlistFileName) {
		if (playlistToPersist != null &&
				playlistFileName != null && ! "".equals(playlistFileName)) {
			setStatus(SAVING);
			// Replacing the loader field means onDestroy sees a save loader while the status is
			// SAVING and leaves it running.
			loader = new Playlist.PlaylistLoader(playlistToPersist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFileName);
				setStatus(SAVED);
				broadcastSaved(playlistFileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * The field is updated first, for this instance's broadcasts, and then persisted for the
	 * static readers.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus newStatus = UNKNOWN;
		final SharedPreferences prefs =
				context.getSharedPreferences(INSTANCE_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			newStatus = PlaylistStatus.valueOf(
					prefs.getString(KEY_STATUS, UNKNOWN.name()));
		}
		return newStatus;
	}

	private void saveStatus(final String key, PlaylistStatus newStatus) {
		final SharedPreferences prefs =
				getSharedPreferences(INSTANCE_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edits = prefs.edit();
			if (edits != null) {
				edits.putString(key, newStatus.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// sees the new value.
				edits.commit();
			}
		}
	}

	/**
	 * The filename and the id are added only when non-null, so receivers must allow for either one
	 * being absent.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent replyIntent = new Intent();
		replyIntent.setAction(BROADCAST_ERROR);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			replyIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(replyIntent);
	}

	private void broadcastSaved(final String playlistFileName) {
		Intent replyIntent = new Intent();
		replyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		localBroadcastManager.sendBroadcast(replyIntent);
	}

	private void broadcastLoaded(final String playlistFileName, final Playlist loadedPlaylist) {
		Intent replyIntent = new Intent();
		replyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so a receiver that calls getCurrentPlaylist gets this playlist.
		currentPlaylist = loadedPlaylist;
		replyIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		replyIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		localBroadcastManager.sendBroadcast(replyIntent);
	}

	private void broadcastLoadFailed(final String playlistFileName) {
		Intent replyIntent = new Intent();
		replyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.putExtra(EXTRA_STATUS, status.name());
		replyIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		localBroadcastManager.sendBroadcast(replyIntent);
	}

	private void broadcastExpanded(final Playlist newPlaylist) {
		Intent replyIntent = new Intent();
		replyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (newPlaylist != null) {
			// A null playlist still sends the broadcast, but without an id and without replacing
			// the current playlist.
			currentPlaylist = newPlaylist;
			replyIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		}
		localBroadcastManager.sendBroadcast(replyIntent);
	}

	/**
	 * The default maximum playlist age in milliseconds.
	 * A playlist file older than this on load
	 * is reported as stale.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.";

	private static final String KEY_STATUS = "STATUS";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Name of the shared-preferences file that both readStatus and saveStatus use, so the status
	 * written by the service is the one the static helpers read.
	 */
	static final String INSTANCE_KEY = "com.ixlerel.dev5820.app775610.Audioplayer_1591451686_d370995263.PlaylistManager";
}
