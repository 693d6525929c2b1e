package com.ixlerel.dev5820.app775610;

import android.widget.Toast;

final class Audioplayer_1591450994_4178189785$19 implements Runnable {
	// The Audioplayer_1591450994_4178189785 instance
	final Audioplayer_1591450994_4178189785 player;

	/**
	 * @param player The {@link Audioplayer_1591450994_4178189785} instance
	 */
	 Audioplayer_1591450994_4178189785$19(final Audioplayer_1591450994_4178189785 player) {
		this.player = player;
	}

	 @Override
	 public final void run() {
		// Dismiss the track info retrieval dialog
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
