/*
 * Opens the player screen through PlayerScreenCase and checks that tapping a row, the next and
 * pause buttons, the row menu and track info each drive AudioService. After every action the test
 * idles the looper, then compares the service's current item or state with the screen.
 */
package com.ixlerel.dev5820.app775610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player screen Audioplayer_1591451062_349d9f60f1, opened from the launcher, with its services. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1591451062_349d9f60f1_Test extends PlayerScreenCase<Audioplayer_1591451062_349d9f60f1> {

    @Before
    public void openFromTheLauncher() throws Exception {
        open(Audioplayer_1591451062_349d9f60f1.class);
    }

    @Test
    public void tappedTrackPlaysAndTheScreenFollowsTheService() throws Exception {
        // The first row's title is read from its view; tapping that same row plays it.
        assertEquals("Evening Gong", ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(1200);
        assertTrue(service().isPlaying());
        assertEquals("Evening Gong", service().getCurrentItem().title);
        // A ten-second track is shown as 0:10 once it plays.
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains("Evening Gong"));
        // Next moves from row 0 to row 1, and the pause button then pauses that track.
        player.findViewById(R.id.next).performClick();
        idle(300);
        assertEquals("Twilight Hum", service().getCurrentItem().title);
        player.findViewById(R.id.pause).performClick();
        idle(100);
        assertTrue(service().isPaused());
    }

    @Test
    public void rowMenuPlaysAndPausesTheCurrentRow() throws Exception {
        // Play and pause both act on row 1 through its menu, without tapping the row first.
        rowMenu(1, R.string.audio_context_menu_play);
        idle(300);
        assertEquals("Twilight Hum", service().getCurrentItem().title);
        rowMenu(1, R.string.audio_context_menu_pause);
        idle(100);
        assertTrue(service().isPaused());
    }

    @Test
    public void trackInfoShowsTheAssetsTitleAndDescription() throws Exception {
        rowMenu(0, R.string.audio_context_menu_track_info);
        // The test waits until the info title matches, then checks the description shown with it.
        host.runUntil(() -> "Evening Gong".equals(player.trackInfoTitle));
        assertEquals("A low gong to end the day.", player.trackInfoDescription);
    }

    @Test
    public void downloadsTheRemoteFileThroughTheRowMenu() throws Exception {
        // Row 2 is downloaded from the row menu, and the test waits for its cache state to read
        // DOWNLOADED.
        rowMenu(2, R.string.audio_context_menu_download);
        host.runUntil(() -> cacheState(2).equals("DOWNLOADED"));
    }
}
