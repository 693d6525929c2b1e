/*
 * Shows the same track dialog as the TrackInfo callback but with only the item's title and
 * description. Artist, album, year and shoutcast are left blank, and access$5500 runs before the
 * fields are filled rather than after.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591451062_349d9f60f1$18
	implements Runnable
{

	final Audioplayer_1591451062_349d9f60f1 owner;
	final AudioItem item;

	Audioplayer_1591451062_349d9f60f1$18(Audioplayer_1591451062_349d9f60f1 this_0, AudioItem audioitem)
	{
		owner = this_0;
		item = audioitem;
	}

	@Override
	final public void run()
	{
		owner.removeDialog(3);
		Audioplayer_1591451062_349d9f60f1.access$5300(owner);
		Audioplayer_1591451062_349d9f60f1.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audioplayer_1591451062_349d9f60f1.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
