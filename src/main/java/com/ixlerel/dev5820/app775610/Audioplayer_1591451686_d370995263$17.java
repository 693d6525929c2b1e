/*
 * Callback for fetched track info. It removes dialog 3, fills the owner's trackInfo fields from
 * the item and the result, sets showingTrackInfo and then shows dialog 2.
 */
package com.ixlerel.dev5820.app775610;

/**
 * Callback that shows the track info dialog once the track info was fetched.
 */
final class Audioplayer_1591451686_d370995263$17 implements TrackInfoListener {
	/** The enclosing instance. */
	final Audioplayer_1591451686_d370995263 owner;

	final AudioItem item;

	@SuppressWarnings("synthetic-access")
	Audioplayer_1591451686_d370995263$17(Audioplayer_1591451686_d370995263 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1591451686_d370995263.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// A null result gives empty artist, album and year, so no values from a previous track
		// remain.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audioplayer_1591451686_d370995263.access$5100(owner);
		owner.showingTrackInfo = true;
		Audioplayer_1591451686_d370995263.access$5500(owner);
		owner.showDialog(2);
	}
}
