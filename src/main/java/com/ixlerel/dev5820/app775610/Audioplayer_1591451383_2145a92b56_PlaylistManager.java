/*
 * Runs playlist load, expand, save and cancel requests one intent at a time on the IntentService
 * worker thread. Each step records a PlaylistStatus through setStatus, which keeps it in a field
 * and also writes it to SharedPreferences under "STATUS", so the static helpers such as readStatus
 * and isLoadingOrExpanding can check progress from other components. Results go out as local
 * broadcasts carrying the file name, the playlist id or the status name, and a successful load or
 * expand also replaces the static currentPlaylist and notifies AudioService. Expand and save both
 * work on currentPlaylist, so a load or a setCurrentPlaylist call must come first. Cancel is
 * caught in onStartCommand on the main thread, which sets volatile fields that the worker checks
 * after loading or building.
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

public class Audioplayer_1591451383_2145a92b56_PlaylistManager extends IntentService {
  /**
   * Also used, without its trailing dot, as the SharedPreferences file name in readStatus and
   * saveStatus; getActionPrefix returns the same text.
   */
  private static final String ACTION_PREFIX = "com.ixlerel.dev5820.app775610.Audioplayer_1591451383_2145a92b56.PlaylistManager.";
  
  private static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.";
  
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  
  /**
   * Static, so it is shared by every instance and by the static accessors; it is replaced only
   * after a successful load or expand, or by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Written by onStartCommand on the main thread and read by the worker in onHandleIntent, so it
   * is volatile to make the write visible across threads.
   */
  private volatile boolean cancelled;
  
  /**
   * Kept in fields so that onStartCommand and onDestroy can cancel the build or load that the
   * worker is running.
   */
  private volatile Playlist.PlaylistBuilder builder;
  
  private volatile Playlist.PlaylistLoader store;
  
  /**
   * Mirrors the value most recently persisted; broadcastError and the not-loaded broadcast read
   * it, so setStatus must run before they do.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1591451383_2145a92b56_PlaylistManager() {
    super("Audioplayer_1591451383_2145a92b56_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
   * gets the default of 86400000 ms, which is 24 hours.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591451383_2145a92b56_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. For example,
   * with maxAgeMillis 86400000 and a file timestamp 90000000 ms before now, the age exceeds the
   * limit, so the status becomes STALE.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    this.store = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.store == null)
      return null; 
    PlaylistStatus failureStatus;
    try {
      // The time is taken before open, so time spent opening the file does not count toward its
      // age.
      long now = System.currentTimeMillis();
      this.store.open(this, fileName);
      // A cancelled or failed store skips reading and returns null without changing the status,
      // which then stays LOADING.
      if (!this.store.isCancelled() && !this.store.hasFailed()) {
        long age = now - this.store.timestamp;
        // A positive max age rejects files that are older than it or dated in the future.
        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        } 
        playlist = this.store.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
      } 
      return playlist;
    } catch (FileNotFoundException fileNotFoundException) {
      // The more specific FileNotFoundException is caught first, so a missing file reports
      // NOT_FOUND rather than ERROR_LOADING.
      failureStatus = PlaylistStatus.NOT_FOUND;
    } catch (IOException iOException) {
      iOException.printStackTrace();
      failureStatus = PlaylistStatus.ERROR_LOADING;
    } 
    setStatus(failureStatus);
    return playlist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
    return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  }
  
  public static String getActionPrefix() {
    return "com.ixlerel.dev5820.app775610.Audioplayer_1591451383_2145a92b56.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty file name skips the write and goes straight to ERROR_SAVING
   * with an error broadcast; an IOException from save ends the same way.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      this.store = new Playlist.PlaylistLoader(playlist);
      if (this.store == null)
        return; 
      try {
        this.store.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      } catch (IOException iOException) {
        iOException.printStackTrace();
      } 
    } 
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * The field is set before the value is persisted, and broadcasts that follow read the field.
   */
  private void setStatus(PlaylistStatus newStatus) {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }
  
  private void broadcastPlaylistSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, fileName);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously and returns once the value is stored, so a readStatus call
        // made after setStatus returns sees the new value.
        editor.commit();
      } 
    } 
  }
  
  /**
   * The status extra comes from the current field, and the file name and playlist id extras are
   * added only when they are not null.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null)
      intent.putExtra(EXTRA_FILENAME, fileName); 
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper) {
    return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    // True only for LOADING or EXPANDING.
    return !(playlistStatus != PlaylistStatus.LOADING && playlistStatus != PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    // True only for SAVING or EXPANDING.
    return !(playlistStatus != PlaylistStatus.SAVING && playlistStatus != PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A store is not cancelled while the status is SAVING, so a save that is still running is left
    // to finish.
    if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isPending() || this.store.isRunning()))
      this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
    if (this.builder != null && (this.builder.isPending() || this.builder.isRunning()))
      this.builder.cancel(); 
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent, files older than 24 hours count as stale; createLoadIntent
        // always sets 0, which turns the check off.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        } 
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation is checked after loading, on the service flag and on the store and builder,
        // so a cancel that arrives during the load throws the result away and reports
        // CANCELLED_LOADING.
        if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        } 
        if (playlist != null) {
          AudioService.onPlaylistLoaded(playlist);
          if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is replaced before the broadcast is sent, so receivers that call
            // getCurrentPlaylist get the new playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          } 
          return;
        } 
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or
        // LOADING when the store failed without throwing.
        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist original = currentPlaylist;
        if (original == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        } 
        String playlistId = original.id;
        // Missing resource ids default to 0, which is not a valid resource id, and getStringArray
        // then throws Resources.NotFoundException, so callers must supply all four ids.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A null file name passes this check, and savePlaylist then rejects it with ERROR_SAVING;
        // an empty name turns the save off.
        boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;
        Playlist expanded = null;
        // Cancellation is checked once before building and again after, because building can take
        // long enough for a cancel to arrive in between.
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, original.id);
          return;
        } else if (original != null) {
          Resources resources = getResources();
          if (resources != null) {
            this.builder = new Playlist.PlaylistBuilder(original.id, original.name);
            if (this.builder != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistBuilder playlistBuilder = this.builder;
              // The metadata is copied from the original, while the tracks come only from the four
              // resource arrays.
              playlistBuilder.description = original.description;
              playlistBuilder.author = original.author;
              playlistBuilder.artwork = original.artwork;
              playlistBuilder.category = original.category;
              expanded = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
            } 
          } 
        } 
        if (this.cancelled || (this.builder != null && this.builder.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } 
        if (expanded != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(original);
          if (expanded != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is replaced before broadcasting, so receivers see the expanded
            // playlist.
            currentPlaylist = expanded;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          } 
          // The save runs after the expanded broadcast, so the status moves from EXPANDED to
          // SAVING and then to SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(expanded, fileName); 
          return;
        } 
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      } else if (ACTION_SAVE.equals(action)) {
        // SAVING is set even when the arguments turn out to be invalid, so readers briefly see
        // SAVING before ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      } 
    } 
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so the cancel takes effect while the
    // worker is still busy with an earlier intent.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      this.cancelled = true;
      if (this.store != null)
        this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
      if (this.builder != null)
        this.builder.cancel(); 
      // stopSelf asks the service to stop, and onDestroy then cancels any store or builder that is
      // still pending or running.
      stopSelf();
    } 
    // The cancel intent is still queued through super, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
