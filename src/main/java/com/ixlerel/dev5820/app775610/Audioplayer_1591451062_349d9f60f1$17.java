/*
 * Track-info callback for one audio item: it removes dialog 3, fills the owner's trackInfo fields
 * from the item and the received TrackInfo, then shows dialog 2 with showingTrackInfo set.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591451062_349d9f60f1$17
	implements TrackInfoListener
{

	final Audioplayer_1591451062_349d9f60f1 owner;
	final AudioItem item;

	Audioplayer_1591451062_349d9f60f1$17(Audioplayer_1591451062_349d9f60f1 this_0, AudioItem audioitem)
	{
		owner = this_0;
		item = audioitem;
	}

	@Override
	final public void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audioplayer_1591451062_349d9f60f1.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so no values from an earlier track are
		// shown; the shoutcast field is always cleared.
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audioplayer_1591451062_349d9f60f1.access$5100(owner);
		owner.showingTrackInfo = true;
		Audioplayer_1591451062_349d9f60f1.access$5500(owner);
		owner.showDialog(2);
	}
}
