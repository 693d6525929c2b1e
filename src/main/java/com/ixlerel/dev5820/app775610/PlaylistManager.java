/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * volatile status field and in private shared preferences. Other components can therefore poll it
 * through readStatus, isLoading, isSaving and isExpanding without binding to the service. The
 * static currentPlaylist links requests: a load or expand replaces it, a save writes it, and an
 * expand builds from it. A CANCEL intent is caught in onStartCommand so it can flag the loader and
 * builder of the request in progress.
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

public class PlaylistManager extends IntentService {
	
    /**
       Creates an instance of PlaylistManager and names it "Audioplayer_1591451568_9a8959d0d4_PlaylistManager".
     */
	public PlaylistManager() {
		// The string becomes the name of the IntentService worker thread.
		super("Audioplayer_1591451568_9a8959d0d4_PlaylistManager");
	}

	/**
	 * Static so it outlives each service instance, since an IntentService stops itself once its
	 * queue is empty; it is null until a load, expand or setCurrentPlaylist sets it.
	 */
	private static Playlist currentPlaylist;
		
	/**
	 * Set in onCreate and used by every broadcast helper.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * The volatile fields are written on the worker thread in onHandleIntent and read or changed
	 * on the main thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by a CANCEL intent and not reset within this service instance.
	 */
	private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
	/**
	 * Holds the last value passed to setStatus; sendError and sendFailed copy its name into their
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Builds an explicit LOAD intent; a max age of 0 disables the staleness check in loadPlaylist,
	 * so the file is read however old it is.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, com.ixlerel.dev5820.app775610.PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, (long) 0);
		return intent;
	}

    /**
     * Opens the file, then either marks it STALE without reading it or reads it and marks it
     * FRESH. Returns null for a stale, missing, unreadable, cancelled or failed file, so the
     * caller tells these apart only through status and the loader's flags.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while it reads.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long timestamp = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge 86400000 and a loader timestamp 90000000 ms before the
                    // start time, fileAge exceeds maxAge and the result is STALE; a timestamp
                    // after the start time gives a negative age, which is also STALE.
                    long fileAge = timestamp - loader.timestamp;
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (java.io.FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static so activities can poll without a service instance. It reads the name stored by
     * putStatus and yields UNKNOWN when the key is absent. valueOf throws IllegalArgumentException
     * if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences(applicationNameSpace, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
	
	/**
	 * Memory and preferences are updated together, and status is set before the matching broadcast
	 * so receivers and readStatus agree.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		putStatus(PREF_STATUS, value);
	}
	
	/**
	 * A null playlist or empty name gives ERROR_SAVING at once. Otherwise a new loader writes the
	 * file and PLAYLIST_SAVED is broadcast, or an IOException falls through to ERROR_SAVING. Both
	 * failure paths end in sendError with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);			
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			} catch (java.io.IOException ex) {
				ex.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
		}
		sendError(filename, null);
	}

	/**
	 * Returns the prefix of the action strings for Broadcast Intents. 
	 * @return action prefix.
	 */
	public static String actionPrefix() {
		// Every BCAST_ and ACTION_ constant below begins with this string.
		return "com.ixlerel.dev5820.app775610.Audioplayer_1591451568_9a8959d0d4.PlaylistManager.";
	}

	/**
	 * Sets the playlist that a later SAVE writes and a later EXPAND builds from.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must handle either one
	 * being absent.
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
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
	
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}
	
	/**
	 * commit writes synchronously, so the new status is in preferences before the broadcast that
	 * follows it is sent.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(applicationNameSpace, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null until a playlist has been loaded, expanded or set.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both isLoading and isSaving return true while EXPANDING, so a caller checking either one
	 * waits through an expand.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return  status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return  status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();		
		// Obtained here rather than in the constructor because the service context is usable only
		// once onCreate runs.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) { // saving is not cancelled
			// Only a loader that is running or pending is marked; onHandleIntent then sees
			// isCancelled and reports CANCELLED_LOADING.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	// LOADING is stored before the filename is checked, so readStatus reports a load at
        	// once.
        	setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to DEFAULT_MAX_AGE, while intents from createLoadIntent
            // carry 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
            if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
            } else {
            	final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a playlist read before a CANCEL
                // arrived is dropped rather than posted.
                if (cancelled || (loader != null && loader.isCancelled())
                		|| (builder != null && builder.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
    				sendError(filename, null);
                } else if (playlist != null) {
					// AudioService is told first; postPlaylist then makes the result
					// currentPlaylist for later SAVE and EXPAND requests.
					AudioService.onPlaylistLoaded(playlist);
					postPlaylist(playlist, filename);
				} else {
					// Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
					// the loader reported a failure.
					sendFailed(filename);
				}
            }
        } else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Writes the static currentPlaylist; only the file name comes from the intent.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Read into a local, so a concurrent setCurrentPlaylist does not change which playlist
			// this expand uses.
			final Playlist loadedPlaylist = currentPlaylist;
			String playlistId = null;
			if (loadedPlaylist != null) {
				playlistId = loadedPlaylist.id;
				// Each resource id defaults to 0 when absent, and getStringArray throws
				// Resources.NotFoundException for an id that does not exist.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean writePlaylist = (!"".equals(filename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder starts from the base playlist's id, name, title, artwork and
						// description, and its tracks come from the four resource arrays. It is
						// kept in the field so a CANCEL can call builder.cancel() while addTracks
						// or build runs.
						builder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
						if (builder != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							builder.title = loadedPlaylist.title;
							builder.artwork = loadedPlaylist.artwork;
							builder.description = loadedPlaylist.description;
							playlist = builder
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// Rechecked after building, so a cancel that arrives during addTracks or build
				// discards the result.
				if (cancelled || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the base playlist, while the broadcast and
					// currentPlaylist get the expanded one.
					AudioService.onPlaylistExpanded(loadedPlaylist);
					postExpandedPlaylist(playlist);
					// The save runs after EXPANDED is broadcast and replaces that status with
					// SAVING, then SAVED or ERROR_SAVING.
					if (writePlaylist) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}
			} else {
				// Without a current playlist there is nothing to expand, and the error carries
				// neither a filename nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
			}			
        } else if (ACTION_CANCEL.equals(action)) {
        	// Handled by onStartCommand().
        }
	}

	private void postPlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is assigned before sending, so a receiver that calls
			// getCurrentPlaylist sees the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void postExpandedPlaylist(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the base in currentPlaylist before receivers are
			// told.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Unlike sendError, always adds the filename and uses PLAYLIST_NOT_LOADED, so receivers can
	 * tell a failed read from a cancel.
	 */
	private void sendFailed(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL acts on the request
		// being handled instead of waiting behind it.
		if (intent != null 
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			// stopSelf asks the service to stop, which leads to onDestroy.
			stopSelf();
		}
		// The CANCEL intent is still queued here, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Constant string for Broadcast Intent. 
	 */
	private static final String BCAST_ERROR = "com.ixlerel.dev5820.app775610.Audioplayer_1591451568_9a8959d0d4.PlaylistManager.broadcast.ERROR";

	/**
	 * Constant string for Broadcast Intent. 
	 */
	private static final String BCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app775610.Audioplayer_1591451568_9a8959d0d4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Constant string for Broadcast Intent. 
	 */
	private static final String BCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app775610.Audioplayer_1591451568_9a8959d0d4.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Constant string for Broadcast Intent.
	 */
	private static final String BCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app775610.Audioplayer_1591451568_9a8959d0d4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Constant string for Broadcast Intent. 
	 */
	private static final String BCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app775610.Audioplayer_1591451568_9a8959d0d4.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Cancels the running action. 
	 */
	static final String ACTION_CANCEL = "com.ixlerel.dev5820.app775610.Audioplayer_1591451568_9a8959d0d4.PlaylistManager.action.CANCEL";
	
	/**
	 * Expands the current playlist from resource arrays and optionally saves it to a file.
	 */
	static final String ACTION_EXPAND = "com.ixlerel.dev5820.app775610.Audioplayer_1591451568_9a8959d0d4.PlaylistManager.action.EXPAND";
	
	/**
	 * Loads a playlist from a file. 
	 */
    static final String ACTION_LOAD = "com.ixlerel.dev5820.app775610.Audioplayer_1591451568_9a8959d0d4.PlaylistManager.action.LOAD";
    
    /**
     * Saves a playlist to a file. 
     */
    static final String ACTION_SAVE = "com.ixlerel.dev5820.app775610.Audioplayer_1591451568_9a8959d0d4.PlaylistManager.action.SAVE";
    
    /**
     * Intent extra key. 
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent extra key. 
     */
    static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILENAME";

    /**
     * Intent extra key. 
     */
    static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent extra key. 
     */
    static final String EXTRA_MAX_AGE = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Intent extra key. 
     */
    static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Intent extra key. 
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Intent extra key.
     */
    static final String EXTRA_STATUS = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.STATUS";

    /**
     * Intent extra key.
     */
    static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Intent extra key.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Default maximum age of a playlist file in milliseconds (one day).
     */
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * Preference key.
     */
    static final String PREF_STATUS = "STATUS";

	/**
     * The name of the shared preference.
     */	
	static final String applicationNameSpace = "com.ixlerel.dev5820.app775610.Audioplayer_1591451568_9a8959d0d4.PlaylistManager";
}
