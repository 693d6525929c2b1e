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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player screen Audioplayer_1591451263_e87c4ec067, opened from the launcher, with its services. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1591451263_e87c4ec067_Test {

    private final ServiceHost host = new ServiceHost();
    private Audioplayer_1591451263_e87c4ec067 player;

    @Before
    public void openFromTheLauncher() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        host.bind(AudioService.class, "com.ixlerel.dev5820.app775610.audio.action.START");
        host.bind(AudioCacheService.class);
        Activity launcher = Robolectric.setupActivity(LauncherActivity.class);
        int row = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes))
                .indexOf(Audioplayer_1591451263_e87c4ec067.class.getName());
        RecyclerView entries = launcher.findViewById(R.id.launcher_list);
        entries.measure(0, 0);
        entries.layout(0, 0, 720, 1280);
        entries.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        player = Robolectric.buildActivity(Audioplayer_1591451263_e87c4ec067.class, opened).setup().get();
        host.runUntil(() -> rows().size() == 2);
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

    /** Delivers what the screen started, then lets {@code ms} pass. */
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
    public void tappedTrackPlaysAndTheControlsFollowTheService() throws Exception {
        assertEquals(Arrays.asList("Evening Bells", "Night Breeze"), rows());
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(1200);
        assertTrue(service().isPlaying());
        assertEquals("Evening Bells", service().getCurrentItem().title);
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains("Evening Bells"));
        player.findViewById(R.id.next).performClick();
        idle(300);
        assertEquals("Night Breeze", service().getCurrentItem().title);
        player.findViewById(R.id.pause).performClick();
        idle(100);
        assertTrue(service().isPaused());
    }

    @Test
    public void shuffleRepeatAndShareReachTheService() throws Exception {
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(300);
        player.findViewById(R.id.indicator_shuffle).performClick();
        shadowOf(player).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        shadowOf(player).clickMenuItem(R.id.share);
        String shared = shadowOf(player).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("Night Breeze"));
    }

    @Test
    public void rowMenuPlaysAndPausesItsTrack() throws Exception {
        rowMenu(1, R.string.audio_context_menu_play);
        idle(300);
        assertEquals("Night Breeze", service().getCurrentItem().title);
        rowMenu(1, R.string.audio_context_menu_pause);
        idle(100);
        assertTrue(service().isPaused());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        rowMenu(1, R.string.audio_context_menu_track_info);
        host.runUntil(() -> "Night Breeze".equals(player.trackInfoTitle));
        assertEquals("A low, calm tone.", player.trackInfoDescription);
    }
}
