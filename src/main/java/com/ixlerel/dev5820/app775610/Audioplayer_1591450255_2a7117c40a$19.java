/*
 * Closes dialog 3 and shows a toast with the unable_to_get_track_info string, using the outer
 * object as the Context.
 */
package com.ixlerel.dev5820.app775610;

import android.widget.Toast;

final class Audioplayer_1591450255_2a7117c40a$19
        implements Runnable {

    final Audioplayer_1591450255_2a7117c40a outer;

    Audioplayer_1591450255_2a7117c40a$19(Audioplayer_1591450255_2a7117c40a _outer) {
        outer = _outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
