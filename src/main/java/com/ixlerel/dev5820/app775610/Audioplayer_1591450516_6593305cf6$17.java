/*
 * Fills the player's track-info fields from a TrackInfo result and the captured audio item, marks
 * track info as showing, and replaces dialog 3 with dialog 2.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591450516_6593305cf6$17 implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        player.removeDialog(3);
        Audioplayer_1591450516_6593305cf6.access$5300(player);
        player.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year, so only the
        // item's title and description show.
        if(trackinfo != null)
        {
            player.trackInfoArtist = trackinfo.artist;
            player.trackInfoAlbum = trackinfo.album;
            player.trackInfoYear = trackinfo.year;
        } else
        {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, whatever the result.
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1591450516_6593305cf6.access$5100(player);
        player.showingTrackInfo = true;
        Audioplayer_1591450516_6593305cf6.access$5500(player);
        player.showDialog(2);
    }

    final Audioplayer_1591450516_6593305cf6 player;
    final AudioItem item;

    Audioplayer_1591450516_6593305cf6$17(Audioplayer_1591450516_6593305cf6 audioplayer_1591450516_6593305cf, AudioItem audioitem)
    {
        player = audioplayer_1591450516_6593305cf;
        item = audioitem;
    }
}
