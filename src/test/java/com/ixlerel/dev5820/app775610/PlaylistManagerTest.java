/*
 * Runs the first player's playlist manager jobs directly, as the player's intents would, and
 * checks the broadcasts they send and the files they leave. A receiver registered before each test
 * collects the manager's five broadcast kinds. run starts a fresh manager, handles one intent
 * synchronously, idles the main looper and turns the broadcasts into short names. Feeds come from
 * a temporary folder through a local server, and track arrays are set at run time through the
 * Manager subclass.
 */
package com.ixlerel.dev5820.app775610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

/** The first player's playlist manager, started with the intents that the player sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the manager's actions and broadcasts, as in MANAGER + ".action.LOAD" or MANAGER +
     * ".broadcast.ERROR".
     */
    private static final String MANAGER = "com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344.PlaylistManager";
    private static final String EXTRA = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.";
    private static final String FILE = "Audioplayer_1591447005_db2ee24344_playlist.json";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    private static final String PLAYER = "com.ixlerel.dev5820.app775610.Audioplayer_1591447005_db2ee24344";

    /** The manager, with track arrays made at run time (the feed's port is only known then). */
    public static class Manager extends Audioplayer_1591447005_db2ee24344_PlaylistManager {
        /**
         * Shared by every Manager instance; expandIntent sets it before the job reads it, and the
         * resource ids 1 to 4 pick its rows.
         */
        static String[][] arrays;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Only string arrays are replaced: id 1 returns arrays[0], the files, and id 4
                    // returns arrays[3], the track types; any id outside 1 to 4 throws.
                    return arrays[id - 1];
                }
            };
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper, so it is read only after that looper has idled.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private LocalServer server;

    @After
    public void stopServer() {
        // Only tests that call expandIntent start a server, so it can still be null here.
        if (server != null) {
            server.close();
        }
    }

    @Before
    public void listen() {
        // One filter matches all five broadcast actions, and CATEGORY_DEFAULT is added so
        // broadcasts carrying that category also match.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + ".broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static Manager startManager() {
        // create runs the service's onCreate; jobs are then handed to onHandleIntent directly
        // instead of through its worker thread.
        return Robolectric.buildIntentService(Manager.class).create().get();
    }

    private static Intent intent(String action) {
        return new Intent(MANAGER + ".action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Runs one job as the player starts it; returns the names of the broadcasts, with their status. */
    private List<String> run(Intent intent) {
        // Clears broadcasts from earlier runs so the result lists only this job's.
        broadcasts.clear();
        startManager().onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so it must idle before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) {
            String status = b.getStringExtra(EXTRA + "STATUS");
            // Adding 11 skips ".broadcast." after the prefix; a PLAYLIST_NOT_LOADED broadcast with
            // STATUS STALE becomes "PLAYLIST_NOT_LOADED STALE", and one without STATUS is just its
            // name.
            names.add(b.getAction().substring(MANAGER.length() + 11) + (status != null ? " " + status : ""));
        }
        return names;
    }

    /**
     * Builds a playlist of asset tracks whose uri, title and description are all the given string,
     * and moves its timestamp back by expandedAgo ms so it looks expanded that long ago.
     */
    private static Playlist list(long expandedAgo, String... uris) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                PLAYER, "Audioplayer_1591447005_db2ee24344/playlist_0");
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "asset");
        Playlist playlist = builder.addTracks(uris, uris, uris, types).build();
        playlist.timestamp -= expandedAgo;
        return playlist;
    }

    private Intent expandIntent(String... feedPaths) throws Exception {
        // Starts the server on the temporary folder; its address is only known now, which is why
        // the arrays are built here.
        server = LocalServer.start(folder.getRoot());
        // Item 0 is a local asset and each feed path becomes a feed item; for "/feed.xml", files
        // is {"intro.ogg", the server's url of /feed.xml} and types is {"asset", "feed"}.
        String[] files = new String[feedPaths.length + 1];
        String[] types = new String[files.length];
        files[0] = "intro.ogg";
        types[0] = "asset";
        for (int i = 0; i < feedPaths.length; i++) {
            files[i + 1] = server.url(feedPaths[i]);
            types[i + 1] = "feed";
        }
        // The files double as titles and descriptions, matching TITLES_RES_ID 2 and
        // DESCRIPTIONS_RES_ID 3 below.
        Manager.arrays = new String[][] {files, files.clone(), files.clone(), types};
        Playlist.PlaylistBuilder placeholder = new Playlist.PlaylistBuilder(app);
        placeholder.name = "Audioplayer_1591447005_db2ee24344/playlist_0";
        placeholder.id = PLAYER;
        // The placeholder current playlist carries the id and name that the expanded playlist
        // keeps.
        Audioplayer_1591447005_db2ee24344_PlaylistManager.setCurrentPlaylist(placeholder.build());
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void loadGivesTheSavedPlaylist() throws Exception {
        Playlist saved = list(0, "a.ogg", "b.ogg");
        saved.version = "2";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Saved straight through PlaylistLoader, so the load job finds a file only moments old.
        new Playlist.PlaylistLoader(saved).save(app, FILE);
        assertEquals(List.of("PLAYLIST_LOADED"), run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY)));
        Playlist loaded = Audioplayer_1591447005_db2ee24344_PlaylistManager.getCurrentPlaylist();
        assertEquals("b.ogg", loaded.itemAt(1).uri);
        // folder is expected to be the part of the name before the slash.
        assertEquals("Audioplayer_1591447005_db2ee24344", loaded.folder);
        assertEquals("2", loaded.version);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The loaded instance itself must be registered with AudioService under its id.
        assertTrue(AudioService.loadedPlaylists.get(loaded.id) == loaded);
    }

    @Test
    public void loadReportsStaleMissingAndDamagedFiles() throws Exception {
        Intent load = intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
        // With no file saved yet, the load reports NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load));
        // Expanded two days ago and saved again since: the age counts from the expansion.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        new Playlist.PlaylistLoader(list(2 * DAY, "a.ogg")).save(app, FILE);
        loader.open(app, FILE);
        new Playlist.PlaylistLoader(loader.readPlaylist(app)).save(app, FILE);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(load));
        // openFileOutput with mode 0 overwrites the file with JSON cut off mid key, which the load
        // must report as ERROR_LOADING.
        app.openFileOutput(FILE, 0).write("{\"header\": {\"timest".getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load));
    }

    @Test
    public void expandFetchesTheFeedAndSaves() throws Exception {
        write("feed.xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Talks</title>"
                + "<description>Weekly</description><category>Science</category><image><url>http://h/a.png</url></image>"
                + "<item><title>One</title><description>First</description><enclosure url=\"http://h/1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Two</title><enclosure url=\"http://h/2.mp3\"/></item></channel></rss>");
        // The expansion broadcasts PLAYLIST_EXPANDED and then, because SAVE_AFTER_EXPANDING is
        // set, PLAYLIST_SAVED.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent("/feed.xml")));
        Playlist expanded = Audioplayer_1591447005_db2ee24344_PlaylistManager.getCurrentPlaylist();
        // The intro asset plus two episodes: the item with no enclosure is left out.
        assertEquals(3, expanded.size());
        assertTrue(expanded.itemAt(0).isAsset());
        AudioItem one = expanded.itemAt(1);
        // The first episode takes its title, description and enclosure address from the feed and
        // can be cached.
        assertEquals("One First http://h/1.mp3 true", one.title + " " + one.description + " " + one.uri + " " + one.isCacheable());
        assertEquals("Two", expanded.itemAt(2).title);
        // The channel's title, description, category and image go to the playlist, and folder
        // comes from the placeholder's name.
        assertEquals("Talks Weekly Science http://h/a.png Audioplayer_1591447005_db2ee24344", expanded.title + " "
                + expanded.description + " " + expanded.category + " " + expanded.artwork + " " + expanded.folder);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, FILE);
        // The file's header timestamp is the expansion time, and the saved items keep their order.
        assertEquals(expanded.timestamp, loader.timestamp);
        assertEquals("http://h/2.mp3", loader.readPlaylist(app).uriAt(2));
    }

    @Test
    public void expandFailsOnAMissingOrNonXmlFeed() throws Exception {
        write("page.xml", "this is no feed");
        // A path the server does not have fails the expansion.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run(expandIntent("/missing.xml")));
        // Closed here because expandIntent below starts a new server and replaces the field.
        server.close();
        // A file that is not XML fails the same way.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run(expandIntent("/page.xml")));
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        // A feed address that never ends: the server's live stream.
        write("loop.mp3", "0123456789");
        Intent expand = expandIntent("/live");
        // The live stream keeps the connection open, so the expansion is still reading when the
        // cancel arrives.
        server.setLiveStream("/live", new File(folder.getRoot(), "loop.mp3"), "Live", 8, 10);
        Manager manager = startManager();
        // The job runs on its own thread because it blocks; the test waits until the server
        // reports a listener, that is, until the feed is being read.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        while (server.currentListeners() == 0) {
            Thread.sleep(20);
        }
        assertTrue(Audioplayer_1591447005_db2ee24344_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1591447005_db2ee24344_PlaylistManager.isSavingOrExpanding(app));
        // The cancel arrives through onStartCommand on the test thread while the worker is
        // blocked.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        // Waits up to 10 s for the job to end.
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        // Exactly one broadcast must arrive, with status CANCELLED_EXPANDING.
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelBeforeTheExpansionIsReportedOnce() throws Exception {
        Intent expand = expandIntent("/feed.xml");
        Manager manager = startManager();
        // A cancel sent before the job starts still cancels it, and it is reported once, not
        // twice.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onHandleIntent(expand);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist playlist = list(0, "a.ogg");
        Audioplayer_1591447005_db2ee24344_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals(List.of("PLAYLIST_SAVED"), run(intent("SAVE")));
        // After the job, the saving and loading flags are both cleared.
        assertFalse(Audioplayer_1591447005_db2ee24344_PlaylistManager.isSavingOrExpanding(app));
        assertFalse(Audioplayer_1591447005_db2ee24344_PlaylistManager.isLoading(app));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, FILE);
        Playlist saved = loader.readPlaylist(app);
        assertNotNull(saved);
        // The file read back must be the same playlist as the one set current.
        assertTrue(saved.isSamePlaylist(playlist));
    }
}
