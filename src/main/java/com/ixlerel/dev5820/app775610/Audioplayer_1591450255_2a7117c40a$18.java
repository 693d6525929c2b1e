/*
 * Shows the same track-info dialog as the lookup listener, but with only the item's title and
 * description and every other field blank, after closing dialog 3. Unlike the listener, it calls
 * access$5500 before filling the fields rather than after.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591450255_2a7117c40a$18
        implements Runnable {

    final Audioplayer_1591450255_2a7117c40a outer;
    final AudioItem item;

    Audioplayer_1591450255_2a7117c40a$18(Audioplayer_1591450255_2a7117c40a _outer, AudioItem audioitem) {
        outer = _outer;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1591450255_2a7117c40a.access$5300(outer);
        Audioplayer_1591450255_2a7117c40a.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audioplayer_1591450255_2a7117c40a.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
