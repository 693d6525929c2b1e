/*
 * Drives one player screen as a user would, through the shared PlayerScreenCase helpers, and
 * checks the results in the AudioService and AudioCacheService that the ServiceHost runs. Each
 * test opens the screen itself. It then taps rows, the next button or row context menu entries.
 * Playback, track info and downloads finish asynchronously, so it waits with idle or host.runUntil
 * before reading service state, the screen's fields or a row's text.
 */
package com.ixlerel.dev5820.app775610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The player screen Audioplayer_1591451686_d370995263, opened from the launcher, with its services. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1591451686_d370995263_Test extends PlayerScreenCase<Audioplayer_1591451686_d370995263> {

    private void openFromTheLauncher() throws Exception {
        open(Audioplayer_1591451686_d370995263.class);
    }

    /**
     * Reads the text of the view with the given id inside one row; the cast fails if that view is
     * not a TextView.
     */
    private String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    /** Opens row {@code position}'s context menu and taps its entry of group {@code group}. */
    private void rowMenuGroup(int position, int group) {
        // Collects the entries that the row adds when its context menu is created.
        ContextMenuBuilder menu = new ContextMenuBuilder(player);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem entry = null;
        // Scans from the last entry to the first and overwrites entry on every match, so the
        // tapped entry is the group's first in menu order; with no match entry stays null.
        for (int i = menu.size() - 1; i >= 0; i--) {
            entry = menu.getItem(i).getGroupId() == group ? menu.getItem(i) : entry;
        }
        // Fails when no entry has the group or when the screen's onContextItemSelected returns
        // false for it.
        assertTrue("menu group " + group, entry != null && player.onContextItemSelected(entry));
    }

    @Test
    public void tappedTrackPlaysAndTheScreenFollowsTheService() throws Exception {
        openFromTheLauncher();
        assertEquals("Harbour Nights", player.getTitle().toString());
        assertEquals("Harbour Horn", text(list().findViewHolderForAdapterPosition(1), R.id.row_title));
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(1200);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Harbour Horn", service.getCurrentItem().title);
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains("Harbour Horn"));
        // The shared open makes every track report 10000 ms, which the screen shows as 0:10.
        assertEquals("0:10", text(R.id.time_total));
        player.findViewById(R.id.next).performClick();
        idle(300);
        assertEquals("Night Breeze", service.getCurrentItem().title);
        // Row 2 holds Night Breeze, the track now playing after next.
        rowMenuGroup(2, 16); // pause
        idle(100);
        assertTrue(service.isPaused());
    }

    @Test
    public void trackInfoShowsTheAssetsTitleAndDescription() throws Exception {
        openFromTheLauncher();
        rowMenuGroup(0, 6); // track info
        // Waits for the info dialog, then reads the title and description the screen stored in its
        // fields rather than the dialog's text.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals("Evening Bells", player.trackInfoTitle);
        assertEquals("Bells at dusk.", player.trackInfoDescription);
    }

    /**
     * The screen's cache sync looks a downloaded track's file up by the track's key, so a track
     * whose file is there is kept (pinned) rather than reset. It syncs when the cache service
     * connects, so the screen, whose list comes from its feed, connects again once it holds it.
     */
    @Test
    public void cacheSyncKeepsADownloadedTrackWhoseFileIsThere() throws Exception {
        File file = File.createTempFile("harbour_horn", ".ogg");
        file.deleteOnExit();
        AudioCacheMap map = new AudioCacheMap();
        map.updateItem("harbour_horn.ogg", (int) file.length(), CacheItem.CacheState.DOWNLOADED);
        map.setFilePath("harbour_horn.ogg", file.getPath());
        // Registered before the screen opens so the cache service starts with this map; the real
        // temporary file gives the entry a path that exists.
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        openFromTheLauncher();
        controller.pause().stop().start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // isCached turns true once the sync has handled the registered entry, and its state must
        // still be DOWNLOADED rather than reset.
        host.runUntil(() -> cache.isCached("harbour_horn.ogg"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem("harbour_horn.ogg").state);
    }

    @Test
    public void downloadsTheRemoteFileThroughTheRowMenu() throws Exception {
        openFromTheLauncher();
        rowMenu(3, R.string.audio_context_menu_download);
        // The download finishes asynchronously, so the test waits until row 3 itself shows the
        // DOWNLOADED state.
        host.runUntil(() -> cacheState(3).equals("DOWNLOADED"));
    }
}
