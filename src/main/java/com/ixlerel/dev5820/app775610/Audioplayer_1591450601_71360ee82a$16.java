/*
 * Receives the outcome of a MediaFetcher request for one AudioItem. Metadata goes to access$3300
 * together with that item. Error codes -3 and -1 store the message in lastBadHtml, and other codes
 * are ignored.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591450601_71360ee82a$16 implements MediaFetcher.ResultListener {
    @Override
    public final void onResult(StreamMetadata streamMetadata) {
        Audioplayer_1591450601_71360ee82a.access$3300(outer, item, streamMetadata);
    }

    @Override
    public final void onError(String message, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = message;
        }
    }

    final Audioplayer_1591450601_71360ee82a outer;
    final AudioItem item;

    Audioplayer_1591450601_71360ee82a$16(
        Audioplayer_1591450601_71360ee82a outer,
        AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }
}
