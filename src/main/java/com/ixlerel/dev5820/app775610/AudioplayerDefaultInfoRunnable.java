/*
 * Fills the player's track-info fields from the AudioItem alone, calls three of the player's own
 * helpers, removes dialog 3 and shows dialog 2.
 */
package com.ixlerel.dev5820.app775610;

final class AudioplayerDefaultInfoRunnable implements Runnable {
    final Audioplayer_1591451383_2145a92b56 audioplayer;
    final AudioItem item;

    AudioplayerDefaultInfoRunnable(Audioplayer_1591451383_2145a92b56 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Audioplayer_1591451383_2145a92b56.access$5300(audioplayer);
        Audioplayer_1591451383_2145a92b56.access$5500(audioplayer);
        // Only title and description come from the item; the other fields are blanked so values
        // left from an earlier track are not shown.
        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoGenre = "";
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        Audioplayer_1591451383_2145a92b56.access$5100(audioplayer);
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
