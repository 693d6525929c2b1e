/*
 * Removes player dialog 3 and reports that track info could not be fetched.
 */
package com.ixlerel.dev5820.app775610;

import android.widget.Toast;

final class AudioplayerInfoErrorRunnable implements Runnable {
    final Audioplayer_1591451383_2145a92b56 audioplayer;

    AudioplayerInfoErrorRunnable(Audioplayer_1591451383_2145a92b56 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
