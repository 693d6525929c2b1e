/*
 * Fills the player's track-info fields from fetched track info and from one audio item, then
 * closes dialog 3 and the progress dialog and shows dialog 2.
 */
package com.ixlerel.dev5820.app775610;

final class AudioplayerActivity$17
	implements TrackInfoListener
{
	final AudioplayerActivity player;
	final AudioItem item;

	AudioplayerActivity$17(final AudioplayerActivity player, final AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.player.removeDialog(3);
		AudioplayerActivity.hideProgressDialog(this.player);
		this.player.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// instead of values.
		if (trackInfo != null)
		{
			this.player.trackInfoArtist = trackInfo.artist;
			this.player.trackInfoAlbum = trackInfo.album;
			this.player.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.player.trackInfoArtist = "";
			this.player.trackInfoAlbum = "";
			this.player.trackInfoYear = "";
		}
		// Shoutcast text is cleared on both branches, because this path never has shoutcast data.
		this.player.trackInfoShoutcast = "";
		this.player.trackInfoDescription = this.item.description;
		AudioplayerActivity.refreshTrackInfoViews(this.player);
		this.player.showingTrackInfo = true;
		AudioplayerActivity.resetTrackInfoFields(this.player);
		this.player.showDialog(2);
	}
}
