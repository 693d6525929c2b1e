/*
 * Shows track info for one item when no TrackInfo is available. It removes dialog 3, fills the
 * title and description from the item, leaves the other fields empty, and shows dialog 2.
 */
package com.ixlerel.dev5820.app775610;

/** synthetic class */
final class Audioplayer_1591451774_b7ed5c2295$18
		implements Runnable {
	final /* synthetic */ Audioplayer_1591451774_b7ed5c2295 outer;
	final /* synthetic */ AudioItem val$item;

	Audioplayer_1591451774_b7ed5c2295$18(final Audioplayer_1591451774_b7ed5c2295 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.val$item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.setTrackInfoTextVars();
		// Unlike the TrackInfo callback, this refreshes the notification before the fields are
		// filled and before showingTrackInfo is set to true.
		outer.updateNotification();
		outer.trackInfoTitle = val$item.title;
		final String emptyValue = "";
		outer.trackInfoArtist = emptyValue;
		outer.trackInfoAlbum = emptyValue;
		outer.trackInfoYear = emptyValue;
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		outer.beautifyTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
