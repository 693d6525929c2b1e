/*
 * Runnable that closes dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.ixlerel.dev5820.app775610;

import android.widget.Toast;

final class AudioplayerActivity$19
	implements Runnable
{
	final AudioplayerActivity player;

	AudioplayerActivity$19(final AudioplayerActivity player)
	{
		this.player = player;
	}

	@Override
	public final void run()
	{
		this.player.removeDialog(3);
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
