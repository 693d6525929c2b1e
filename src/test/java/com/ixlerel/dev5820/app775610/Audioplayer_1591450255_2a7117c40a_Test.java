/*
 * Opens the player screen through PlayerScreenCase before each test and checks that its track
 * list, next button, row menu and track info all reach AudioService and show what it reports.
 * Tests act on the screen, idle the looper, and then compare the service's current item and state
 * with what the screen displays.
 */
package com.ixlerel.dev5820.app775610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The player screen Audioplayer_1591450255_2a7117c40a, opened from the launcher, with its asset tracks. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1591450255_2a7117c40a_Test extends PlayerScreenCase<Audioplayer_1591450255_2a7117c40a> {

    @Before
    public void openFromTheLauncher() throws Exception {
        open(Audioplayer_1591450255_2a7117c40a.class);
    }

    @Test
    public void tappedTrackPlaysAndTheScreenAgrees() throws Exception {
        // Seven rows in this order; the positions below rely on it, so a reordered playlist breaks
        // them.
        assertEquals(Arrays.asList("Dusk Hum", "Night Owl", "Soft Rain", "Calm Reading", "Calm Live",
                "Episode 1: Early Birds", "Episode 2: Coffee Time"), rows());
        // Tapping row 0 starts playback; 1200 ms of idling leaves time to prepare and reach
        // Playing.
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(1200);
        assertTrue(service().isPlaying());
        assertEquals("Dusk Hum", service().getCurrentItem().title);
        // A ten-second track is shown as minutes and seconds, 0:10.
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains("Dusk Hum"));
        // Next moves from row 0 to row 1.
        player.findViewById(R.id.next).performClick();
        idle(300);
        assertEquals("Night Owl", service().getCurrentItem().title);
    }

    @Test
    public void rowMenuPlaysPausesAndStopsATrack() throws Exception {
        // rowMenu takes a row position and a menu item label; all three steps here act on row 2.
        rowMenu(2, R.string.audio_context_menu_play);
        idle(300);
        assertEquals("Soft Rain", service().getCurrentItem().title);
        assertTrue(service().isPlaying());
        rowMenu(2, R.string.audio_context_menu_pause);
        idle(100);
        assertTrue(service().isPaused());
        rowMenu(2, R.string.audio_context_menu_stop);
        idle(100);
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        rowMenu(1, R.string.audio_context_menu_track_info);
        // runUntil keeps the host running until the screen's track-info title matches.
        host.runUntil(() -> "Night Owl".equals(player.trackInfoTitle));
        assertEquals("A clear call in the dark.", player.trackInfoDescription);
    }

    @Test
    public void downloadsTheRemoteFileThroughTheRowMenu() throws Exception {
        // Row 3 is downloaded from the row menu, and the test waits for its cache state to read
        // DOWNLOADED.
        rowMenu(3, R.string.audio_context_menu_download);
        host.runUntil(() -> cacheState(3).equals("DOWNLOADED"));
    }
}
