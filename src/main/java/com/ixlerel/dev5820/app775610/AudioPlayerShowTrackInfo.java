/*
 * Runnable that opens the track dialog for an item using only the item's own data. It dismisses
 * dialog 3, resets the player's track fields and sets title and url from the item. It blanks
 * artist, album, year and stream title, then refreshes the view and shows dialog 2.
 */
package com.ixlerel.dev5820.app775610;

final class AudioPlayerShowTrackInfo implements Runnable {
    final AudioPlayer audioPlayer;
    final AudioItem item;

    AudioPlayerShowTrackInfo(AudioPlayer audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 waits for the track info, dialog 2 shows it.
        audioPlayer.removeDialog(3);
        audioPlayer.clearTrackFields(audioPlayer);
        audioPlayer.prepareTrackDialog(audioPlayer);
        audioPlayer.title = item.title;
        audioPlayer.artist = "";
        audioPlayer.album = "";
        audioPlayer.year = "";
        audioPlayer.streamTitle = "";
        audioPlayer.url = item.url;
        audioPlayer.refreshTrackView(audioPlayer);
        audioPlayer.showInfo = true;
        audioPlayer.showDialog(2);
    }
}
