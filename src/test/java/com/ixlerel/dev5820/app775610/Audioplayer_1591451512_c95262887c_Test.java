/*
 * Opens the evening player screen through PlayerScreenCase and checks its title, list, buttons,
 * row menu and track info against AudioService. Shuffle and repeat set from the on-screen
 * indicators are read back from the service. Share here goes through a row menu and is checked by
 * the text of the started activity.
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

/** The evening player screen, opened from the launcher, with its asset tracks and the services. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1591451512_c95262887c_Test extends PlayerScreenCase<Audioplayer_1591451512_c95262887c> {

    @Before
    public void openFromTheLauncher() throws Exception {
        open(Audioplayer_1591451512_c95262887c.class);
        // Setup also calls host.deliver after opening, before any test checks the screen.
        host.deliver();
    }

    @Test
    public void tappedTrackPlaysAndTheScreenAgrees() throws Exception {
        // The action bar title comes from the screen's own string resource.
        assertEquals(player.getString(R.string.Audioplayer_1591451512_c95262887c_activity_title),
                player.getSupportActionBar().getTitle().toString());
        // Six rows are laid out as list children.
        assertEquals(6, list().getChildCount());
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(1200);
        assertTrue(service().isPlaying());
        assertEquals("Evening Breeze", service().getCurrentItem().title);
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains("Evening Breeze"));
        // A ten-second track is shown as 0:10 once playback starts.
        assertEquals("0:10", text(R.id.time_total));
        player.findViewById(R.id.next).performClick();
        idle(300);
        assertEquals("Night Owl", service().getCurrentItem().title);
    }

    @Test
    public void shuffleRepeatAndShareGoThroughTheScreen() throws Exception {
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(300);
        // One tap on each indicator sets SHUFFLE on the playlist and ONE_TRACK as the repeat mode.
        player.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        player.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        // Sharing from row 1's menu puts that row's title, Night Owl, in the shared text, even
        // though row 0 is the one playing.
        rowMenu(1, R.string.audio_context_menu_share);
        String shared = shadowOf(player).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("Night Owl"));
    }

    @Test
    public void rowMenuPlaysAndPausesTheRow() throws Exception {
        // Play and pause both go through row 1's menu.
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
        // The test waits until the title matches and the info is showing before it checks the
        // description.
        host.runUntil(() -> "Night Owl".equals(player.trackInfoTitle) && player.showingTrackInfo);
        assertEquals("A high, clear tone.", player.trackInfoDescription);
    }

    @Test
    public void downloadsTheRemoteFileThroughTheRowMenu() throws Exception {
        // Row 2 is downloaded from the row menu, and the test waits for its cache state to read
        // DOWNLOADED.
        rowMenu(2, R.string.audio_context_menu_download);
        host.runUntil(() -> cacheState(2).equals("DOWNLOADED"));
    }
}
