/*
 * Result listener tied to one audio item: received metadata is passed with that item to the
 * owner's access$3300, and response text is kept in the owner's lastHtml only for codes -3 and -1.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591451062_349d9f60f1$16
		implements StreamInfoTask.ResultListener
{

	final Audioplayer_1591451062_349d9f60f1 owner;
	final AudioItem item;

	Audioplayer_1591451062_349d9f60f1$16(Audioplayer_1591451062_349d9f60f1 this_0, AudioItem audioitem)
	{
		owner = this_0;
		item = audioitem;
	}

	@Override
	final public void onMetadataReceived(StreamMetadata streammetadata)
	{
		Audioplayer_1591451062_349d9f60f1.access$3300(owner, item, streammetadata);
	}

	@Override
	final public void onResponse(String s, int i)
	{
		if(-3 == i || -1 == i)
		{
			owner.lastHtml = s;
		}
	}
}
