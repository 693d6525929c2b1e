/*
 * Runnable that shows dialog 2 for an AudioItem when no track details are available. It first
 * removes dialog 3 and resets the dialog. Only the item's title and description are filled in, and
 * artist, album, year and the Shoutcast field are set to empty strings before the owner prepares
 * the info and is flagged as showing it.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591451512_c95262887c$18 implements Runnable
{
    final Audioplayer_1591451512_c95262887c owner;
    final AudioItem item;

    Audioplayer_1591451512_c95262887c$18(Audioplayer_1591451512_c95262887c audioplayer_1591451512_c95262887c, AudioItem audioitem)
    {
        owner = audioplayer_1591451512_c95262887c;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfoDialog();
        owner.refreshTrackInfoFields();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
