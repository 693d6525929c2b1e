/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message, using the
 * player as context; none of the player's trackInfo fields change.
 */
package com.ixlerel.dev5820.app775610;

import android.widget.Toast;

final class Audioplayer_1591450601_71360ee82a$19 implements Runnable {
    @Override
    public final void run() {
        outer.removeDialog(3);

        Toast
            .makeText(
                outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
            .show();
    }

    final Audioplayer_1591450601_71360ee82a outer;

    Audioplayer_1591450601_71360ee82a$19(
        Audioplayer_1591450601_71360ee82a outer) {
        this.outer = outer;
    }
}
