/*
 * Checks a second player screen through the PlayerScreenCase helpers. A tapped row and the
 * previous button drive AudioService, and row context menu entries play, pause and show info. The
 * shuffle indicator and the options menu reach the service's playlist and repeat mode, and a row
 * download finishes. One test bypasses the screen and runs the screen's PlaylistManager jobs
 * directly to check that a saved playlist loads back as fresh.
 */
package com.ixlerel.dev5820.app775610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The evening player screen, opened from the launcher, with its services; and its manager's load. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1591451774_b7ed5c2295_Test extends PlayerScreenCase<Audioplayer_1591451774_b7ed5c2295> {

    /**
     * Prefix of the manager's intent extra keys; a key is this prefix plus a name such as FILENAME
     * or MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.ixlerel.dev5820.app775610.PlaylistManager.extra.";
    /**
     * Name of the playlist file that the save job writes and the load job reads back.
     */
    private static final String FILE = "Audioplayer_1591451774_b7ed5c2295_playlist.json";

    /**
     * Runs before every test, so each starts with the screen open and the feed's episodes listed.
     */
    @Before
    public void openFromTheLauncher() throws Exception {
        open(Audioplayer_1591451774_b7ed5c2295.class);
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
        // Row 0 holds Evening Breeze, so previous from row 1 moves back to it.
        player.findViewById(R.id.prev).performClick();
        idle(300);
        assertEquals("Evening Breeze", host.service(AudioService.class).getCurrentItem().title);
    }

    @Test
    public void rowMenuPausesThePlayingRowAndShowsItsInfo() throws Exception {
        rowMenu(0, R.string.audio_context_menu_play);
        idle(1200);
        assertTrue(host.service(AudioService.class).isPlaying());
        // Pausing goes through the same row's menu, the row that is now playing.
        rowMenu(0, R.string.audio_context_menu_pause);
        idle(100);
        assertTrue(host.service(AudioService.class).isPaused());
        rowMenu(1, R.string.audio_context_menu_track_info);
        // Track info is fetched asynchronously, so the test waits until the screen stores the
        // row's title before reading its description.
        host.runUntil(() -> "Night Owl".equals(player.trackInfoTitle));
        assertEquals("A high tone for late hours.", player.trackInfoDescription);
    }

    @Test
    public void shuffleRepeatAndShareReachTheService() throws Exception {
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(300);
        player.findViewById(R.id.indicator_shuffle).performClick();
        // clickMenuItem picks the options menu item by id, here the single-track repeat mode.
        shadowOf(player).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        shadowOf(player).clickMenuItem(R.id.share);
        // Share starts an activity whose EXTRA_TEXT carries the playing track, which is row 0
        // after the tap.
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
        // Clearing the current playlist means the title checked afterwards can only come from the
        // loaded file.
        Audioplayer_1591451774_b7ed5c2295_PlaylistManager.setCurrentPlaylist(null);
        // 86400000 ms is one day, so a file saved moments before counts as fresh.
        manager.onHandleIntent(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1591451774_b7ed5c2295_PlaylistManager.readStatus(player));
        assertEquals("Night Owl", Audioplayer_1591451774_b7ed5c2295_PlaylistManager.getCurrentPlaylist().itemAt(1).title);
    }

    @Test
    public void downloadsTheRemoteFileThroughTheRowMenu() throws Exception {
        rowMenu(2, R.string.audio_context_menu_download);
        // Waits until the row's cache state text reads DOWNLOADED.
        host.runUntil(() -> cacheState(2).equals("DOWNLOADED"));
    }
}
