/*
 * Runnable that opens the track-info dialog with only the item's title and description, clearing
 * artist, album, year and Shoutcast fields.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591450516_6593305cf6$18 implements Runnable
{

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Audioplayer_1591450516_6593305cf6.access$5300(player);
        // Unlike the TrackInfo listener, this calls access$5500 before the fields are filled and
        // before showingTrackInfo is set.
        Audioplayer_1591450516_6593305cf6.access$5500(player);
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1591450516_6593305cf6.access$5100(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }

    final Audioplayer_1591450516_6593305cf6 player;
    final AudioItem item;

    Audioplayer_1591450516_6593305cf6$18(Audioplayer_1591450516_6593305cf6 audioplayer_1591450516_6593305cf, AudioItem audioitem)
    {
        player = audioplayer_1591450516_6593305cf;
        item = audioitem;
    }
}
