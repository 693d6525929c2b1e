/*
 * Checks Playlist's play order, repeat handling and equality rules by building small playlists of
 * numbered tracks and driving them through advance, previous and the comparison methods; each test
 * builds its own playlists.
 */
package com.ixlerel.dev5820.app775610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The playlist's rules for play order, repeat and identity. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds tracks t0.ogg, t1.ogg and so on, all of type asset, passing the same array for the
     * first three track arguments, so two calls with one count give lists of equal items.
     */
    private static Playlist list(int tracks) {
        String[] uris = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            uris[i] = "t" + i + ".ogg";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("Owner", "Owner/playlist_0").addTracks(uris, uris, uris, types).build();
    }

    @Test
    public void shuffleKeepsTheListOrderAndPlaysEachTrackOnce() {
        Playlist playlist = list(20);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        // The first MANUAL advance picks the first track; each TRACK_ENDED advance then moves on
        // until the index comes back as -1, which ends the loop, so a track played twice fails the
        // set add.
        for (playlist.advance(Playlist.AdvanceReason.MANUAL); playlist.currentIndex() != -1;
                playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue(played.add(playlist.currentIndex()));
        }
        assertEquals(20, played.size());
        // Shuffling changes only the play order: index 7 still holds t7.ogg.
        assertEquals("t7.ogg", playlist.itemAt(7).uri);
    }

    @Test
    public void repeatModesFollowTheReason() {
        Playlist playlist = list(3);
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current track only when it ends; the MANUAL advance below still
        // moves from 1 to 2.
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(1, playlist.currentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.currentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, playlist.currentIndex());
        // Under ALL_TRACKS, previous from index 0 wraps to the last track, 2.
        playlist.previous();
        assertEquals(2, playlist.currentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(-1, playlist.currentIndex());
    }

    @Test
    public void sameListIsNotTheSameInstance() {
        Playlist a = list(2);
        Playlist b = list(2);
        assertTrue(a.isSamePlaylist(b));
        assertFalse(a.isSamePlaylist(null));
        // Two lists built alike count as the same playlist but not as the same order or object,
        // which an instance shares only with itself.
        assertFalse(a.hasSameOrder(b) || a.isSameObject((Object) b));
        assertTrue(a.hasSameOrder(a) && a.isSameObject((Object) a));
        assertFalse(AudioItem.isSame(a.itemAt(0), AudioItem.empty()) || AudioItem.isSame(null, a.itemAt(0)));
        assertTrue(AudioItem.isSame(a.itemAt(0), b.itemAt(0)));
    }
}
