/*
 * Routes MediaFetcher results for one AudioItem back to the player: info is passed with the item
 * to a player helper, and a resolved URL is kept for two track types.
 */
package com.ixlerel.dev5820.app775610;

final class AudioplayerResultListener implements MediaFetcher.ResultListener {
    final Audioplayer_1591451383_2145a92b56 audioplayer;
    final AudioItem item;

    AudioplayerResultListener(Audioplayer_1591451383_2145a92b56 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        Audioplayer_1591451383_2145a92b56.access$3300(audioplayer, item, info);
    }

    @Override
    public final void onUrlResolved(String url, int trackType) {
        // For any other track type resolvedUrl is left as it was.
        if (trackType == -3 || trackType == -1) {
            audioplayer.resolvedUrl = url;
        }
    }
}
