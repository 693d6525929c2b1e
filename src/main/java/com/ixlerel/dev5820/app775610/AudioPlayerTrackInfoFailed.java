/*
 * Runnable for a failed track lookup: it dismisses dialog 3 and shows a long toast that track info
 * could not be fetched.
 */
package com.ixlerel.dev5820.app775610;

import android.widget.Toast;

final class AudioPlayerTrackInfoFailed implements Runnable {
    final AudioPlayer audioPlayer;

    AudioPlayerTrackInfoFailed(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public final void run() {
        // Dialog 3 waits for the track info.
        audioPlayer.removeDialog(3);
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
