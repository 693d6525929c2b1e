package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591450994_4178189785$17 implements TrackInfoListener {
	// The Audioplayer_1591450994_4178189785 instance
	final Audioplayer_1591450994_4178189785 player;
	final AudioItem item;

	/**
	 * @param player The {@link Audioplayer_1591450994_4178189785} instance
	 */
	 Audioplayer_1591450994_4178189785$17(final Audioplayer_1591450994_4178189785 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	/**
	 * @param trackInfo The {@link TrackInfo} instance containing info about the track
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dismiss the track info retrieval dialog
		player.removeDialog(3);

		Audioplayer_1591450994_4178189785.access$5300(player);

		// Fill in track info
		player.infoTitle = item.title;
		if (trackInfo != null) {
			player.infoArtist = trackInfo.artist;
			player.infoAlbum = trackInfo.album;
			player.infoGenre = trackInfo.genre;
		} else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		player.infoComment = "";
		player.infoDescription = item.description;

		Audioplayer_1591450994_4178189785.access$5100(player);

		player.trackInfoLoaded = true;

		Audioplayer_1591450994_4178189785.access$5500(player);

		// Show the track info dialog now
		player.showDialog(2);
	}
}
