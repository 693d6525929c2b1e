package com.ixlerel.dev5820.app775610;

import android.widget.Toast;

/**
 * An inner class that shows an error when the track info could not be fetched.
 */
final class Audioplayer_1591451686_d370995263$19 implements Runnable {
	/** The enclosing instance. */
	final Audioplayer_1591451686_d370995263 owner;

	@SuppressWarnings("synthetic-access")
	Audioplayer_1591451686_d370995263$19(Audioplayer_1591451686_d370995263 owner) {
		this.owner = owner;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed rather than dismissed, so its managed instance is discarded before
		// the long error toast is shown.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
