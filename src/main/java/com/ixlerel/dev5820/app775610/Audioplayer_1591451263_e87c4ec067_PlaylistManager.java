/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome through local broadcasts. onHandleIntent picks a branch by intent action: loadPlaylist,
 * the expand branch, or savePlaylist. Each step goes through setStatus, which keeps the status in
 * a field and in private shared preferences, so the static helpers can read it from any component.
 * The static currentPlaylist passes results between steps: a successful load or expand stores its
 * playlist there, and expand and save read from it, so one of those must succeed first. Cancel
 * intents are caught in onStartCommand on the main thread, which sets volatile flags that the
 * worker checks after each long step.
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

public class Audioplayer_1591451263_e87c4ec067_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus; volatile because onDestroy and onStartCommand run on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onCreate; every broadcast method uses it, so none may run before onCreate.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Loader of the current load or save; volatile so onStartCommand and onDestroy can mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Static, so it outlives one service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel intent in onStartCommand; the worker checks it after loading and after
	 * expanding.
	 */
	private volatile boolean cancelled;

	private static final String NAME_PREFIX = "com.ixlerel.dev5820.app775610.Audioplayer_1591451263_e87c4ec067.PlaylistManager.";
	static final String BROADCAST_PREFIX = "com.ixlerel.dev5820.app775610.Audioplayer_1591451263_e87c4ec067.PlaylistManager.broadcast.";
	private static final String ACTION_PREFIX = "com.ixlerel.dev5820.app775610.Audioplayer_1591451263_e87c4ec067.PlaylistManager.action.";

	private static final String EXTRA_PREFIX =
		"com.ixlerel.dev5820.app775610.PlaylistManager.extra.";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Maximum age of the saved playlist in milliseconds; zero or less turns the staleness check in
	 * loadPlaylist off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String ACTION_LOAD =
		ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "CANCEL";

	private static final String SHARED_PREFS_NAME =
		"com.ixlerel.dev5820.app775610.Audioplayer_1591451263_e87c4ec067.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * A max age of zero disables the staleness check, so the file is read however old it is;
	 * without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
								   Audioplayer_1591451263_e87c4ec067_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the file only when it is fresh enough, and returns null in every other case. Age is
	 * now minus the loader's timestamp: with a max age of 86400000 and a file written two days
	 * ago, age is 172800000, the status becomes STALE and nothing is read. A negative age, from a
	 * timestamp in the future, also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader == null)
			return null;
		try {
			Playlist playlist = null;
			long now = System.currentTimeMillis();
			this.playlistLoader.open(this, filename);
			// A cancelled or failed open returns here without setting a status, so the status
			// stays LOADING unless onHandleIntent replaces it.
			if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())
				return null;
			long maxAge = now - this.playlistLoader.timestamp;
			if (maxAgeMillis > 0 && (maxAge < 0 || maxAge > maxAgeMillis)){
				setStatus(PlaylistStatus.STALE);
			}
			else {
				playlist = this.playlistLoader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			return playlist;
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Returns UNKNOWN when nothing was stored; a stored string that names no constant would make
	 * valueOf throw.
	 */
	static PlaylistStatus loadStatus(ContextWrapper cw) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			cw.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS))
			playlistStatus =
				PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS,
															  PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return NAME_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Each outcome sets a status and sends a broadcast. A null playlist, or a null or empty
	 * filename, fails at once with ERROR_SAVING without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (this.playlistLoader == null)
			return;
		try {
			this.playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Persists every change so the static isExpanding helpers see it; broadcastError reads
	 * this.status, so callers must set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(SHARED_PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so the stored value is current before any broadcast that
	 * follows it.
	 */
	private void persistStatus(String pref, PlaylistStatus value) {
		SharedPreferences prefs =
			getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(pref, value.name());
		editor.commit();
	}

	/**
	 * The status name tells receivers which failure happened; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the field, so they work without a
	 * reference to the service instance.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return loadStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = loadStatus(cw);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = loadStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * The name passed to super labels the IntentService worker thread.
	 */
	public Audioplayer_1591451263_e87c4ec067_PlaylistManager() {
		super("Audioplayer_1591451263_e87c4ec067_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Loaders are not cancelled while the status is SAVING, so a running save is not
		// interrupted here; a pending or running expander is always cancelled.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null) {
			if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (this.playlistExpander != null) {
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before any check, so even an empty filename passes through
			// LOADING before ERROR_LOADING.
			this.setStatus(PlaylistStatus.LOADING);
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
												  86400000L);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = this.loadPlaylist(filename, maxAge);
				// Checked after loading returns: any cancel flag makes the outcome
				// CANCELLED_LOADING and drops the playlist, even when the file was read.
				if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
					|| (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// On success the playlist goes to AudioService, becomes currentPlaylist, and
					// is announced with its filename and id.
					AudioService.onPlaylistLoaded(playlist);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcaster.sendBroadcast(broadcastIntent);
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status set in loadPlaylist, such as STALE or NOT_FOUND, tells receivers
					// why nothing was loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(broadcastIntent);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// Expansion builds on the current playlist, so a load must have stored one; otherwise
			// this branch ends with ERROR_EXPANDING.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// Each id defaults to 0, and getStringArray throws Resources.NotFoundException for an
			// id that names no array, so callers must send all four.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test: with the flag set, a save is attempted and
			// savePlaylist rejects it with ERROR_SAVING. Only an empty filename turns saving off.
			boolean saveAfterExpanding = !("".equals(filename))
										 && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
																   false);
			Playlist expanded = null;
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The builder keeps the original id and name, takes over description, author,
					// artwork and category, and gets its tracks from the four resource arrays.
					this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (this.playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						Playlist.PlaylistBuilder expander = this.playlistExpander;
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.artwork = playlist.artwork;
						expander.category = playlist.category;
						expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked again after building, since onStartCommand may cancel the expander while
			// addTracks or build runs.
			if (this.cancelled || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expanded != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expanded != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces currentPlaylist before the broadcast, so
					// receivers calling getCurrentPlaylist see it.
					setCurrentPlaylist(expanded);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					this.broadcaster.sendBroadcast(broadcastIntent);
				}
				// The save runs after PLAYLIST_EXPANDED is sent, and its SAVED or ERROR_SAVING
				// status then replaces EXPANDED.
				if (saveAfterExpanding) {
					this.savePlaylist(expanded, filename);
				}
			}
			else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Acts on currentPlaylist, which is null if nothing was stored; savePlaylist then
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null)
					this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (this.playlistExpander != null)
					this.playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
