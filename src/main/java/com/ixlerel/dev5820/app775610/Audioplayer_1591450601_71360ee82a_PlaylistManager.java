/*
 * Runs playlist work on the IntentService worker thread: loading a cached playlist file, expanding
 * the loaded playlist with tracks from string-array resources, and saving it back to a file.
 * Results go out as local broadcasts, and each status change is also written to SharedPreferences
 * so other components can query it through the static is… helpers. The loaded playlist lives in a
 * static field, so an expand or save intent relies on an earlier load or setLoadedPlaylist call.
 * Cancel intents are caught in onStartCommand on the main thread, which sets volatile flags that
 * the worker checks after each step.
 */
package com.ixlerel.dev5820.app775610;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev5820.app775610.Playlist.PlaylistBuilder;
import com.ixlerel.dev5820.app775610.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591450601_71360ee82a_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds the persisted status; saveStatus and readStatus must both use
	 * this name for the helpers to see updates.
	 */
	private static final String SAVED_PLAYLIST_PREFS = "com.ixlerel.dev5820.app775610.Audioplayer_1591450601_71360ee82a.PlaylistManager";
	
	private static final String ACTION_PREFIX = "com.ixlerel.dev5820.app775610.Audioplayer_1591450601_71360ee82a.PlaylistManager.";
	
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Cancel is acted on in onStartCommand, not onHandleIntent, because intents are handled one at
	 * a time and a queued cancel would only run after the work it was meant to stop.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Extras use a prefix that differs from ACTION_PREFIX, so receivers should read extras through
	 * these constants rather than deriving keys from the action prefix.
	 */
	private static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives a single service instance; expand and save intents read it, and load
	 * and expand replace it.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because the main thread flags these objects on cancel while the worker is using
	 * them.
	 */
	private volatile PlaylistLoader fileLoader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent and never cleared in this class, so every later load or expand
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a cached file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audioplayer_1591450601_71360ee82a_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	public Audioplayer_1591450601_71360ee82a_PlaylistManager() {
		super("Audioplayer_1591450601_71360ee82a_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get the local broadcast manager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != fileLoader) {
					fileLoader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed to super, so it is also queued and later reaches the
		// empty ACTION_CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
	    // A loader in use while status is SAVING is left alone, so a save in progress is not
	    // flagged as cancelled when the service stops.
	    if (status != PlaylistStatus.SAVING && null != fileLoader &&
	    	(fileLoader.isPending() || fileLoader.isRunning())) {
	    	fileLoader.state = PlaylistLoader.LoadState.CANCELLED;
	    }
	    if (null != expander && (expander.isPending() || expander.isRunning())) {
	    	expander.cancel();
	    }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String broadcastAction;
		Intent newIntent;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit defaults to one day: 24 × 60 × 60 × 1000 =
				// 86,400,000 ms.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// The expander can be left over from an earlier expand on this instance, so its
				// cancelled state also aborts the load.
				if (cancelled || (null != this.fileLoader && this.fileLoader.isCancelled()) || (null !=
					this.expander && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Only a status still at LOADING is overwritten; NOT_FOUND, STALE or ERROR_LOADING
				// set inside loadPlaylist are kept so the NOT_LOADED broadcast reports the real
				// cause.
				if (null == playlist && PlaylistStatus.LOADING == status) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (null != playlist) {
					broadcastAction = BROADCAST_PLAYLIST_LOADED;
				} else {
					broadcastAction = BROADCAST_PLAYLIST_NOT_LOADED;
				}
				if (null != playlist) {
					// AudioService is notified before the static playlist is replaced and before
					// the broadcast goes out.
					AudioService.onPlaylistLoaded(playlist);
					newIntent = new Intent();
					newIntent.setAction(broadcastAction);
					// Adds the default category
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);

					loadedPlaylist = playlist;
					// Add additional data to broadcast
					newIntent.putExtra(EXTRA_FILENAME, filename);
					newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					// Broadcasts the Intent to receivers in this app
					broadcastManager.sendBroadcast(newIntent);
				} else {
					newIntent = new Intent();
					newIntent.setAction(broadcastAction);
					// Adds the default category
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Add additional data to broadcast
					newIntent.putExtra(EXTRA_STATUS, status.name());
					// The status name lets receivers tell a stale cache from a missing file or a
					// read error.
					newIntent.putExtra(EXTRA_FILENAME, filename);
					// Broadcasts the Intent to receivers in this app
					broadcastManager.sendBroadcast(newIntent);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier load or setLoadedPlaylist; with none
				// it ends as ERROR_EXPANDING.
				final Playlist playlist = loadedPlaylist;
				if (null == playlist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// A missing extra yields 0, which is not a valid resource id, so callers must
				// supply all four array ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean doSave = false;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this test, so the save flag is honoured and
				// savePlaylist then ends in ERROR_SAVING.
				if (!"".equals(filename)) {
					doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				final Playlist expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId,
						descriptionsResId, trackTypesResId);
				// expandPlaylist has already set this status and broadcast the error, so returning
				// here avoids a second error broadcast.
				if (PlaylistStatus.CANCELLED_EXPANDING == status) {
					return;
				}
				if (cancelled || (null != this.expander && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				if (null != expandedPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the original playlist; the expanded one is published
					// through loadedPlaylist and the broadcast below.
					AudioService.onPlaylistExpanded(playlist);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (null != expandedPlaylist) {
					newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					// Adds the default category
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Replacing the static playlist means a later save intent writes the expanded
					// version.
					loadedPlaylist = expandedPlaylist;
					// Add additional data to broadcast
					newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					// Broadcasts the Intent to receivers in this app
					broadcastManager.sendBroadcast(newIntent);
		        }
				// The save runs after the EXPANDED broadcast on the same worker thread, moving
				// status on to SAVING and then SAVED or ERROR_SAVING.
				if (doSave && null != expandedPlaylist) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The local variable shadows the static field; the save writes whatever playlist
				// is currently loaded, not data from the intent.
				Playlist loadedPlaylist = getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Opens the file, then compares its timestamp with the time taken before opening. For example,
	 * with the default limit of 86,400,000 ms and a file stamped 90,000,000 ms earlier, the status
	 * becomes STALE and null is returned. A timestamp later than the load time is also treated as
	 * stale. On success the status is FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// A new loader per call means onStartCommand and onDestroy always flag the current one.
		this.fileLoader = new PlaylistLoader();
		if (null != this.fileLoader) {
			try {
				long timeBeforeLoad = System.currentTimeMillis();
				this.fileLoader.open(this, filename);
	            if (this.fileLoader.isCancelled() || this.fileLoader.hasFailed()) {
	                return playlist;
	            } else {
	            	// Determine whether the cached file is stale
	        		long cacheAgeMillisecs = timeBeforeLoad - this.fileLoader.timestamp;
	        		
	        		if (maxAgeMillisecs > 0L && (cacheAgeMillisecs < 0L || cacheAgeMillisecs > maxAgeMillisecs)) {
	        			// Stale cached playlist, no point in continuing with loading and expanding it
	        			setStatus(PlaylistStatus.STALE);
	        			return playlist;
	        		}
	        		playlist = fileLoader.readPlaylist(this);
	        		setStatus(PlaylistStatus.FRESH);
	            }
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch, its superclass, or a missing
				// file would be reported as a general load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Null playlist or null/empty filename fails before any file work; success broadcasts SAVED
	 * with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field while status is SAVING, which is what makes onDestroy leave
		// it running.
		this.fileLoader = new PlaylistLoader(playlist);
		if (null == this.fileLoader) {
			return;
		}
		try {
			this.fileLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private Playlist expandPlaylist(Playlist origPlaylist, int filesResId, int titlesResId, int descriptionsResId,
			int trackTypesResId) {
		// If a cancel arrived before the build starts, the status and error broadcast are issued
		// here; onHandleIntent detects this through CANCELLED_EXPANDING.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, origPlaylist.id);
			return null;
		}
		if (null == origPlaylist) {
			return null;
		}
		Playlist expandedPlaylist = null;
		Resources res = getResources();
		if (null == res) {
			return null;
		}
		
		this.expander = new PlaylistBuilder(origPlaylist.id, origPlaylist.name);
		if (null == this.expander) {
			return null;
		}

		// The four arrays are passed to addTracks together, so they are expected to line up entry
		// by entry.
		String[] fileList = res.getStringArray(filesResId);
		String[] titleList = res.getStringArray(titlesResId);
		String[] descriptionList = res.getStringArray(descriptionsResId);
		String[] trackTypeList = res.getStringArray(trackTypesResId);
		
		// Make sure the PlaylistBuilder populates the same field values as the 
		// PlaylistLoader from the original playlist
		expander.title = origPlaylist.title;
		expander.category = origPlaylist.category;
		expander.author = origPlaylist.author;
		
		expandedPlaylist = expander.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
		
		return expandedPlaylist;
	}
	
	/**
	 * Every status change goes through here so the field and the persisted copy stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(SAVED_PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
		      status = 
		    	  PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
		    			  PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void saveStatus(String pref, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SAVED_PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(pref, status.name());
				// commit writes synchronously on the worker thread, so the value is stored before
				// the broadcast that usually follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		// Create a new Intent object
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		// Adds the default category
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add additional data to broadcast
		newIntent.putExtra(EXTRA_FILENAME, filename);
		// Broadcasts the Intent to receivers in this app
		broadcastManager.sendBroadcast(newIntent);
	}
	
	/**
	 * Reports the current status field, so callers set the status first; filename and playlist id
	 * are only added when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Create a new Intent object
		Intent newIntent = new Intent();
		newIntent.setAction(BROADCAST_ERROR);
		// Adds the default category
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add additional data to broadcast
		newIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (null != filename) {
			newIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Broadcasts the Intent to receivers in this app
		broadcastManager.sendBroadcast(newIntent);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getLoadedPlaylist() {
		return Audioplayer_1591450601_71360ee82a_PlaylistManager.loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audioplayer_1591450601_71360ee82a_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they work from any component without a reference
	 * to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
