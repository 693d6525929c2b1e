package com.ixlerel.dev5820.app775610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The first player screen, opened from the launcher, with the services and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private final ServiceHost host = new ServiceHost();
    private LocalServer server;
    private ActivityController<Audioplayer_1591447005_db2ee24344> controller;
    private Audioplayer_1591447005_db2ee24344 player;

    @Before
    public void openFromTheLauncher() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        server = LocalServer.start(new File("stubs/localserver/www"), 8000);
        host.service(AudioService.class, "com.ixlerel.dev5820.app775610.audio.action.START");
        host.service(AudioCacheService.class);
        Activity launcher = Robolectric.setupActivity(LauncherActivity.class);
        RecyclerView entries = launcher.findViewById(R.id.launcher_list);
        entries.measure(0, 0);
        entries.layout(0, 0, 720, 1280);
        entries.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audioplayer_1591447005_db2ee24344.class, opened).setup();
        player = controller.get();
        host.runUntil(() -> rows().size() > 5);
    }

    @After
    public void stopServer() {
        server.close();
    }

    private RecyclerView list() {
        RecyclerView list = player.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 720, 2000);
        return list;
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void idle(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.deliver();
    }

    @Test
    public void showsTheTracksWithTheFeedsItems() {
        assertEquals("Morning Bell", rows().get(0));
        assertTrue(rows().toString(), rows().contains("Episode 1: Early Birds"));
    }
}
