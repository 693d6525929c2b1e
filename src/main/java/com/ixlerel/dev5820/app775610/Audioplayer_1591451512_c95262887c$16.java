/*
 * Callback for a stream info request about one AudioItem. Metadata is handed with that item to the
 * owner's showTrackInfo. Errors with code -3 or -1 keep the response text in the owner's
 * lastBadHtml, and all other error codes are ignored.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591451512_c95262887c$16 implements StreamInfoTask.ResultListener
{
    final Audioplayer_1591451512_c95262887c owner;
    final AudioItem item;

    Audioplayer_1591451512_c95262887c$16(Audioplayer_1591451512_c95262887c audioplayer_1591451512_c95262887c, AudioItem audioitem)
    {
        owner = audioplayer_1591451512_c95262887c;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        owner.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String response, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            owner.lastBadHtml = response;
        }
    }
}
