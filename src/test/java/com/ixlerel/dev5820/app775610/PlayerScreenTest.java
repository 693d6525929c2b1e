/*
 * Checks the first player screen end to end after opening it from the launcher. It covers the
 * track list across recreation and the up button, the playback controls and seek bar, and shuffle
 * and repeat across a new activity. It also covers the track info dialog and its failure toast,
 * sharing, the alarm sound's settings and storage permission steps, and the row menu's cache
 * entries. Tests act on views and menus, then use idle or host.runUntil so that the ServiceHost
 * delivers the screen's service intents and async work finishes before results are read.
 */
package com.ixlerel.dev5820.app775610;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/** The first player screen, opened from the launcher, with the services and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest extends PlayerScreenCase<Audioplayer_1591447005_db2ee24344> {

    /**
     * Runs before every test, so each starts with the feed's episodes listed.
     */
    @Before
    public void openFromTheLauncher() throws Exception {
        open(Audioplayer_1591447005_db2ee24344.class);
    }

    @Test
    public void showsTheTracksGoesUpAndKeepsThemOnRotation() throws Exception {
        assertEquals("Morning Bell", rows().get(0));
        assertTrue(rows().toString(), rows().contains("Episode 1: Early Birds"));
        // recreate destroys and rebuilds the activity as a configuration change does, and the list
        // must fill again before the up button is tested.
        player = controller.recreate().get();
        host.runUntil(() -> rows().contains("Episode 2: Coffee Time"));
        // The up button must start the launcher and finish the player.
        shadowOf(player).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertTrue(player.isFinishing());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollowTheService() throws Exception {
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        // Delivers the service's start intent and lets 1.2 s pass so the track is prepared and
        // playing.
        idle(1200);
        assertTrue(service().isPlaying());
        // Every track reports 10000 ms in these tests, shown as 0:10.
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains("Morning Bell"));
        player.findViewById(R.id.pause).performClick();
        idle(100);
        assertTrue(service().isPaused());
        player.findViewById(R.id.play).performClick();
        idle(300);
        player.findViewById(R.id.next).performClick();
        idle(300);
        assertEquals("Sunrise Chime", service().getCurrentItem().title);
        player.findViewById(R.id.prev).performClick();
        idle(300);
        assertEquals("Morning Bell", service().getCurrentItem().title);
        SeekBar seekBar = player.findViewById(R.id.seekbar);
        // The seek bar's listener is driven directly: a user change to 7000 followed by the end of
        // the touch asks the service to seek there.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        seekBar.setProgress(7000, false);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle(100);
        // At least 7000 rather than equal, since playback can move on during the idle.
        assertTrue(service().getPosition() >= 7000);
        shadowOf(player).clickMenuItem(R.id.stop);
        idle(100);
        assertEquals(AudioService.PlayerState.Stopped, service().getState());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() throws Exception {
        player.findViewById(R.id.indicator_shuffle).performClick();
        shadowOf(player).clickMenuItem(R.id.repeat_mode_single);
        // The old activity is destroyed and a new one is built without the launcher's intent, so
        // the shuffle and repeat choices must come back from what was stored.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audioplayer_1591447005_db2ee24344.class).setup();
        player = controller.get();
        host.runUntil(() -> rows().size() > 5);
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(300);
        // Read after a row is tapped, once the service plays from the new screen's list.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        player.findViewById(R.id.indicator_repeat).performClick();
        // Tapping the repeat indicator moves ONE_TRACK on to ALL_TRACKS.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheStationsFiguresAndTheFilesTitle() throws Exception {
        rowMenu(4, R.string.audio_context_menu_track_info);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        String figures = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // Row 4's info includes the station's bitrate, formatted by the metadata_bitrate string
        // with 64.
        assertTrue(figures, figures.contains(player.getString(R.string.metadata_bitrate, 64)));
        info.dismiss();
        // The second info request reuses the dialog dismissed above; the test waits until it shows
        // again with row 0's title stored.
        rowMenu(0, R.string.audio_context_menu_track_info);
        // Robolectric prepares a dialog only when it first creates it, so the text the screen hands
        // its dialog is read where the screen keeps it.
        host.runUntil(() -> "Morning Bell".equals(player.trackInfoTitle) && info.isShowing());
        assertEquals("A bell to start the day.", player.trackInfoDescription);
    }

    @Test
    public void aFailedLookupShowsTheMessage() throws Exception {
        String remote = "http://127.0.0.1:8000/tracks/news_at_nine.ogg";
        // The metadata retriever shadow throws for row 3's remote address, so the screen's lookup
        // fails and it must show getting_track_info_failed as a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        rowMenu(3, R.string.audio_context_menu_track_info);
        host.runUntil(() -> player.getString(R.string.getting_track_info_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sharesThePlayingTrackAndARowsTrack() throws Exception {
        // Row 3 is News at Nine; sharing while it plays must put both its title and its file name
        // into EXTRA_TEXT.
        list().findViewHolderForAdapterPosition(3).itemView.performClick();
        idle(300);
        shadowOf(player).clickMenuItem(R.id.share);
        String shared = shadowOf(player).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("News at Nine") && shared.contains("news_at_nine.ogg"));
        // A row menu share carries that row's track, not the one playing.
        rowMenu(1, R.string.audio_context_menu_share);
        shared = shadowOf(player).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("Sunrise Chime"));
    }

    @Test
    public void setsATrackAsAlarmThroughThePermissionPrompts() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) player.getSystemService(Context.APP_OPS_SERVICE);
        // Denying the write-settings op makes the screen send the user to the system's write
        // settings page, started for a result.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), player.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // Picks the alarm sound entry and confirms the prompt that follows with its positive
        // button.
        rowMenu(0, R.string.audio_context_menu_alarm_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allows the op before returning from settings, so the screen moves on to asking for
        // storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), player.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(player).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(player.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is first granted in the shadow application, then reported back to the
        // screen with request code 3.
        player.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Succeeds once a default alarm ringtone has been set.
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(player, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void rowMenuDownloadsCancelsAndDeletesACachedTrack() throws Exception {
        rowMenu(3, R.string.audio_context_menu_download);
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = "http://127.0.0.1:8000/tracks/news_at_nine.ogg";
        // Waits for both the cache service to hold the file and the row to show DOWNLOADED before
        // deleting it.
        host.runUntil(() -> cache.isCached(uri));
        host.runUntil(() -> cacheState(3).equals("DOWNLOADED"));
        rowMenu(3, R.string.audio_context_menu_delete_cached_file);
        host.runUntil(() -> !cache.isCached(uri));
        // Download and play must fetch the file again and start it playing in AudioService.
        rowMenu(3, R.string.audio_context_menu_download_and_play);
        host.runUntil(() -> service().isPlaying());
        assertEquals("News at Nine", service().getCurrentItem().title);
        rowMenu(3, R.string.audio_context_menu_reset);
        idle(100);
        // Reset brings the playing track back near its start, here under one second.
        assertTrue(service().getPosition() < 1000);
    }

    @Test
    public void refreshExpandsTheFeedAgainAndGotoCurrentTrackAnswers() throws Exception {
        shadowOf(player).clickMenuItem(R.id.refresh);
        // Refresh runs the manager's expansion again, and the status turns SAVED once the expanded
        // list is written.
        host.runUntil(() -> Audioplayer_1591447005_db2ee24344_PlaylistManager.readStatus(player) == PlaylistStatus.SAVED);
        assertTrue(rows().contains("Episode 2: Coffee Time"));
        shadowOf(player).clickMenuItem(R.id.goto_current_track);
        // No row has been played in this test, so going to the current track shows
        // no_current_track.
        assertEquals(player.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
