/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ixlerel.dev5820.app775610;

import android.widget.Toast;

final class Audioplayer_1591451062_349d9f60f1$19
	implements Runnable
{

	final Audioplayer_1591451062_349d9f60f1 owner;

	Audioplayer_1591451062_349d9f60f1$19(Audioplayer_1591451062_349d9f60f1 this_0)
	{
		owner = this_0;
	}

	@Override
	final public void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
