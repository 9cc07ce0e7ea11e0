/*
 * Receives the outcome of a track info request for one audio item. A result goes to the activity's
 * onTrackInfoLoaded together with the item. Error codes -3 and -1 store the request key in
 * failedRequestKey, and other codes are ignored.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599314456_c9c1db3974$16
implements TrackInfoRequest.ResultListener {
    final AudioItem item;
    final Audioplayer_1599314456_c9c1db3974 outer;

    Audioplayer_1599314456_c9c1db3974$16(Audioplayer_1599314456_c9c1db3974 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onError(String key, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.outer.failedRequestKey = key;
        }
    }

    @Override
    public final void onResult(TrackInfo result) {
        Audioplayer_1599314456_c9c1db3974.onTrackInfoLoaded(this.outer, this.item, result);
    }
}
