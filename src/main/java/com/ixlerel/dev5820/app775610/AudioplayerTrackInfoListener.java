/*
 * Handles a TrackInfo lookup for one AudioItem by removing dialog 3, filling the player's info
 * fields from the item and the result, setting showingTrackInfo and showing dialog 2.
 */
package com.ixlerel.dev5820.app775610;

final class AudioplayerTrackInfoListener implements TrackInfoListener {
    final Audioplayer_1591451383_2145a92b56 audioplayer;
    final AudioItem item;

    AudioplayerTrackInfoListener(Audioplayer_1591451383_2145a92b56 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        audioplayer.removeDialog(3);
        Audioplayer_1591451383_2145a92b56.access$5300(audioplayer);
        audioplayer.infoTitle = item.title;
        // A null result yields empty strings for artist, album and genre rather than nulls, so the
        // dialog always has non-null text for them.
        if (result != null) {
            audioplayer.infoArtist = result.artist;
            audioplayer.infoAlbum = result.album;
            audioplayer.infoGenre = result.genre;
        } else {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoGenre = "";
        }
        // Comment is cleared on both branches; description always comes from the item.
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        Audioplayer_1591451383_2145a92b56.access$5100(audioplayer);
        audioplayer.showingTrackInfo = true;
        Audioplayer_1591451383_2145a92b56.access$5500(audioplayer);
        audioplayer.showDialog(2);
    }
}
