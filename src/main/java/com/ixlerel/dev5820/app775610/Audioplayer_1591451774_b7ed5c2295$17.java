/*
 * Fills the outer player's track-info fields for one item from a TrackInfo callback and then swaps
 * dialog 3 for dialog 2. The title and description always come from the item. A null TrackInfo
 * leaves the artist, album and year empty, and the shoutcast field is always cleared.
 */
package com.ixlerel.dev5820.app775610;

/** synthetic class */
final class Audioplayer_1591451774_b7ed5c2295$17
		implements TrackInfoListener {
	final /* synthetic */ Audioplayer_1591451774_b7ed5c2295 outer;
	final /* synthetic */ AudioItem val$item;

	Audioplayer_1591451774_b7ed5c2295$17(final Audioplayer_1591451774_b7ed5c2295 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.setTrackInfoTextVars();
		outer.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			final String emptyValue = "";
			outer.trackInfoArtist = emptyValue;
			outer.trackInfoAlbum = emptyValue;
			outer.trackInfoYear = emptyValue;
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		// Runs only after every track-info field has been assigned.
		outer.beautifyTrackInfo();
		outer.showingTrackInfo = true;
		// showingTrackInfo is set before updateNotification, so the notification is refreshed with
		// that flag already true.
		outer.updateNotification();
		outer.showDialog(2);
	}
}
