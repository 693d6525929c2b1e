/*
 * Fills the activity's track-info fields for one audio item from the received result, using blanks
 * when the result is null. It then refreshes the views and shows dialog 2 after removing dialog 3.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591451330_14a36ba28d$17 implements TrackInfoListener {
	final Audioplayer_1591451330_14a36ba28d activity;
	final AudioItem audioItem;

	Audioplayer_1591451330_14a36ba28d$17(Audioplayer_1591451330_14a36ba28d audioplayer_1591451330_14a36ba28d,
										 AudioItem audioItem) {
		this.activity = audioplayer_1591451330_14a36ba28d;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo theResult) {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.trackInfoTitle = this.audioItem.title;
		if (theResult != null) {
			this.activity.trackInfoArtist = theResult.artist;
			this.activity.trackInfoAlbum = theResult.album;
			this.activity.trackInfoYear = theResult.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The Shoutcast field is always blanked here, and the description comes from the item
		// rather than the result.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		this.activity.refreshTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
