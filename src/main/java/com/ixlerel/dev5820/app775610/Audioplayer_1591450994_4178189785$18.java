package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591450994_4178189785$18 implements Runnable {
	final Audioplayer_1591450994_4178189785 player;
	final AudioItem item;

	/**
	 * @param player The {@link Audioplayer_1591450994_4178189785} instance
	 */
	 Audioplayer_1591450994_4178189785$18(final Audioplayer_1591450994_4178189785 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dismiss the track info retrieval dialog
		player.removeDialog(3);
		Audioplayer_1591450994_4178189785.access$5300(player);
		Audioplayer_1591450994_4178189785.access$5500(player);

		// Fill in track info
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoDescription = item.description;

		Audioplayer_1591450994_4178189785.access$5100(player);

		// Set before showing the dialog, as in the trackInfo path.
		player.trackInfoLoaded = true;

		// Show the track info dialog now
		player.showDialog(2);
	}
}
