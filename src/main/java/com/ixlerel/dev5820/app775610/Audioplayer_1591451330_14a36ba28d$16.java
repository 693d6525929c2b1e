/*
 * Passes a media fetch result for one audio item to the activity's showTrackInfo. On error codes
 * -3 or -1 it stores the returned HTML on the activity and ignores all other codes.
 */
package com.ixlerel.dev5820.app775610;

final class Audioplayer_1591451330_14a36ba28d$16 implements MediaFetcher.ResultListener {
	final Audioplayer_1591451330_14a36ba28d activity;
	final AudioItem audioItem;

	Audioplayer_1591451330_14a36ba28d$16(Audioplayer_1591451330_14a36ba28d audioplayer_1591451330_14a36ba28d,
										 AudioItem audioItem) {
		this.activity = audioplayer_1591451330_14a36ba28d;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo theResult) {
		this.activity.showTrackInfo(this.audioItem, theResult);
	}

	@Override
	public final void onError(String theBadHtml, int theError) {
		if (theError == -3 || theError == -1) {
			this.activity.lastBadHtml = theBadHtml;
		}
	}
}
