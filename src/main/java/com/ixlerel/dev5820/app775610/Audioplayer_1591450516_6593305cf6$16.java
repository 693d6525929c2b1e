/*
 * Listener for a stream-info request bound to one player and audio item: metadata goes back to the
 * player together with that item, and for error codes -3 or -1 only, the error text is kept in the
 * player's lastBadHtml.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591450516_6593305cf6$16 implements StreamInfoTask.ResultListener
{

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        Audioplayer_1591450516_6593305cf6.access$3300(player, item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            player.lastBadHtml = s;
    }

    final Audioplayer_1591450516_6593305cf6 player;
    final AudioItem item;

    Audioplayer_1591450516_6593305cf6$16(Audioplayer_1591450516_6593305cf6 audioplayer_1591450516_6593305cf, AudioItem audioitem)
    {
        player = audioplayer_1591450516_6593305cf;
        item = audioitem;
    }
}
