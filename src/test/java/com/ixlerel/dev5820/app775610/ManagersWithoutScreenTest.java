/*
 * Runs several playlist managers one after another through startService, with the ServiceHost
 * delivering each started intent. For each manager it finds the static prefix getter and the
 * current-playlist setter and getter by reflection. It then expands the first screen's track
 * arrays against the local server with saving turned on, clears the current playlist and loads the
 * saved file back. Finally it checks the broadcast and the loaded list.
 */
package com.ixlerel.dev5820.app775610;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

/**
 * The seven playlist managers whose screen is not in the source, each started by its own intents:
 * expand a screen's tracks and save them, then load the saved file.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagersWithoutScreenTest {

    private static final String EXTRA = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.";
    /**
     * The screen whose track arrays are expanded and whose name goes into each placeholder
     * playlist.
     */
    private static final String SCREEN = "Audioplayer_1591447005_db2ee24344";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Delivers the intents that app.startService queued, running each manager's job.
     */
    private final ServiceHost host = new ServiceHost();

    @Test
    public void eachExpandsSavesAndLoadsTheFeedsEpisodes() throws Exception {
        Class<?>[] managers = {Audioplayer_1591450601_71360ee82a_PlaylistManager.class,
                Audioplayer_1591450994_4178189785_PlaylistManager.class,
                Audioplayer_1591451330_14a36ba28d_PlaylistManager.class,
                Audioplayer_1591451383_2145a92b56_PlaylistManager.class,
                Audioplayer_1591451443_15484de0a2_PlaylistManager.class,
                Audioplayer_1591451632_27933f974d_PlaylistManager.class, PlaylistManager.class};
        // The local server on port 8000 serves the files under stubs/localserver/www, and
        // try-with-resources closes it after all managers have run.
        try (LocalServer server = LocalServer.start(new File("stubs/localserver/www"), 8000)) {
            for (Class<?> manager : managers) {
                // The static no-argument method returning a String gives the prefix of this
                // manager's actions and broadcasts.
                String prefix = (String) staticMethod(manager, String.class, 0).invoke(null);
                List<Intent> loaded = new ArrayList<>();
                IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
                // Adding CATEGORY_DEFAULT lets the filter also match broadcasts that carry that
                // category.
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        loaded.add(intent);
                    }
                }, filter);
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
                builder.id = SCREEN;
                builder.name = SCREEN + "/playlist_0";
                // The static void setter taking a Playlist installs the placeholder as the
                // manager's current playlist, whose id and name the expansion keeps.
                staticMethod(manager, void.class, 1).invoke(null, builder.build());
                // Each manager saves to its own file, so one manager's load cannot pick up
                // another's save.
                String file = manager.getSimpleName() + ".json";

                // The array resource ids name the screen's tracks, and SAVE_AFTER_EXPANDING has
                // the job write FILENAME, which the load below reads.
                Intent expand = new Intent(prefix + "action.EXPAND", null, app, manager)
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1591447005_db2ee24344_track_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1591447005_db2ee24344_track_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591447005_db2ee24344_track_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1591447005_db2ee24344_track_types)
                        .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
                app.startService(expand);
                host.deliver();
                // Clearing the current playlist means the checks below see only what the load read
                // from the file.
                staticMethod(manager, void.class, 1).invoke(null, (Playlist) null);
                app.startService(new Intent(prefix + "action.LOAD", null, app, manager)
                        .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
                host.deliver();

                // Exactly one PLAYLIST_LOADED broadcast must reach this manager's own receiver.
                assertEquals(manager.getSimpleName(), 1, loaded.size());
                Playlist playlist = (Playlist) staticMethod(manager, Playlist.class, 0).invoke(null);
                // Seven tracks are expected after expansion, the last one an episode from the
                // feed.
                assertEquals(manager.getSimpleName(), 7, playlist.size());
                assertEquals("Episode 2: Coffee Time", playlist.itemAt(6).title);
                assertEquals(SCREEN + "/playlist_0", playlist.name);
            }
        }
    }

    /** The manager's static method that returns {@code type} and takes {@code arguments} arguments. */
    private static Method staticMethod(Class<?> manager, Class<?> type, int arguments) {
        // getDeclaredMethods has no fixed order, so the first method passing the filter is
        // returned; synthetic methods are skipped and a one-argument method must take a Playlist.
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == type
                    && method.getParameterCount() == arguments && !method.isSynthetic()
                    && (arguments == 0 || method.getParameterTypes()[0] == Playlist.class)) {
                // setAccessible allows the call even when the method is not public.
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError(manager + " has no such method");
    }
}
