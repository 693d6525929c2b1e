/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ixlerel.dev5820.app775610;

import android.widget.Toast;

final class Audioplayer_1591451330_14a36ba28d$19 implements Runnable {
	final Audioplayer_1591451330_14a36ba28d activity;

	Audioplayer_1591451330_14a36ba28d$19(Audioplayer_1591451330_14a36ba28d audioplayer_1591451330_14a36ba28d) {
		this.activity = audioplayer_1591451330_14a36ba28d;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
