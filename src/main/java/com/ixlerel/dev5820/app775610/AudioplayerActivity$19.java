/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.ixlerel.dev5820.app775610;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    final /* synthetic */ AudioplayerActivity owner;

    AudioplayerActivity$19(AudioplayerActivity activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
