/*
 * Runnable that shows dialog 2 with only the item's title and description, clearing artist, album,
 * year and shoutcast fields. Unlike the TrackInfoListener callback, it calls access$5500 before
 * filling the fields, not after setting showingTrackInfo.
 */
package com.ixlerel.dev5820.app775610;

/**
 * An inner class that shows the track info dialog without tag information.
 */
final class Audioplayer_1591451686_d370995263$18 implements Runnable {
	/** The enclosing instance. */
	final Audioplayer_1591451686_d370995263 owner;

	final AudioItem item;

	@SuppressWarnings("synthetic-access")
	Audioplayer_1591451686_d370995263$18(Audioplayer_1591451686_d370995263 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Removes dialog 3 before showing dialog 2, the same order the callback uses.
		owner.removeDialog(3);
		Audioplayer_1591451686_d370995263.access$5300(owner);
		Audioplayer_1591451686_d370995263.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audioplayer_1591451686_d370995263.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
