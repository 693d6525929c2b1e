/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the action. Loading reads a file
 * through Playlist.PlaylistLoader and hands the result to AudioService. Expanding rebuilds the
 * static loadedPlaylist with tracks from four string-array resources through
 * Playlist.PlaylistBuilder, and may then save it. Saving writes loadedPlaylist through a loader.
 * Each status change goes through setStatus, which also commits it to private shared preferences,
 * so the static getStatus and is* checks can read it from any context. A cancel request is acted
 * on in onStartCommand, so it can reach work already in progress.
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

public class Audioplayer_1591450516_6593305cf6_PlaylistManager extends IntentService {
	/**
	 * Actions that onHandleIntent dispatches on; only LOAD has a factory method here, so callers
	 * build the other intents themselves.
	 */
	private static final String ACTION_LOAD = "com.ixlerel.dev5820.app775610.Audioplayer_1591450516_6593305cf6.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.ixlerel.dev5820.app775610.Audioplayer_1591450516_6593305cf6.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.ixlerel.dev5820.app775610.Audioplayer_1591450516_6593305cf6.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.ixlerel.dev5820.app775610.Audioplayer_1591450516_6593305cf6.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys shared by request intents and result broadcasts; FILENAME and PLAYLIST_ID are
	 * used in both directions.
	 */
	private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Local broadcast actions sent after requests; each carries CATEGORY_DEFAULT, and ERROR and
	 * NOT_LOADED also carry the status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app775610.Audioplayer_1591450516_6593305cf6.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app775610.Audioplayer_1591450516_6593305cf6.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app775610.Audioplayer_1591450516_6593305cf6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app775610.Audioplayer_1591450516_6593305cf6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app775610.Audioplayer_1591450516_6593305cf6.PlaylistManager.broadcast.ERROR";

	/**
	 * Shared-preferences file holding the last status under PREF_STATUS; getPrefix returns this
	 * name with a trailing dot.
	 */
	private static final String PREFERENCES = "com.ixlerel.dev5820.app775610.Audioplayer_1591450516_6593305cf6.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static so it outlives service instances: LOAD sets it, EXPAND reads and replaces it, SAVE
	 * writes it, and setLoadedPlaylist lets other code set it directly.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and not cleared anywhere in this class, so later LOAD or EXPAND
	 * requests handled by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;


	/**
	 * Creates an intent that makes this service load the given playlist file
	 * without an age limit.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591450516_6593305cf6_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero makes the maxAge <= 0 test in loadPlaylist pass, so the file's timestamp is not
		// checked.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Opens the file, compares its stored timestamp with the current time, and reads the tracks
	 * only when fresh. Returns null when the file is stale, missing, unreadable, failed or
	 * cancelled. Status records STALE, NOT_FOUND or ERROR_LOADING, but stays LOADING when the
	 * loader reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in a field rather than a local so that a cancel request can mark this loader while
		// open or readPlaylist runs.
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				// Sampled before open, so time spent opening the file does not add to the computed
				// age.
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					// Example: with maxAge 86,400,000 (one day), a file stamped 3,600,000 ms ago
					// is FRESH and read. A file stamped two days ago, or one with a future stamp
					// giving a negative age, is STALE and null is returned.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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
	 * Reads the status persisted by setStatus, so it works without a running service and returns
	 * UNKNOWN when nothing is stored. valueOf throws if the stored string is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PREFERENCES + ".";
	}

	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an ERROR broadcast.
	 * Otherwise pl is wrapped in a new loader and written, followed by PLAYLIST_SAVED on success
	 * or ERROR on IOException.
	 */
	private void savePlaylist(Playlist pl, String filename) {

		if ((pl == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(pl);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				// Error saving playlist
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates the in-memory status used by broadcasts and commits it synchronously, so getStatus
	 * elsewhere sees it before the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Sends the current status field, so callers set the failing status first; a null filename or
	 * id is left out of the intent.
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

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Audioplayer_1591450516_6593305cf6_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1591450516_6593305cf6_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained once the service context exists; every broadcast sent by this class goes
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Loaders and builders that are still pending or running are cancelled, except that a
		// loader in use while status is SAVING is left to finish.
		if ((this.status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day in milliseconds (86,400,000), used only when the intent has no max-age
				// extra; createLoadIntent always supplies 0.
				long maxAge = 1000 * 60 * 60 * 24;
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
				if ((filename == null) || "".equals(filename)) {
					// can't load this filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load, so a cancel that arrives mid-read overrides any
					// result, including a successful one.
					if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						// loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent playlist_not_loaded = new Intent();
						playlist_not_loaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlist_not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
						playlist_not_loaded.putExtra(EXTRA_STATUS, status.name());
						playlist_not_loaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlist_not_loaded);
					} else if (playlist != null) {
						// AudioService is told first, and loadedPlaylist is assigned before
						// sending, so receivers calling getLoadedPlaylist see the new playlist.
						AudioService.onPlaylistLoaded(playlist);
						Intent playlist_loaded = new Intent();
						playlist_loaded.setAction(BROADCAST_PLAYLIST_LOADED);
						playlist_loaded.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						playlist_loaded.putExtra(EXTRA_FILENAME, filename);
						playlist_loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlist_loaded);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist, expandedPlaylist = null;
				// Works on whatever a previous LOAD or setLoadedPlaylist left; with nothing there,
				// the request ends as ERROR_EXPANDING.
				playlist = loadedPlaylist;
				if (playlist != null) {
					String loadedPlaylistId = playlist.id;
					// Ids default to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty; a null filename
					// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						String[] files;
						String[] titles;
						String[] descriptions;
						String[] trackTypes;
						Resources r = getResources();
						if (r != null) {
							// The builder starts from the loaded playlist's id and name and copies
							// its metadata, so the result keeps that identity while its tracks
							// come from the four arrays.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistExpander != null) {
								files = r.getStringArray(filesResId);
								titles = r.getStringArray(titlesResId);
								descriptions = r.getStringArray(descriptionsResId);
								trackTypes = r.getStringArray(trackTypesResId);

								playlistExpander.description = playlist.description;
								playlistExpander.source = playlist.source;
								playlistExpander.category = playlist.category;
								playlistExpander.artwork = playlist.artwork;

								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					} else {
						expandedPlaylist = null;
					}
					// Checked again after building, so a cancel during addTracks or build discards
					// the result.
					if (cancelled || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, while
						// loadedPlaylist and the broadcast id take the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent playlist_expanded = new Intent();
							playlist_expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlist_expanded.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							playlist_expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlist_expanded);
						}
						// Runs after the EXPANDED broadcast, so status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				} else {
					// can't expand this playlist that isn't loaded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds at this moment; when it is null,
				// savePlaylist ends with ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, unlike onHandleIntent, so a cancel
		// reaches a load or build in progress. The intent is still passed to super and queued, and
		// onHandleIntent then does nothing with it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
