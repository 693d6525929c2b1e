/*
 * Callback that fills the owner's track info fields once track info for an AudioItem arrives, then
 * shows dialog 2. It removes dialog 3 and resets the dialog first. The title and description
 * always come from the item, and artist, album and year come from the TrackInfo, or are empty
 * strings when it is null. The fields are set before prepareTrackInfo and refreshTrackInfoFields
 * run, so the dialog shows the new values.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591451512_c95262887c$17 implements TrackInfoListener
{
    final Audioplayer_1591451512_c95262887c owner;
    final AudioItem item;

    Audioplayer_1591451512_c95262887c$17(Audioplayer_1591451512_c95262887c audioplayer_1591451512_c95262887c, AudioItem audioitem)
    {
        owner = audioplayer_1591451512_c95262887c;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoFields();
        owner.showDialog(2);
    }
}
