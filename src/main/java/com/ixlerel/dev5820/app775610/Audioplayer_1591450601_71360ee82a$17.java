/*
 * Shows the track-info dialog for one AudioItem once TrackInfo arrives. It removes dialog 3 and
 * calls access$5300. It then fills the player's trackInfo fields from the item's title and
 * description plus the result's artist, album and year. Finally it calls access$5100, sets
 * showingTrackInfo, calls access$5500 and shows dialog 2.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591450601_71360ee82a$17 implements TrackInfoListener {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audioplayer_1591450601_71360ee82a audioplayer = outer;
        audioplayer.removeDialog(3);
        Audioplayer_1591450601_71360ee82a.access$5300(outer);
        Audioplayer_1591450601_71360ee82a audioplayer_1 = outer;
        String audioItemTitle = item.title;
        audioplayer_1.trackInfoTitle = audioItemTitle;
        if (trackInfo != null) {
            Audioplayer_1591450601_71360ee82a audioplayer_2 = outer;
            audioplayer_2.trackInfoArtist = trackInfo.artist;
            Audioplayer_1591450601_71360ee82a audioplayer_3 = outer;
            audioplayer_3.trackInfoAlbum = trackInfo.album;
            Audioplayer_1591450601_71360ee82a audioplayer_4 = outer;
            audioplayer_4.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Cleared in both branches, since TrackInfo supplies no value for it.
        outer.trackInfoShoutcast = "";
        Audioplayer_1591450601_71360ee82a audioplayer_5 = outer;
        String audioItemDescription = item.description;
        audioplayer_5.trackInfoDescription = audioItemDescription;
        Audioplayer_1591450601_71360ee82a.access$5100(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1591450601_71360ee82a.access$5500(outer);
        audioplayer.showDialog(2);
    }

    final Audioplayer_1591450601_71360ee82a outer;
    final AudioItem item;

    Audioplayer_1591450601_71360ee82a$17(
        Audioplayer_1591450601_71360ee82a outer,
        AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }
}
