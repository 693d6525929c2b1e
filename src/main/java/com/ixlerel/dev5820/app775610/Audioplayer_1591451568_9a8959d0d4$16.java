/*
 * Passes a stream-info result for the captured track to the outer object through access$3300. On
 * an error with code -3 or -1 it stores the reported site name on the outer object, and it ignores
 * other codes.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591451568_9a8959d0d4$16 implements StreamInfoTask.ResultListener {
    final Audioplayer_1591451568_9a8959d0d4 outer;
    final AudioItem track;

    Audioplayer_1591451568_9a8959d0d4$16(Audioplayer_1591451568_9a8959d0d4 outer, AudioItem item) {
        this.outer = outer;
        this.track = item;
    }

    @Override
    public final void onResult(StreamMetadata info) {
        Audioplayer_1591451568_9a8959d0d4.access$3300(this.outer, this.track, info);
    }

    @Override
    public final void onError(String siteName, int errorCode) {
        if (errorCode == -3 || errorCode == -1)
            this.outer.siteName = siteName;
    }
}
