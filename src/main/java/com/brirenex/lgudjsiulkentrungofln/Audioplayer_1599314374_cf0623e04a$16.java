/*
 * Forwards the stream loader's result, with the player and item captured at construction, to the
 * player's static onTrackInfoLoaded, and keeps the status message in the player's streamMessage
 * only for codes -3 and -1.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599314374_cf0623e04a$16 implements StreamLoader.LoadListener {

	final Audioplayer_1599314374_cf0623e04a outer;

	final AudioItem item;

	Audioplayer_1599314374_cf0623e04a$16(
			Audioplayer_1599314374_cf0623e04a player,
			AudioItem item) {
		outer = player;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		Audioplayer_1599314374_cf0623e04a.onTrackInfoLoaded(outer, item, result);
	}

	@Override
	public final void onStatus(String message, int code) {
		if((code == -3 || code == -1)) {
			outer.streamMessage = message;
		}
	}
}
