/*
 * Runs playlist jobs in the background: callers start the service with LOAD, EXPAND or SAVE
 * Intents, which onHandleIntent handles one at a time on a worker thread, while CANCEL is acted on
 * at once in onStartCommand on the calling thread. Each job moves through statuses via setStatus.
 * setStatus keeps the status in the instance field, which broadcasts report, and also writes it to
 * shared preferences, so the static isLoading, isSaving and isExpanding checks can read it without
 * a service instance. Results go out as local broadcasts. A loaded or expanded playlist is kept in
 * the static currentPlaylist, which EXPAND uses as its template and SAVE writes out.
 */
package com.ixlerel.dev5820.app775610;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the currently loaded playlist; loads, expands and saves playlists. PlaylistManager is an IntentService that receives
 * {@link Intent}s and executes them sequentially.
 *
 * PlaylistManager broadcasts Intents for success and failure of its operations. Clients register broadcast receivers to respond to the results.
 */
public class Audioplayer_1591451632_27933f974d_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.ixlerel.dev5820.app775610.Audioplayer_1591451632_27933f974d.PlaylistManager.";
	/**
	 * Name of the private SharedPreferences file where saveStatus stores the status under the key
	 * "STATUS"; readStatus reads the same file.
	 */
	private static final String KEY = "com.ixlerel.dev5820.app775610.Audioplayer_1591451632_27933f974d.PlaylistManager";

	/**
	 * Extras use a shorter prefix than actions and broadcasts, so receivers must use these
	 * constants rather than building names from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = "com.ixlerel.dev5820.app775610.Audioplayer_1591451632_27933f974d.PlaylistManager.broadcast.";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent
	 * onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Resource ids of the four string arrays EXPAND reads; all four must be supplied, since the
	 * default 0 is not a valid resource id.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/** Broadcast when a playlist was loaded. The Intent carries {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}. */
	private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/**
	 * Sent when LOAD ends without a playlist and was not cancelled; EXTRA_STATUS carries the
	 * reason, such as NOT_FOUND or STALE.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * Sent for failed or cancelled jobs with EXTRA_STATUS and, where known, the filename or
	 * playlist id.
	 */
	private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Set by a CANCEL Intent on the main thread and read on the worker thread after loading or
	 * expanding, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Builder of the EXPAND job in progress, kept so onStartCommand and onDestroy can cancel it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Loader of the latest LOAD or SAVE job; cancelling it means setting its state field to
	 * CANCELLED directly.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/** The currently loaded {@link Playlist}. */
	private static Playlist currentPlaylist;
	/** A {@link LocalBroadcastManager} for delivering Intents for asynchronous operations. */
	private LocalBroadcastManager localBroadcast;

	/** The status of the operation in progress. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Creates the service. */
	public Audioplayer_1591451632_27933f974d_PlaylistManager() {
		// The name given to IntentService labels its worker thread.
		super(Audioplayer_1591451632_27933f974d_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns an Intent for loading the playlist with a given filename.
	 *
	 * @param context the context sending the Intent
	 * @param filename the filename of the playlist to load
	 * @return an Intent with {@link #ACTION_LOAD} and {@link #EXTRA_FILENAME}
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591451632_27933f974d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check, so a file of any age is loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist with status FRESH, or null. Example: with maxAge 86,400,000 ms,
	 * a file stamped 90,000,000 ms before the request gives STALE and null, and a timestamp later
	 * than the request gives a negative age, also STALE. If the loader ends cancelled or failed,
	 * null comes back with the status left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the age is measured from the moment of the request.
				long requestTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAgeInMilli = requestTime - loader.timestamp;
					if (maxAgeMilliSeconds > 0L && (fileAgeInMilli < 0 || fileAgeInMilli > maxAgeMilliSeconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						Playlist playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						return playlist;
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, of which it is a subclass, so a missing file gets its
				// own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Lets any component read the status last written by setStatus, giving UNKNOWN when nothing is
	 * stored; the stored text must be a PlaylistStatus constant name, or valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * @param currentPlaylist the current Playlist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1591451632_27933f974d_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Starts as true so each early exit (null playlist, null or empty filename, IOException)
		// ends in ERROR_SAVING and an error broadcast.
		boolean error = true;

		if (playlist != null) {
			if (filename != null) {
				if (!"".equals(filename)) {
					setStatus(PlaylistStatus.SAVING);
					loader = new Playlist.PlaylistLoader(playlist);
					if (loader != null) {
						try {
							if (false) { throw (IOException) null; }
							loader.save(this, filename);
							error = false;
							setStatus(PlaylistStatus.SAVED);
							broadcastPlaylistSaved(filename);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets {@link #status} and stores it in the shared preferences.
	 *
	 * @param status status to set
	 */
	private void setStatus(PlaylistStatus status) {
		// broadcastError and the not-loaded broadcast report this field, so setStatus must run
		// before them.
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String sourceFilename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, sourceFilename);
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * @param status PlaylistStatus
	 */
	private void saveStatus(String keyName, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(KEY, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(keyName, status.name());
				// commit writes synchronously, so a readStatus right afterwards sees the new
				// value; blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String sourceFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (sourceFilename != null) {
			intent.putExtra(EXTRA_FILENAME, sourceFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		// EXPANDING makes both isLoading and isSaving return true.
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a save under way is not marked cancelled;
		// otherwise only a pending or running loader or expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * The method that the worker thread of an {@link IntentService} runs on to invoke
	 * its responses to Intents.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, so a long load or expand delays every Intent
		// queued after it.
		if (intent != null) {
			final String action = intent.getAction();

			// Load a playlist from a file.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing; createLoadIntent
				// always sends 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null) {
					if (!"".equals(filename)) {
						Playlist playlist = loadPlaylist(filename, maxAge);
						// the user may have cancelled in the meantime
						if (cancelled || loader != null && loader.isCancelled()
								|| expander != null && expander.isCancelled()) {
							// Cancellation outranks the load result, so even a playlist that was
							// read is dropped and reported as CANCELLED_LOADING.
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
							return;
						}
						if (playlist == null) {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcast.sendBroadcast(notLoadedIntent);
						} else {
							// AudioService is told first; currentPlaylist is replaced and the
							// loaded broadcast sent afterwards.
							AudioService.onPlaylistLoaded(playlist);
							// Remember the new Playlist.
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcast.sendBroadcast(loadedIntent);
							}
						}
						return;
					}
				}
				// Reached only for a null or empty filename.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);

				// Expand the current playlist with tracks from string array resources.
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				String playlistFilenameKey = null;
				// Needs a current playlist from an earlier LOAD or setCurrentPlaylist; without one
				// the job ends in ERROR_EXPANDING with a null playlist id.
				Playlist playlistTemplate = getCurrentPlaylist();
				if (playlistTemplate != null) {
					playlistFilenameKey = playlistTemplate.id;
					Playlist playlist = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the boolean extra set to true and a filename other than ""; a missing
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(saveAfterExpandingFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistTemplate.id);
						return;
					} else if (playlistTemplate != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistBuilder(playlistTemplate.id, playlistTemplate.name);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// id, name, description, artwork, author and category come from
								// the current playlist. Only the tracks come from the resources.
								Playlist.PlaylistBuilder playlistBuilder = this.expander;
								playlistBuilder.description = playlistTemplate.description;
								playlistBuilder.artwork = playlistTemplate.artwork;
								playlistBuilder.author = playlistTemplate.author;
								playlistBuilder.category = playlistTemplate.category;
								playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// the user may have cancelled the expander in the meantime
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistTemplate.id);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the template, not the expanded playlist, and is
						// called before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlistTemplate);

						// Remember the new Playlist.
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcast.sendBroadcast(loadedIntent);
						}

						if (saveAfterExpanding) {
							// Status moves on from EXPANDED to SAVING, then SAVED or ERROR_SAVING;
							// the EXPANDED broadcast has already been sent.
							savePlaylist(playlist, saveAfterExpandingFilename);
						}
						return;
					}
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistFilenameKey);

				// Save the current playlist to a file.
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this queued Intent is handled, so a
				// SAVE queued after an EXPAND writes the expanded playlist.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

				// Cancelling is handled in onStartCommand.
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread, because onHandleIntent would only reach a queued
			// CANCEL after the job in progress had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Stop the loader and expander that may be running.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Lets the service stop, which leads to onDestroy.
				stopSelf();
			}
		}
		// super still queues the CANCEL Intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
