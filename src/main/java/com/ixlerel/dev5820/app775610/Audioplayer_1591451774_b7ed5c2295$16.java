/*
 * Receives the results of a StreamInfoTask for one audio item on behalf of the outer player.
 * Stream metadata is passed to showTrackInfo together with that item. For result codes -3 and -1
 * the returned HTML is stored in the outer object's lastBadHtml field.
 */
package com.ixlerel.dev5820.app775610;

/** synthetic class */
final class Audioplayer_1591451774_b7ed5c2295$16
		implements StreamInfoTask.ResultListener {
	final /* synthetic */ Audioplayer_1591451774_b7ed5c2295 outer;
	final /* synthetic */ AudioItem item;

	Audioplayer_1591451774_b7ed5c2295$16(final Audioplayer_1591451774_b7ed5c2295 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamMetadata streamInfo) {
		outer.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onStatus(final String html, final int resultCode) {
		// Any other result code leaves lastBadHtml unchanged.
		if (resultCode == -3 || resultCode == -1) {
			outer.lastBadHtml = html;
		}
	}
}
