/*
 * Receives the track info lookup result for one audio item and passes it to the outer screen. Of
 * the messages it receives, it keeps only those with type -3 or -1, as the screen's last error
 * message.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599313705_ca8f8cc485$16 implements TrackInfoFetcher.ResultListener {

	final Audioplayer_1599313705_ca8f8cc485 outer;
	final AudioItem audioItem;

	Audioplayer_1599313705_ca8f8cc485$16(
			Audioplayer_1599313705_ca8f8cc485 outer,
			AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		outer.showTrackInfo(audioItem, info);

	}

	@Override
	public final void onMessage(String message, int audioType) {
		if(audioType == -3 || audioType == -1) {
			outer.lastErrorMessage = message;
		}
	}

}
