/*
 * Opens the track-info dialog for one AudioItem without fetched details. Only the item's title and
 * description are filled, while artist, album, year and shoutcast are blanked, so nothing from an
 * earlier track shows. Unlike the TrackInfo listener, this calls access$5500 before the fields are
 * set rather than after showingTrackInfo.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591450601_71360ee82a$18 implements Runnable {
    @Override
    public final void run() {
        Audioplayer_1591450601_71360ee82a audioplayer = outer;
        audioplayer.removeDialog(3);
        Audioplayer_1591450601_71360ee82a.access$5300(outer);
        Audioplayer_1591450601_71360ee82a.access$5500(outer);
        Audioplayer_1591450601_71360ee82a audioplayer_1 = outer;
        String audioItemTitle = item.title;
        audioplayer_1.trackInfoTitle = audioItemTitle;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        Audioplayer_1591450601_71360ee82a audioplayer_2 = outer;
        String audioItemDescription = item.description;
        audioplayer_2.trackInfoDescription = audioItemDescription;
        Audioplayer_1591450601_71360ee82a.access$5100(outer);
        outer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }

    final Audioplayer_1591450601_71360ee82a outer;
    final AudioItem item;

    Audioplayer_1591450601_71360ee82a$18(
        Audioplayer_1591450601_71360ee82a outer,
        AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }
}
