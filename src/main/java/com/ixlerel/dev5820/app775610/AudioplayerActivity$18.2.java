/*
 * Runnable that opens the track-info dialog for one audio item using only the item's title and
 * description. It closes dialog 3 and the progress dialog first, and sets artist, album, year and
 * shoutcast text to empty strings.
 */
package com.ixlerel.dev5820.app775610;

final class AudioplayerActivity$18
	implements Runnable
{
	final AudioplayerActivity player;
	final AudioItem item;

	AudioplayerActivity$18(final AudioplayerActivity player, final AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.player.removeDialog(3);
		AudioplayerActivity.hideProgressDialog(this.player);
		AudioplayerActivity.resetTrackInfoFields(this.player);
		this.player.trackInfoTitle = this.item.title;
		this.player.trackInfoArtist = "";
		this.player.trackInfoAlbum = "";
		this.player.trackInfoYear = "";
		this.player.trackInfoShoutcast = "";
		this.player.trackInfoDescription = this.item.description;
		AudioplayerActivity.refreshTrackInfoViews(this.player);
		this.player.showingTrackInfo = true;
		this.player.showDialog(2);
	}
}
