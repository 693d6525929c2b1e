/*
 * Opens the player screen through PlayerScreenCase and checks that its list, the previous button,
 * the row menu and track info reach AudioService. Each test acts on the screen, idles the looper,
 * and then reads back the service's current item or state.
 */
package com.ixlerel.dev5820.app775610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player screen Audioplayer_1591450516_6593305cf6, opened from the launcher, with its services. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1591450516_6593305cf6_Test extends PlayerScreenCase<Audioplayer_1591450516_6593305cf6> {

    @Before
    public void openFromTheLauncher() throws Exception {
        open(Audioplayer_1591450516_6593305cf6.class);
    }

    @Test
    public void tappedTrackPlaysAndTheScreenFollowsTheService() throws Exception {
        // The title is read straight from the first row's view, not from the playlist.
        assertEquals("Evening Hum", ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        // Tapping row 1 plays Night Breeze; previous then steps back to row 0.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(1200);
        assertTrue(service().isPlaying());
        assertEquals("Night Breeze", service().getCurrentItem().title);
        // A ten-second track is shown as 0:10.
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains("Night Breeze"));
        player.findViewById(R.id.prev).performClick();
        idle(300);
        assertEquals("Evening Hum", service().getCurrentItem().title);
    }

    @Test
    public void rowMenuPausesThePlayingTrack() throws Exception {
        // A track has to be playing before pause from the row menu has an effect to check.
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(300);
        rowMenu(0, R.string.audio_context_menu_pause);
        idle(100);
        assertTrue(service().isPaused());
    }

    @Test
    public void trackInfoOfAnAssetTrackFallsBackToItsTitle() throws Exception {
        rowMenu(1, R.string.audio_context_menu_track_info);
        // The test waits until the info is showing, then checks its title and description.
        host.runUntil(() -> player.showingTrackInfo);
        assertEquals("Night Breeze", player.trackInfoTitle);
        assertEquals("A soft tone for the night.", player.trackInfoDescription);
    }

    @Test
    public void downloadsTheRemoteFileThroughTheRowMenu() throws Exception {
        // Row 2 is downloaded from the row menu, and the test waits for its cache state to read
        // DOWNLOADED.
        rowMenu(2, R.string.audio_context_menu_download);
        host.runUntil(() -> cacheState(2).equals("DOWNLOADED"));
    }
}
