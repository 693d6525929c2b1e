/*
 * Forwards the results of one AudioItem's media fetch to its AudioPlayer. Stream info goes to
 * applyStreamInfo. An error is kept in lastError only when its code is -3 or -1.
 */
package com.ixlerel.dev5820.app775610;

final class AudioPlayerItemListener implements MediaFetcher.ResultListener {
    final AudioPlayer audioPlayer;
    final AudioItem item;

    AudioPlayerItemListener(AudioPlayer audioPlayer, AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(ShoutcastInfo info) {
        audioPlayer.applyStreamInfo(audioPlayer, item, info);
    }

    @Override
    public final void onError(String msg, int code) {
        // Any other error code is dropped, and lastError keeps its earlier value.
        if (code == -3 || code == -1) {
            // Keep the message for the player.
            audioPlayer.lastError = msg;
        }
    }
}
