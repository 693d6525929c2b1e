/*
 * Opens the player screen through PlayerScreenCase and checks that its list, buttons, options
 * menu, row menu and track info reach AudioService. Shuffle and repeat settings made on the screen
 * are read back from the service's playlist and repeat mode. Share is checked through the activity
 * the screen starts.
 */
package com.ixlerel.dev5820.app775610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The player screen Audioplayer_1591451263_e87c4ec067, opened from the launcher, with its services. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1591451263_e87c4ec067_Test extends PlayerScreenCase<Audioplayer_1591451263_e87c4ec067> {

    @Before
    public void openFromTheLauncher() throws Exception {
        open(Audioplayer_1591451263_e87c4ec067.class);
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollowTheService() throws Exception {
        // Six rows in this order; Night Breeze at position 1 is the track the later tests use.
        assertEquals(Arrays.asList("Evening Bells", "Night Breeze", "Sound Walk", "Sounds Live",
                "Episode 1: Early Birds", "Episode 2: Coffee Time"), rows());
        // Tapping row 0 and idling 1200 ms leaves it playing, with a ten-second length shown as
        // 0:10.
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(1200);
        assertTrue(service().isPlaying());
        assertEquals("Evening Bells", service().getCurrentItem().title);
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains("Evening Bells"));
        // Next moves to row 1, and the pause button pauses it.
        player.findViewById(R.id.next).performClick();
        idle(300);
        assertEquals("Night Breeze", service().getCurrentItem().title);
        player.findViewById(R.id.pause).performClick();
        idle(100);
        assertTrue(service().isPaused());
    }

    @Test
    public void shuffleRepeatAndShareReachTheService() throws Exception {
        // Row 1 is playing, so the shared text below names it.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(300);
        // The shuffle indicator sets the service playlist's shuffle mode, and the single-repeat
        // menu item sets ONE_TRACK.
        player.findViewById(R.id.indicator_shuffle).performClick();
        shadowOf(player).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        // Sharing starts an activity whose EXTRA_TEXT contains the current track's title.
        shadowOf(player).clickMenuItem(R.id.share);
        String shared = shadowOf(player).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("Night Breeze"));
    }

    @Test
    public void rowMenuPlaysAndPausesItsTrack() throws Exception {
        // Play and pause both go through row 1's menu.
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
        // The test waits until the info title matches, then checks the description shown with it.
        host.runUntil(() -> "Night Breeze".equals(player.trackInfoTitle));
        assertEquals("A low, calm tone.", player.trackInfoDescription);
    }

    @Test
    public void downloadsTheRemoteFileThroughTheRowMenu() throws Exception {
        // Row 2 is downloaded from the row menu, and the test waits for its cache state to read
        // DOWNLOADED.
        rowMenu(2, R.string.audio_context_menu_download);
        host.runUntil(() -> cacheState(2).equals("DOWNLOADED"));
    }
}
