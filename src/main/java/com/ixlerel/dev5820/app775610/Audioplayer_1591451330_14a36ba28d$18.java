/*
 * Shows the track-info dialog for one audio item with only its title and description, leaving
 * artist, album, year and Shoutcast empty.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591451330_14a36ba28d$18 implements Runnable {
	final Audioplayer_1591451330_14a36ba28d activity;
	final AudioItem audioItem;

	Audioplayer_1591451330_14a36ba28d$18(Audioplayer_1591451330_14a36ba28d audioplayer_1591451330_14a36ba28d,
										 AudioItem audioItem) {
		this.activity = audioplayer_1591451330_14a36ba28d;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		// Unlike the listener path, the dialog is prepared before the fields are filled, and the
		// views are refreshed afterwards.
		this.activity.prepareTrackInfoDialog();
		this.activity.trackInfoTitle = this.audioItem.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		this.activity.refreshTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
