package com.ixlerel.dev5820.app775610;

/**
 * An inner class that handles the callbacks of the stream info task.
 */
final class Audioplayer_1591451686_d370995263$16 implements StreamInfoTask.ResultListener {
	/** The enclosing instance. */
	final Audioplayer_1591451686_d370995263 owner;
	/** The AudioItem the stream info is fetched for. */
	final AudioItem val$item;

	@SuppressWarnings("synthetic-access")
	Audioplayer_1591451686_d370995263$16(Audioplayer_1591451686_d370995263 owner, final AudioItem val$item) {
		this.owner = owner;
		this.val$item = val$item;
	}

	@Override
	public final void onMetadata(StreamMetadata result) {
		// Passes the item and its metadata to the owner.
		Audioplayer_1591451686_d370995263.access$3300(owner,val$item, result);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Only codes -3 and -1 keep the returned html on the owner. Every other error code is
		// ignored.
		if (responseCode == -3
				|| responseCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
