/*
 * Receives the stream metadata result for one AudioItem and hands the item and the metadata to the
 * outer object through access$3300; on an error whose code is -3 or -1 it stores the message
 * string in outer.lastBadHtml, and it ignores every other code.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591450255_2a7117c40a$16
        implements StreamMetadataLoader.ResultListener {

    final Audioplayer_1591450255_2a7117c40a outer;
    final AudioItem item;

    Audioplayer_1591450255_2a7117c40a$16(Audioplayer_1591450255_2a7117c40a _outer, AudioItem audioitem) {
        outer = _outer;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata streammetadata) {
        Audioplayer_1591450255_2a7117c40a.access$3300(outer, item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) outer.lastBadHtml = s;
    }
}
