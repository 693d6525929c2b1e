/*
 * Drives AudioService directly through onStartCommand with the same intents the players send, then
 * advances the Robolectric main looper so that preparation and playback time pass. setUp gives
 * every media source a 10 s length and a 100 ms prepare delay. It also registers a local receiver
 * that records each broadcast, plus the state name of each STATE_CHANGED, and builds a fresh
 * service. Tests assert on that recorded state sequence, on the last broadcast and on the service
 * getters. Remote tracks come from a temporary folder served by LocalServer, which tearDown
 * closes, and failures are injected per data source with ShadowMediaPlayer.addException.
 */
package com.ixlerel.dev5820.app775610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

/** The playback service, driven with the intents that the players send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Playlist id given to every list built by list(); the autoplay test expects the loaded
     * playlist to carry this same id.
     */
    private static final String PLAYER = "com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344";
    /**
     * Prefix for the action, extra and broadcast names, so the full strings here must match the
     * ones the service uses.
     */
    private static final String X = "com.ixlerel.dev5820.app775610.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * State names in arrival order; tests compare the whole list, so any extra or missing state
     * change fails the equality.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Every recorded broadcast, in order; tests inspect the last one to see what the service
     * reported most recently.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private LocalServer server;

    /**
     * With a 100 ms prepare delay, any send followed by 200 ms or more of idling leaves the track
     * past Preparing.
     */
    @Before
    public void setUp() {
        // Every track lasts 10 s and takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        IntentFilter filter = new IntentFilter();
        // Android matches a filter only if it lists every category the intent carries, so the
        // default category keeps such broadcasts from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(X + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                // Only state broadcasts add to states; position, track and error broadcasts are
                // kept in broadcasts alone.
                if (intent.getAction().endsWith("STATE_CHANGED")) {
                    states.add(intent.getStringExtra(X + "extra.STATE"));
                }
            }
        }, filter);
        // Created but not started; each test starts it by calling onStartCommand itself through
        // send.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    @After
    public void tearDown() {
        // Only the remote-track test starts a server, so the field stays null elsewhere.
        if (server != null) {
            server.close();
        }
    }

    /** A list of the first player's asset tracks or of the given addresses, of the given type. */
    private static Playlist list(String type, String... uris) {
        // Every track gets the same type, and the addresses fill all three leading arrays, which
        // is why the notification title later equals the file name.
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, type);
        return new Playlist.PlaylistBuilder(PLAYER, "Audioplayer_1591447005_db2ee24344/playlist_0").addTracks(uris, uris, uris, types).build();
    }

    /** Sends an action as a player does, then lets {@code ms} pass. */
    private void send(String action, int index, long ms) {
        // An explicit intent to AudioService, carrying the track index and player type 0 as a
        // player would.
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(X + "extra.TRACK_INDEX", index).putExtra(X + "extra.PLAYER_TYPE", 0);
        // Every call uses flags 0 and start id 1; the service sees each intent as a fresh start
        // command.
        service.onStartCommand(intent, 0, 1);
        idle(ms);
    }

    private static void idle(long ms) {
        // Runs the main-looper tasks that fall due within ms and moves the clock forward, which is
        // what advances the shadow player's position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playPauseResumeStopAnAssetTrack() {
        service.setPlaylist(list("asset", "morning_bell.ogg"));
        // 1200 ms covers 100 ms of preparing plus about 1100 ms of playback, so the position is at
        // least 1000.
        send(service.getPlayAction(), 0, 1200);
        assertTrue(service.isPlaying() && service.getPosition() >= 1000);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("morning_bell.ogg", shown.extras.getString(Notification.EXTRA_TITLE));
        send(service.getPauseAction(), 0, 1000);
        int paused = service.getPosition();
        // The 1000 ms spent paused add nothing; 500 ms after resuming, the position is at least
        // the paused value plus 500.
        send(service.getPlayAction(), 0, 500);
        assertTrue(service.getPosition() >= paused + 500);
        send(service.getStopAction(), 0, 0);
        // Preparing appears only once, so resuming from pause reuses the prepared track instead of
        // preparing again.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
        // After stop there is no position, reported as -1, and the foreground notification is
        // gone.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPrevMoveByTheModesAndSeekMovesThePosition() {
        Playlist playlist = list("asset", "morning_bell.ogg", "morning_bell.ogg", "morning_bell.ogg");
        service.setPlaylist(playlist);
        // With ALL_TRACKS, next from index 2 wraps to 0 and previous from 0 wraps back to 2, even
        // though both intents carry index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2, 200);
        send(service.getNextAction(), 0, 200);
        assertEquals(0, playlist.currentIndex());
        send(service.getPreviousAction(), 0, 200);
        assertEquals(2, playlist.currentIndex());
        assertTrue(service.isPlaying());
        // The seek is called on the service directly, and its broadcast is the last recorded one,
        // with the requested 6000 ms as its extra.
        service.seekTo(6000);
        idle(100);
        assertTrue(service.getPosition() >= 6000);
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(6000, last.getIntExtra(X + "extra.SEEK_POSITION", 0));
    }

    @Test
    public void playsARemoteTrackAndReportsAnUnreachableOne() throws Exception {
        // Three bytes are enough because the shadow player takes its length and delay from the
        // media info provider, not from the data.
        Files.write(new File(folder.getRoot(), "news.ogg").toPath(), new byte[] {1, 2, 3});
        server = LocalServer.start(folder.getRoot());
        String unreachable = "http://127.0.0.1:9/missing.ogg";
        // The exception is keyed on this exact address, so preparing it fails however the port
        // behaves.
        ShadowMediaPlayer.addException(DataSource.toDataSource(unreachable), new IOException("refused"));
        service.setPlaylist(list("file", server.url("/news.ogg"), unreachable));
        send(service.getPlayAction(), 0, 500);
        // A track served over http counts as streaming.
        assertTrue(service.isPlaying() && service.isStreaming());
        // Switching to the failing track leaves the service in Stopped and makes an ERROR
        // broadcast its last one, with a message built from the address.
        send(service.getPlayAction(), 1, 500);
        assertEquals("Stopped", states.get(states.size() - 1));
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(X + "broadcast.ERROR", error.getAction());
        assertEquals("Unable to play " + unreachable, error.getStringExtra(X + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void playsTheCachedCopyOfARemoteFile() throws Exception {
        // An exception is registered for this address below, so playback can succeed only by using
        // the cached copy.
        String url = "http://127.0.0.1:9/news.ogg";
        File copy = folder.newFile("news.ogg");
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The item is pinned and its fileName points at an empty temporary file, standing as the
        // downloaded copy.
        cache.setItemPinned(url, true);
        cache.getCacheItem(url).fileName = copy.getPath();
        // Binding to AudioCacheService hands back a binder wrapping this very cache instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("offline"));
        // The service is rebuilt after the binding is registered, and idle(0) runs the tasks
        // already queued on the main looper before the playlist is set.
        service = Robolectric.buildService(AudioService.class).create().get();
        idle(0);
        service.setPlaylist(list("file", url));
        send(service.getPlayAction(), 0, 500);
        // Playing without streaming shows that the local copy was used, not the failing address.
        assertTrue(service.isPlaying() && !service.isStreaming());
    }

    @Test
    public void autoplayLoadsThePlaylistAndPlaysTheTrack() throws Exception {
        String file = "Audioplayer_1591447005_db2ee24344_playlist.json";
        // Writes a two-track playlist under the file name that the load intent names.
        new Playlist.PlaylistLoader(list("asset", "morning_bell.ogg", "morning_bell.ogg")).save(app, file);
        Intent load = Audioplayer_1591447005_db2ee24344_PlaylistManager.createLoadIntent(app, file);
        // The play intent carries index 1, the playlist id, the manager prefix, a title and a
        // pending intent that reloads the saved playlist.
        Intent play = new Intent(X + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(X + "extra.TRACK_INDEX", 1).putExtra(X + "extra.PLAYER_TYPE", 0)
                .putExtra(X + "extra.PLAYLIST_ID", PLAYER)
                .putExtra(X + "extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1591447005_db2ee24344_PlaylistManager.getPrefix())
                .putExtra(X + "extra.TITLE", "morning_bell.ogg")
                .putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The cache service fires the play intent once the download is done; no screen is open.
        shadowOf(app).clearStartedServices();
        // Clearing first makes the started service that this send records the next one returned.
        PendingIntent.getService(app, 2, play, PendingIntent.FLAG_IMMUTABLE).send();
        // This service was never given a playlist, and handling the play intent starts the load
        // intent, read back as the next started service.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        Intent fired = shadowOf(app).getNextStartedService();
        // onHandleIntent runs synchronously here, loading the saved file so the following idle can
        // play track 1 of it.
        Robolectric.buildIntentService(Audioplayer_1591447005_db2ee24344_PlaylistManager.class, fired)
                .create().get().onHandleIntent(fired);
        idle(500);
        assertTrue(service.isPlaying());
        assertEquals(PLAYER, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().currentIndex());
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        Playlist playlist = list("asset", "morning_bell.ogg", "morning_bell.ogg");
        service.setPlaylist(playlist);
        // With ONE_TRACK, 10500 ms covers 100 ms preparing, the 10 s track, and its restart on the
        // same index, which adds a second Preparing and Playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1, 10500);
        assertEquals(1, playlist.currentIndex());
        assertTrue(service.isPlaying());
        // With OFF, the replayed track ends within the next 10 s, and at the last index the
        // service stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(10000);
        assertTrue(service.isStopped());
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing", "Stopped"), states);
    }
}
