/*
 * Handles a track-info result for one AudioItem: it closes dialog 3, fills the outer object's
 * trackInfo fields from the item and the result, sets showingTrackInfo and opens dialog 2.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591450255_2a7117c40a$17
        implements TrackInfoListener {

    final Audioplayer_1591450255_2a7117c40a outer;
    final AudioItem item;

    Audioplayer_1591450255_2a7117c40a$17(Audioplayer_1591450255_2a7117c40a _outer, AudioItem audioitem) {
        outer = _outer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audioplayer_1591450255_2a7117c40a.access$5300(outer);
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast text is cleared whether or not a result arrived.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audioplayer_1591450255_2a7117c40a.access$5100(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1591450255_2a7117c40a.access$5500(outer);
        outer.showDialog(2);
    }
}
