/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.ixlerel.dev5820.app775610;

import android.widget.Toast;

final class Audioplayer_1591450516_6593305cf6$19 implements Runnable
{

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1591450516_6593305cf6 player;

    Audioplayer_1591450516_6593305cf6$19(Audioplayer_1591450516_6593305cf6 audioplayer_1591450516_6593305cf)
    {
        player = audioplayer_1591450516_6593305cf;
    }
}
