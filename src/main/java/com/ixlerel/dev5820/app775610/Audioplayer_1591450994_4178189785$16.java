package com.ixlerel.dev5820.app775610;

/**
 * Callback for the asynchronous retrieval of stream info for an audio item.
 */
final class Audioplayer_1591450994_4178189785$16 implements StreamInfoTask.ResultListener {
	// The Audioplayer_1591450994_4178189785 instance
	final Audioplayer_1591450994_4178189785 player;
	final AudioItem item;

	/**
	 * @param player The {@link Audioplayer_1591450994_4178189785} instance
	 */
	 Audioplayer_1591450994_4178189785$16(final Audioplayer_1591450994_4178189785 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	/**
	 * @param trackInfo The {@link StreamMetadata} instance containing info about the track
	 */
	@Override
	public final void onResult(StreamMetadata trackInfo) {
		// Passes this item and its metadata back to the player.
		Audioplayer_1591450994_4178189785.access$3300(player, item, trackInfo);
	}

	@Override
	public final void onError(String message, int stage) {
		// Only stages -3 and -1 store the message. Other stages leave streamInfoError unchanged.
		if (stage == -3 || stage == -1) {
			// Remember the error message
			player.streamInfoError = message;
		}
	}
}
