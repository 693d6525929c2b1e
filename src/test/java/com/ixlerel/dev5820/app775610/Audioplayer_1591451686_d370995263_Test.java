package com.ixlerel.dev5820.app775610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** The player screen Audioplayer_1591451686_d370995263, opened from the launcher, with its services. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1591451686_d370995263_Test {

    private final ServiceHost host = new ServiceHost();
    private Audioplayer_1591451686_d370995263 player;

    @Before
    public void startServices() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        host.bind(AudioService.class, "com.ixlerel.dev5820.app775610.audio.action.START");
        host.bind(AudioCacheService.class);
    }

    /** Taps this screen's launcher entry and opens the screen it starts. */
    private void openFromTheLauncher() throws Exception {
        Activity launcher = Robolectric.setupActivity(LauncherActivity.class);
        int entry = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes))
                .indexOf(Audioplayer_1591451686_d370995263.class.getName());
        RecyclerView entries = launcher.findViewById(R.id.launcher_list);
        entries.measure(0, 0);
        entries.layout(0, 0, 720, 1280);
        entries.findViewHolderForAdapterPosition(entry).itemView.performClick();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        player = Robolectric.buildActivity(Audioplayer_1591451686_d370995263.class, opened).setup().get();
        host.runUntil(() -> list().getChildCount() == 3);
    }

    private RecyclerView list() {
        RecyclerView list = player.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 720, 2000);
        return list;
    }

    private String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private void idle(long ms) throws Exception {
        host.deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.deliver();
    }

    /** Opens row {@code position}'s context menu and taps its entry of group {@code group}. */
    private void rowMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(player);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem entry = null;
        for (int i = menu.size() - 1; i >= 0; i--) {
            entry = menu.getItem(i).getGroupId() == group ? menu.getItem(i) : entry;
        }
        assertTrue("menu group " + group, entry != null && player.onContextItemSelected(entry));
    }

    @Test
    public void tappedTrackPlaysAndTheScreenFollowsTheService() throws Exception {
        openFromTheLauncher();
        assertEquals("Evening Sounds", player.getTitle().toString());
        assertEquals("Harbour Horn", text(list().findViewHolderForAdapterPosition(1), R.id.row_title));
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(1200);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Harbour Horn", service.getCurrentItem().title);
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains("Harbour Horn"));
        assertEquals("0:10", text(R.id.time_total));
        player.findViewById(R.id.next).performClick();
        idle(300);
        assertEquals("Night Breeze", service.getCurrentItem().title);
        rowMenu(2, 16); // pause
        idle(100);
        assertTrue(service.isPaused());
    }

    @Test
    public void trackInfoShowsTheAssetsTitleAndDescription() throws Exception {
        openFromTheLauncher();
        rowMenu(0, 6); // track info
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.c);
        assertEquals("Evening Bells", player.trackInfoTitle);
        assertEquals("Bells at dusk.", player.trackInfoDescription);
    }

    /**
     * The screen's cache sync looks a downloaded track's file up by the track's key, so a track
     * whose file is there is kept (pinned) rather than reset.
     */
    @Test
    public void cacheSyncKeepsADownloadedTrackWhoseFileIsThere() throws Exception {
        File file = File.createTempFile("harbour_horn", ".ogg");
        file.deleteOnExit();
        AudioCacheMap map = new AudioCacheMap();
        map.updateItem("harbour_horn.ogg", (int) file.length(), CacheItem.CacheState.DOWNLOADED);
        map.setFilePath("harbour_horn.ogg", file.getPath());
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        openFromTheLauncher();
        AudioCacheService cache = host.service(AudioCacheService.class);
        host.runUntil(() -> cache.isCached("harbour_horn.ogg"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem("harbour_horn.ogg").state);
    }
}
