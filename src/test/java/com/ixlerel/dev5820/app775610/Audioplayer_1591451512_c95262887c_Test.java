package com.ixlerel.dev5820.app775610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;

/** The evening player screen, opened from the launcher, with its asset tracks and the services. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1591451512_c95262887c_Test {

    private final ServiceHost host = new ServiceHost();
    private Audioplayer_1591451512_c95262887c player;

    @Before
    public void openFromTheLauncher() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        host.bind(AudioService.class, "com.ixlerel.dev5820.app775610.audio.action.START");
        host.bind(AudioCacheService.class);
        Activity launcher = Robolectric.setupActivity(LauncherActivity.class);
        int row = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes))
                .indexOf(Audioplayer_1591451512_c95262887c.class.getName());
        RecyclerView entries = launcher.findViewById(R.id.launcher_list);
        entries.measure(0, 0);
        entries.layout(0, 0, 720, 1280);
        entries.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        player = Robolectric.buildActivity(Audioplayer_1591451512_c95262887c.class, opened).setup().get();
        host.deliver();
    }

    private RecyclerView list() {
        RecyclerView list = player.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 720, 2000);
        return list;
    }

    private void idle(long ms) throws Exception {
        host.deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.deliver();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** Opens row {@code position}'s context menu and taps the entry titled {@code titleRes}. */
    private void rowMenu(int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(player);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(player.getString(titleRes))) {
                player.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu entry " + player.getString(titleRes));
    }

    @Test
    public void tappedTrackPlaysAndTheScreenAgrees() throws Exception {
        assertEquals(player.getString(R.string.Audioplayer_1591451512_c95262887c_activity_title),
                player.getSupportActionBar().getTitle().toString());
        assertEquals(2, list().getChildCount());
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(1200);
        assertTrue(service().isPlaying());
        assertEquals("Evening Breeze", service().getCurrentItem().title);
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains("Evening Breeze"));
        assertEquals("0:10", text(R.id.time_total));
        player.findViewById(R.id.next).performClick();
        idle(300);
        assertEquals("Night Owl", service().getCurrentItem().title);
    }

    @Test
    public void shuffleRepeatAndShareGoThroughTheScreen() throws Exception {
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(300);
        player.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        player.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        rowMenu(1, R.string.audio_context_menu_share);
        String shared = shadowOf(player).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("Night Owl"));
    }

    @Test
    public void rowMenuPlaysAndPausesTheRow() throws Exception {
        rowMenu(1, R.string.audio_context_menu_play);
        idle(300);
        assertEquals("Night Owl", service().getCurrentItem().title);
        assertTrue(service().isPlaying());
        rowMenu(1, R.string.audio_context_menu_pause);
        idle(100);
        assertTrue(service().isPaused());
    }

    @Test
    public void trackInfoReadsTheAssetThroughItsFolder() throws Exception {
        rowMenu(1, R.string.audio_context_menu_track_info);
        host.runUntil(() -> "Night Owl".equals(player.trackInfoTitle) && player.showingTrackInfo);
        assertEquals("A high, clear tone.", player.trackInfoDescription);
    }
}
