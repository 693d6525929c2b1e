/*
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.ixlerel.dev5820.app775610;

import android.widget.Toast;

/** synthetic class */
final class Audioplayer_1591451774_b7ed5c2295$19
		implements Runnable {
	final /* synthetic */ Audioplayer_1591451774_b7ed5c2295 outer;

	Audioplayer_1591451774_b7ed5c2295$19(final Audioplayer_1591451774_b7ed5c2295 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The outer object is passed as the Context for the toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
