/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the outer
 * object as the toast's context.
 */
package com.ixlerel.dev5820.app775610;

import android.widget.Toast;

final class Audioplayer_1591451568_9a8959d0d4$19 implements Runnable {
    final Audioplayer_1591451568_9a8959d0d4 outer;

    Audioplayer_1591451568_9a8959d0d4$19(Audioplayer_1591451568_9a8959d0d4 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
