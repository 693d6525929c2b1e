/*
 * Fills the outer object's info fields when track details arrive. Title and location always come
 * from the captured track; artist, album and year come from trackinfo, or are empty strings when
 * it is null; the comment is cleared. Dialog 3 is removed first, and dialog 2 is shown only after
 * the fields and showTrackInfo are set.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591451568_9a8959d0d4$17 implements TrackInfoListener {
    final Audioplayer_1591451568_9a8959d0d4 outer;
    final AudioItem track;

    Audioplayer_1591451568_9a8959d0d4$17(Audioplayer_1591451568_9a8959d0d4 outer, AudioItem item) {
        this.outer = outer;
        this.track = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audioplayer_1591451568_9a8959d0d4.access$5300(outer);
        outer.infoTitle = this.track.title;
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoLocation = this.track.location;
        Audioplayer_1591451568_9a8959d0d4.access$5100(outer);
        outer.showTrackInfo = true;
        Audioplayer_1591451568_9a8959d0d4.access$5500(outer);
        outer.showDialog(2);
    }
}
