package com.brirenex.lgudjsiulkentrungofln;

/**
 * Forwards stream load results for one item to the enclosing player.
 */
final class Audioplayer_1599314374_cf0623e04a$16 implements StreamLoader.LoadListener {

	final Audioplayer_1599314374_cf0623e04a this$0;

	final AudioItem val$item;

	Audioplayer_1599314374_cf0623e04a$16(
			Audioplayer_1599314374_cf0623e04a Audioplayer_1599314374_cf0623e04a,
			AudioItem audioitem) {
		this$0 = Audioplayer_1599314374_cf0623e04a;
		val$item = audioitem;
	}

	@Override
	public final void onResult(LoadResult result) {
		Audioplayer_1599314374_cf0623e04a.onTrackInfoLoaded(this$0, val$item, result);
	}

	@Override
	public final void onStatus(String s, int code) {
		// Only codes -3 and -1 update streamMessage. Every other status is ignored.
		if((code == -3 || code == -1)) {
			this$0.streamMessage = s;
		}
	}
}
