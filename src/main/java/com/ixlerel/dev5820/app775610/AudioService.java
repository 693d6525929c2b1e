package com.ixlerel.dev5820.app775610;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The background playback service, started and bound by the player screens. It plays the current
 * playlist's tracks with a MediaPlayer (assets from the playlist's folder, remote files and live
 * streams by address, or a remote file's downloaded copy from the offline cache), takes the
 * actions START, PLAY, PAUSE, STOP, NEXT and PREV, advances by the playlist's modes at the end of
 * a track, shows what plays in a notification and reports each
 * change as a local broadcast. A PLAY sent by the cache service's autoplay, with no screen open,
 * fires the playlist's load intent and plays once the load hook hands it the list.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** What the player is doing. */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String PACKAGE = "com.ixlerel.dev5820.app775610.";
    static final String ACTION_START = PACKAGE + "audio.action.START";
    static final String ACTION_PLAY = PACKAGE + "audio.action.PLAY";
    static final String ACTION_PAUSE = PACKAGE + "audio.action.PAUSE";
    static final String ACTION_STOP = PACKAGE + "audio.action.STOP";
    static final String ACTION_NEXT = PACKAGE + "audio.action.NEXT";
    static final String ACTION_PREV = PACKAGE + "audio.action.PREV";
    static final String EXTRA_TRACK_INDEX = PACKAGE + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PACKAGE + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PACKAGE + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PACKAGE + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PACKAGE + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PACKAGE + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PACKAGE + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PACKAGE + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PACKAGE + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PACKAGE + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PACKAGE + "broadcast.ERROR";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The latest playlist each manager loaded, by playlist id, so that a service started without
     * its screen can pick up the list that its load intent brings.
     */
    static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();

    /** The running service, if any; the load hook hands it the list it waits for. */
    private static volatile AudioService instance;

    /** The track that PLAY starts when it names none, and that a pending load plays. */
    public int startIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    private String nowPlayingText = "";
    private boolean streaming;
    private int playerType;
    /** True while the service waits for the list of {@link #pendingPlaylistId} to play it. */
    private boolean autoStart;
    private String pendingPlaylistId;
    /** The offline cache, bound for the cached copies of remote files. */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = binder instanceof ServiceBinder
                    ? (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** Remembers a freshly loaded playlist. Thread-safe, never blocks; there may be no service. */
    public static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            loadedPlaylists.put(playlist.id, playlist);
            final AudioService service = instance;
            if (service != null) {
                service.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        service.playLoadedPlaylist();
                    }
                });
            }
        }
    }

    /**
     * Called with the list that was expanded (the placeholder): the loaded copy of that list is
     * out of date now, so it is forgotten.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            loadedPlaylists.remove(playlist.id);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The downloaded copy of a remote file, or null: asked of the offline cache that the running
     * service is bound to. Safe from any thread.
     */
    static String cachedCopy(AudioItem item) {
        AudioService service = instance;
        AudioCacheService cache = service != null ? service.cacheService : null;
        if (cache == null || !item.isCacheable() || !cache.isCached(item.uri)) {
            return null;
        }
        String path = cache.getFilePath(item.uri);
        return new File(path).exists() ? path : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        } else if (ACTION_PREV.equals(action) && playlist != null) {
            playlist.previous();
            playCurrent();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * PLAY: resumes the paused track when it is the one asked for, else starts the track at
     * TRACK_INDEX (startIndex when none is valid). With a load intent for a list that the service
     * does not hold, the load is fired and the track plays once the list comes.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null && playlistId != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            autoStart = true;
            pendingPlaylistId = playlistId;
            startIndex = index;
            setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoStart = false;
                broadcastError(getString(R.string.audio_error_loading_playlist));
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (state == PlayerState.Paused && AudioItem.isSame(playlist.itemAt(index), currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : startIndex);
        playCurrent();
    }

    /** Plays the loaded list that a pending autoplay waits for, from startIndex. */
    private void playLoadedPlaylist() {
        Playlist loaded = pendingPlaylistId != null ? loadedPlaylists.get(pendingPlaylistId) : null;
        if (autoStart && loaded != null) {
            autoStart = false;
            setPlaylist(loaded);
            loaded.setCurrentIndex(startIndex);
            playCurrent();
        }
    }

    /** Starts the playlist's current track from its beginning, or stops when there is none. */
    private void playCurrent() {
        AudioItem item = playlist != null ? playlist.currentItem() : null;
        if (item == null) {
            stop();
            return;
        }
        release();
        currentItem = item;
        String cached = cachedCopy(item);
        streaming = !item.isAsset() && cached == null;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setNowPlayingText(item.title);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlayerState.Preparing);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(cached != null ? cached : item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    /** At the end of a track, moves on by the playlist's repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        }
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /** Stops after a track could not be played and tells the screens why. */
    private void fail() {
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcastError(getString(R.string.audio_error_playing, title));
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    /** Stops playback; the service ends once no screen is bound to it. */
    private void stop() {
        release();
        currentItem = null;
        setState(PlayerState.Stopped);
        setNowPlayingText("");
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Records and broadcasts the state, and shows or removes the notification. */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlayerState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    /** The notification that shows what plays and opens its screen. */
    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(nowPlayingText)
                .setOngoing(state != PlayerState.Paused);
        if (playlist != null && playlist.id != null) {
            Intent open = new Intent().setClassName(this, playlist.id);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        broadcast(this, intent);
    }

    /** Sends a local broadcast in the default category, which the screens' filters ask for. */
    static void broadcast(Context context, Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands the service a list; what plays goes on until the next PLAY. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
            shuffleMode = playlist.shuffleMode;
        }
    }

    /** The track loaded into the player, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    /** The playing list's repeat mode, which the screens may change on the list itself. */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** The playing list's shuffle mode, which the screens may change on the list itself. */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : shuffleMode;
    }

    /** Whether a PLAY with a load intent may still start the list that the load brings. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** The track's length in ms, -1 without a prepared track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** The position in ms, -1 without a prepared track. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Moves the prepared track to {@code position} ms and broadcasts the new position. */
    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** True when a track is prepared, playing or paused. */
    public boolean hasTrack() {
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True when the current track comes over the network rather than from a local file. */
    public boolean isStreaming() {
        return streaming;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREV;
    }
}
