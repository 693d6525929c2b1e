/*
 * Shows the same info dialog as the $17 listener but without track details. After removing dialog
 * 3, it fills title and location from the captured track, blanks artist, album, year and comment,
 * sets showTrackInfo and shows dialog 2.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591451568_9a8959d0d4$18 implements Runnable {
    final Audioplayer_1591451568_9a8959d0d4 outer;
    final AudioItem track;

    Audioplayer_1591451568_9a8959d0d4$18(Audioplayer_1591451568_9a8959d0d4 outer, AudioItem item) {
        this.outer = outer;
        this.track = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1591451568_9a8959d0d4.access$5300(outer);
        Audioplayer_1591451568_9a8959d0d4.access$5500(outer);
        outer.infoTitle = this.track.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoLocation = this.track.location;
        Audioplayer_1591451568_9a8959d0d4.access$5100(outer);
        outer.showTrackInfo = true;
        outer.showDialog(2);
    }
}
