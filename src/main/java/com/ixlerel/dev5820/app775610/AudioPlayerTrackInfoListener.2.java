/*
 * Receives the track info for one AudioItem and shows it in dialog 2. Title and url always come
 * from the item, while artist, album and year come from the result. The player fields are filled
 * and refreshed before prepareTrackDialog and showDialog run.
 */
package com.ixlerel.dev5820.app775610;

final class AudioPlayerTrackInfoListener implements TrackInfoListener {
    final AudioPlayer audioPlayer;
    final AudioItem item;

    AudioPlayerTrackInfoListener(AudioPlayer audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 waits for the track info, dialog 2 shows it.
        audioPlayer.removeDialog(3);
        audioPlayer.clearTrackFields(audioPlayer);
        audioPlayer.title = item.title;
        // A null result still opens the dialog, with artist, album and year blank, so the item's
        // title and url are shown either way.
        if (info != null) {
            audioPlayer.artist = info.artist;
            audioPlayer.album = info.album;
            audioPlayer.year = info.year;
        } else {
            audioPlayer.artist = "";
            audioPlayer.album = "";
            audioPlayer.year = "";
        }
        audioPlayer.streamTitle = "";
        audioPlayer.url = item.url;
        audioPlayer.refreshTrackView(audioPlayer);
        audioPlayer.showInfo = true;
        audioPlayer.prepareTrackDialog(audioPlayer);
        audioPlayer.showDialog(2);
    }
}
