package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599314229_e62950cc9b$16 implements TrackInfoFetcher.Listener {
    final Audioplayer_1599314229_e62950cc9b this$0;
    final AudioItem val$a;
    
    Audioplayer_1599314229_e62950cc9b$16(Audioplayer_1599314229_e62950cc9b this$0, AudioItem audioItem) {
    	this.this$0 = this$0;
    	val$a = audioItem;
    }
    
    @Override
    public final void onResult(TrackInfo result) {
		Audioplayer_1599314229_e62950cc9b.onTrackInfoLoaded(this$0, val$a, result);
    }

	@Override
	public final void onError(String id, int err) {
		// Only error codes -3 and -1 record the failing id. Any other code leaves
		// failedTrackInfoId unchanged.
		if (err == -3 || err == -1){
			this$0.failedTrackInfoId = id;
		}
	}
}
