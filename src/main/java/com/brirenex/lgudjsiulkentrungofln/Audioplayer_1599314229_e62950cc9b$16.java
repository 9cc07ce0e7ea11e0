/*
 * Callback for a track-info fetch: a result is passed with the captured item to onTrackInfoLoaded,
 * while error codes -3 and -1 record the failing id on the player and other codes are ignored.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599314229_e62950cc9b$16 implements TrackInfoFetcher.Listener {
    final Audioplayer_1599314229_e62950cc9b outer;
    final AudioItem item;
    
    Audioplayer_1599314229_e62950cc9b$16(Audioplayer_1599314229_e62950cc9b player, AudioItem audioItem) {
    	this.outer = player;
    	item = audioItem;
    }
    
    @Override
    public final void onResult(TrackInfo result) {
		Audioplayer_1599314229_e62950cc9b.onTrackInfoLoaded(outer, item, result);
    }

	@Override
	public final void onError(String id, int err) {
		if (err == -3 || err == -1){
			outer.failedTrackInfoId = id;
		}
	}
}
