/*
 * Drives AudioCacheService under Robolectric against a local HTTP server that serves a 40000-byte
 * track, an HTML page and a live stream. One local receiver records every FileDownloader and
 * AudioCache broadcast, in arrival order, into received. runUntil stands in for the system by
 * starting each service the cache asked for and running the main looper. await then takes the
 * first matching broadcast out of received, so each test reads a sequence of reports as the cache,
 * the downloader and the map files produce them.
 */
package com.ixlerel.dev5820.app775610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev5820.app775610.CacheItem.CacheState;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The offline cache's jobs, through AudioCacheService and the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix for every action and extra name, e.g. "SAVED" becomes APP +
     * "AudioCache.broadcast.SAVED" and "FROM_URI" becomes APP + "extra.FROM_URI".
     */
    private static final String APP = "com.ixlerel.dev5820.app775610.";
    /**
     * The AudioCache broadcast suffixes the receiver listens for; an action left out here never
     * reaches received, so awaiting it would time out.
     */
    private static final String[] ACTIONS = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
            "DELETED", "SAVED", "LOADED"};

    /**
     * Gives each test a fresh folder for the server's files and the downloader's targets, removed
     * after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private LocalServer server;
    private AudioCacheService service;
    /** The running instance of each service the cache started, as the system keeps it. */
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    /**
     * Broadcasts not yet taken; await removes the one it returns, so the same report is never
     * matched twice.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // The registry and the broadcast manager are process-wide: start each test afresh.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
        // The server's root: song.mp3 is 40000 zero bytes, which the size checks below rely on,
        // and page.html is the non-audio answer.
        File root = folder.newFolder("www");
        Files.write(new File(root, "song.mp3").toPath(), new byte[40000]);
        Files.write(new File(root, "page.html").toPath(), "<html></html>".getBytes());
        server = LocalServer.start(root);
        // The cancel test uses /live for a download that is still running when it is cancelled.
        server.setLiveStream("/live", new File(root, "song.mp3"), "Live", 64000, 5);
        IntentFilter filter = new IntentFilter(APP + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(APP + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(APP + "FileDownloader.broadcast.DOWNLOADED");
        for (String action : ACTIONS) {
            filter.addAction(APP + "AudioCache.broadcast." + action);
        }
        // An intent matches only if all its categories are in the filter, so this lets the
        // hand-sent broadcasts, which carry the default category, through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The service is only created; commands reach it through start or direct onStartCommand
        // calls, not through the system.
        service = startCacheService();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private AudioCacheService startCacheService() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /**
     * Calls onStartCommand directly with start id 1, e.g. start("DELETE", "FROM_URI", uri) sends
     * AudioCache.action.DELETE with extra.FROM_URI set to uri.
     */
    private void start(String action, String extra, String value) {
        Intent intent = new Intent(APP + "AudioCache.action." + action);
        service.onStartCommand(intent.putExtra(APP + "extra." + extra, value), 0, 1);
    }

    /**
     * Hands each service the cache started to its running instance, as the system does, and runs
     * the main looper, until {@code done} holds.
     */
    @SuppressWarnings("unchecked")
    private void runUntil(BooleanSupplier done) throws Exception {
        // Polls every 5 ms for at most 10 seconds; the assertion fails the test with "timed out"
        // once the deadline passes before done holds.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Drains the queue of services the app asked to start, so each request is handled on
            // this pass.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                // One controller per service class, created once, so later intents reach the same
                // running instance, as the system delivers them.
                if (!started.containsKey(name)) {
                    started.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
                }
                started.get(name).withIntent(intent).startCommand(0, 1);
            }
            // Runs the work posted to the main thread, which includes LocalBroadcastManager's
            // deliveries into received.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs until {@code action} of AudioCache (or of the named component) is broadcast, and takes it. */
    private Intent await(String action) throws Exception {
        // A name with a dot is taken relative to APP, e.g. "FileDownloader.broadcast.CANCELLED"; a
        // bare name such as "ERROR" is an AudioCache broadcast.
        String full = action.contains(".") ? APP + action : APP + "AudioCache.broadcast." + action;
        // A one-element array so the lambda can hand the match out.
        Intent[] found = new Intent[1];
        runUntil(() -> {
            for (Intent intent : received) {
                if (intent.getAction().equals(full)) {
                    found[0] = intent;
                    // Returning straight after the remove ends the iteration, so changing the list
                    // inside the for-each is harmless; remove returns true and stops runUntil.
                    return received.remove(intent);
                }
            }
            return false;
        });
        return found[0];
    }

    private String extra(Intent intent, String name) {
        return intent.getStringExtra(APP + "extra." + name);
    }

    @Test
    public void downloadsATrackIntoTheCacheSavesTheMapAndFiresAutoplay() throws Exception {
        // A cache file is chosen first so the finished download is saved into it.
        service.setCurrentFile("audio_cache.dat");
        String uri = server.url("/song.mp3");
        Intent play = new Intent("play");
        // The last argument is the autoplay intent, checked at the end of this test.
        service.download(uri, false, true, PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        assertEquals(uri, extra(await("DOWNLOADING"), "FROM_URI"));
        // The total reported by the downloader equals the track's 40000 bytes.
        assertEquals(40000, await("FileDownloader.broadcast.PROGRESS").getLongExtra(APP + "extra.TOTAL_BYTES", 0));
        String path = extra(await("DOWNLOADED"), "TO_PATH");
        assertEquals(40000, new File(path).length());
        assertEquals(service.getAudioCacheDir(), new File(path).getParent());
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertEquals("audio_cache.dat", extra(await("SAVED"), "FILENAME"));
        // The autoplay intent goes out as an app broadcast, not a local one, and is the first the
        // app sent.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aCachedTrackIsAlreadyInCacheAndBadAnswersEndInError() throws Exception {
        String uri = server.url("/song.mp3");
        service.download(uri, false, false, null);
        await("DOWNLOADED");
        // A second request for a finished track answers from the cache instead of downloading
        // again.
        service.download(uri, false, false, null);
        assertEquals(uri, extra(await("ALREADY_IN_CACHE"), "FROM_URI"));
        // A missing file and an HTML page both end in ERROR, naming the address in FILE and in the
        // message, with the item left in state ERROR.
        for (String missing : Arrays.asList(server.url("/none.mp3"), server.url("/page.html"))) {
            service.download(missing, false, false, null);
            Intent error = await("ERROR");
            assertEquals(missing, extra(error, "FILE"));
            assertTrue(extra(error, "ERROR_MESSAGE"), extra(error, "ERROR_MESSAGE").contains(missing));
            assertEquals(CacheState.ERROR, service.getCacheItem(missing).state);
        }
        // An answer from the cache starts no download, so the next download that ends still saves.
        service.setCurrentFile("audio_cache.dat");
        // Clears older reports so the SAVED awaited below belongs to this last request.
        received.clear();
        service.download(uri, true, false, null);
        assertEquals("audio_cache.dat", extra(await("SAVED"), "FILENAME"));
    }

    @Test
    public void cancellingARunningDownloadEndsInCancelledAndLeavesNoFile() throws Exception {
        String uri = server.url("/live");
        service.download(uri, false, false, null);
        await("DOWNLOADING");
        // The cancel request starts FileDownloader again, and the next line hands that intent to
        // the running instance with start id 2.
        service.cancelDownload(uri);
        started.get(FileDownloader.class.getName()).withIntent(shadowOf(app).getNextStartedService())
                .startCommand(0, 2);
        await("FileDownloader.broadcast.CANCELLED");
        // The second comes from the running download once it has stopped.
        await("FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(new File(service.getFilePath(uri)).exists());
        // The cache folder is empty, so no partial file is left behind.
        assertEquals(0, new File(service.getAudioCacheDir()).list().length);
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        String uri = server.url("/song.mp3");
        service.download(uri, false, false, null);
        String path = extra(await("DOWNLOADED"), "TO_PATH");
        // The DELETE command goes through onStartCommand as the app would send it.
        start("DELETE", "FROM_URI", uri);
        assertEquals(path, extra(await("DELETED"), "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void saveAndLoadRoundTripAMap() throws Exception {
        // round.dat has not been written yet; the test waits for the ERROR broadcast that follows
        // choosing it before making changes.
        service.setCurrentFile("round.dat");
        await("ERROR");
        service.setItemPinned("key", true);
        // Gives the item a size of 7 and a state, both read back after the reload.
        service.updateItem("key", 7, CacheState.DOWNLOADED);
        start("SAVE_CACHE", "FILENAME", "round.dat");
        await("SAVED");
        // The app starts again: a new service loads the file.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        service = startCacheService();
        // LOAD_CACHE is started before the file is chosen, and LOADED is still reported for it.
        start("LOAD_CACHE", "FILENAME", "round.dat");
        service.setCurrentFile("round.dat");
        assertEquals("round.dat", extra(await("LOADED"), "FILENAME"));
        assertTrue(service.isCached("key"));
        assertEquals(7, service.getCacheItem("key").size);
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem("key").state);
    }

    @Test
    public void aChangeMadeWhileTheMapIsSavedIsSavedAgain() throws Exception {
        service.setCurrentFile("round.dat");
        await("ERROR");
        // Five ms after the save starts, the change below falls while it is running.
        start("SAVE_CACHE", "FILENAME", "round.dat");
        Thread.sleep(5);
        service.setItemStatus("key", CacheState.QUEUED);
        await("SAVED");
        // With ONLY_IF_CHANGED, a second SAVED shows the change made during the first save was
        // still counted as unsaved.
        service.onStartCommand(new Intent(APP + "AudioCache.action.SAVE_CACHE")
                .putExtra(APP + "extra.ONLY_IF_CHANGED", true), 0, 2);
        await("SAVED");
    }

    @Test
    public void aDownloadEndingAfterTheCacheFileIsChosenEndsTheForegroundNotification() throws Exception {
        String uri = server.url("/song.mp3");
        service.download(uri, false, false, null);
        // The downloader's reports, the first before a cache file is chosen, the last after.
        Intent downloader = shadowOf(app).getNextStartedService();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.sendBroadcast(new Intent(APP + "FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(downloader));
        await("DOWNLOADING");
        service.setCurrentFile("audio_cache.dat");
        // Waits for the ERROR that follows choosing the cache file, before the final DOWNLOADED
        // report is sent.
        await("ERROR");
        broadcasts.sendBroadcast(new Intent(APP + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(downloader));
        runUntil(() -> !service.isPending(uri));
        // After the last pending download ends, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theFirstCacheFileChosenKeepsTheItemsAlreadyInTheMap() throws Exception {
        AudioCacheMap saved = new AudioCacheMap();
        saved.setStatus("old", CacheState.DOWNLOADED);
        // The file already holds "old" before the service chooses it, while "new" exists only in
        // memory.
        saved.save(app, "audio_cache.dat", new CancelSignal());
        service.setItemStatus("new", CacheState.QUEUED);
        service.setCurrentFile("audio_cache.dat");
        assertEquals("audio_cache.dat", extra(await("LOADED"), "FILENAME"));
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem("old").state);
        assertEquals(CacheState.QUEUED, service.getCacheItem("new").state);
    }

    @Test
    public void mergeAndDeleteTakesAnOldFilesItemsAndRemembersMissingFiles() throws Exception {
        AudioCacheMap old = new AudioCacheMap();
        old.setStatus("old", CacheState.DOWNLOADED);
        old.save(app, "player_cache.dat", new CancelSignal());
        service.setCurrentFile("audio_cache.dat");
        await("ERROR");
        service.setItemStatus("new", CacheState.QUEUED);
        // Merging loads the old file's items into the current map and then deletes that file.
        service.mergeAndDelete("player_cache.dat");
        assertEquals("player_cache.dat", extra(await("LOADED"), "FILENAME"));
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem("old").state);
        assertEquals(CacheState.QUEUED, service.getCacheItem("new").state);
        runUntil(() -> !app.getFileStreamPath("player_cache.dat").exists());
        // A missing file is remembered, and is not looked for again.
        service.mergeAndDelete("gone_cache.dat");
        // A file that cannot be found is recorded in the service's preferences under "notfound_"
        // plus its name.
        runUntil(() -> app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_gone_cache.dat", false));
        service.mergeAndDelete("gone_cache.dat");
        // The second request for the same missing file starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadStartedForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        service.setCurrentFile("first.dat");
        await("ERROR");
        String uri = server.url("/song.mp3");
        service.download(uri, false, false, null);
        Intent downloader = shadowOf(app).getNextStartedService();
        // Switching files while the download is pending writes first.dat, and the download's
        // result must still go there.
        service.setCurrentFile("second.dat");
        assertEquals("first.dat", extra(await("SAVED"), "FILENAME"));
        // The held-back downloader intent is run now, after the switch.
        started.put(FileDownloader.class.getName(),
                Robolectric.buildService(FileDownloader.class, downloader).create().startCommand(0, 1));
        String path = extra(await("DOWNLOADED"), "TO_PATH");
        AudioCacheMap first = new AudioCacheMap();
        first.load(app, "first.dat", new CancelSignal());
        assertEquals(CacheState.DOWNLOADED, first.getStatus(uri));
        assertEquals(path, first.getFilePath(uri));
        // The result lands in first.dat and not in the map now in use.
        assertFalse(service.hasItem(uri));
    }

    @Test
    public void evictionDeletesTheEvictedFileAndReportsIt() throws Exception {
        List<String> evicted = new ArrayList<>();
        // A map of at most two items whose listener records each eviction as key, path and whether
        // the file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> evicted.add(key + " " + path + " " + deleted));
        File first = folder.newFile("first.mp3");
        map.setFilePath("first", first.getPath());
        map.setStatus("second", CacheState.QUEUED);
        // Reading "first" makes it the most recently used, so "second" is evicted next.
        map.getItem("first");
        map.setStatus("third", CacheState.QUEUED);
        // "second" was used least recently, and has no file to delete or report.
        assertFalse(map.hasItem("second"));
        assertTrue(evicted.isEmpty());
        map.setStatus("fourth", CacheState.QUEUED);
        // "fourth" pushes out "first", whose file is deleted and reported once.
        assertEquals(Arrays.asList("first " + first.getPath() + " true"), evicted);
        assertFalse(first.exists());
    }

    @Test
    public void httpDownloaderRefusesErrorAnswersAndUnacceptableTypesLeavingNoFile() throws Exception {
        File target = new File(folder.getRoot(), "out.mp3");
        for (String path : Arrays.asList("/none.mp3", "/page.html")) {
            try {
                // Accepts audio types and refuses text/html; both a missing file and the HTML page
                // must throw with the path in the message.
                HttpDownloader.download(server.url(path), target, "audio/*", Arrays.asList("text/html"), null);
                throw new AssertionError(path + " was accepted");
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(path));
            }
            assertFalse(target.exists());
            // Neither the target nor its .part file is left after a refused answer.
            assertFalse(new File(target.getPath() + ".part").exists());
        }
    }

    @Test
    public void aDownloadIntoAFolderIsNamedAfterItsAddress() throws Exception {
        // TO_PATH names a folder, so the file is named after the address's last segment, song.mp3.
        Intent intent = new Intent().putExtra(APP + "extra.FROM_URI", server.url("/song.mp3"))
                .putExtra(APP + "extra.TO_PATH", folder.getRoot().getPath());
        started.put(FileDownloader.class.getName(),
                Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1));
        assertEquals(new File(folder.getRoot(), "song.mp3").getPath(),
                extra(await("FileDownloader.broadcast.DOWNLOADED"), "TO_PATH"));
    }
}
