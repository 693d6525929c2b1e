/*
 * Runnable that removes the owner's dialog 3 and shows a toast with the unable_to_get_track_info
 * string, using the owner as the context.
 */
package com.ixlerel.dev5820.app775610;

import android.widget.Toast;

final class Audioplayer_1591451512_c95262887c$19 implements Runnable
{
    final Audioplayer_1591451512_c95262887c owner;

    Audioplayer_1591451512_c95262887c$19(Audioplayer_1591451512_c95262887c audioplayer_1591451512_c95262887c)
    {
        owner = audioplayer_1591451512_c95262887c;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
