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

/** The evening player screen, opened from the launcher, with its services; and its manager's load. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1591451774_b7ed5c2295_Test {

    private static final String EXTRA = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.";
    private static final String FILE = "Audioplayer_1591451774_b7ed5c2295_playlist.json";

    private final ServiceHost host = new ServiceHost();
    private Audioplayer_1591451774_b7ed5c2295 player;

    @Before
    public void openFromTheLauncher() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        host.bind(AudioService.class, "com.ixlerel.dev5820.app775610.audio.action.START");
        host.bind(AudioCacheService.class);
        Activity launcher = Robolectric.setupActivity(LauncherActivity.class);
        int row = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_classes))
                .indexOf(Audioplayer_1591451774_b7ed5c2295.class.getName());
        RecyclerView entries = launcher.findViewById(R.id.launcher_list);
        entries.measure(0, 0);
        entries.layout(0, 0, 720, 1280);
        entries.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        player = Robolectric.buildActivity(Audioplayer_1591451774_b7ed5c2295.class, opened).setup().get();
    }

    private RecyclerView list() {
        RecyclerView list = player.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 720, 2000);
        return list;
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** Delivers what the screen started, then lets {@code ms} pass. */
    private void idle(long ms) throws Exception {
        host.deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.deliver();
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
    public void tappedTrackPlaysAndTheScreenFollowsTheService() throws Exception {
        assertEquals("Night Owl", ((TextView) list().findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.row_title)).getText().toString());
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(1200);
        assertTrue(host.service(AudioService.class).isPlaying());
        assertEquals("Night Owl", host.service(AudioService.class).getCurrentItem().title);
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains("Night Owl"));
        player.findViewById(R.id.prev).performClick();
        idle(300);
        assertEquals("Evening Breeze", host.service(AudioService.class).getCurrentItem().title);
    }

    @Test
    public void rowMenuPausesThePlayingRowAndShowsItsInfo() throws Exception {
        rowMenu(0, R.string.audio_context_menu_play);
        idle(1200);
        assertTrue(host.service(AudioService.class).isPlaying());
        rowMenu(0, R.string.audio_context_menu_pause);
        idle(100);
        assertTrue(host.service(AudioService.class).isPaused());
        rowMenu(1, R.string.audio_context_menu_track_info);
        host.runUntil(() -> "Night Owl".equals(player.trackInfoTitle));
        assertEquals("A high tone for late hours.", player.trackInfoDescription);
    }

    @Test
    public void shuffleRepeatAndShareReachTheService() throws Exception {
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(300);
        player.findViewById(R.id.indicator_shuffle).performClick();
        shadowOf(player).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        shadowOf(player).clickMenuItem(R.id.share);
        String shared = shadowOf(player).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("Evening Breeze"));
    }

    @Test
    public void aSavedListLoadsFresh() throws Exception {
        Audioplayer_1591451774_b7ed5c2295_PlaylistManager manager =
                Robolectric.buildIntentService(Audioplayer_1591451774_b7ed5c2295_PlaylistManager.class).create().get();
        String prefix = Audioplayer_1591451774_b7ed5c2295_PlaylistManager.getActionPrefix();
        Audioplayer_1591451774_b7ed5c2295_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(
                Audioplayer_1591451774_b7ed5c2295.class.getName(), "Audioplayer_1591451774_b7ed5c2295/playlist_14")
                .fromResources(player, R.array.Audioplayer_1591451774_b7ed5c2295_track_files,
                        R.array.Audioplayer_1591451774_b7ed5c2295_track_titles,
                        R.array.Audioplayer_1591451774_b7ed5c2295_track_descriptions,
                        R.array.Audioplayer_1591451774_b7ed5c2295_track_types).build());
        manager.onHandleIntent(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        Audioplayer_1591451774_b7ed5c2295_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1591451774_b7ed5c2295_PlaylistManager.readStatus(player));
        assertEquals("Night Owl", Audioplayer_1591451774_b7ed5c2295_PlaylistManager.getCurrentPlaylist().itemAt(1).title);
    }
}
