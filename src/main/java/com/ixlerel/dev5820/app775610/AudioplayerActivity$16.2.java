/*
 * Passes shoutcast info fetched for one audio item to the player's track-info display, and on
 * failure keeps the returned HTML for two specific error codes.
 */
package com.ixlerel.dev5820.app775610;

final class AudioplayerActivity$16
	implements MediaFetcher.ResultListener
{
	final AudioplayerActivity player;
	final AudioItem item;

	AudioplayerActivity$16(final AudioplayerActivity player, final AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo shoutcastInfo)
	{
		AudioplayerActivity.showTrackInfo(this.player, this.item, shoutcastInfo);
	}

	@Override
	public final void onError(final String html, final int code)
	{
		// Any other error code is ignored and leaves lastBadHtml unchanged.
		if (code == -3 || code == -1)
		{
			this.player.lastBadHtml = html;
		}
	}
}
