package com.brirenex.lgudjsiulkentrungofln;

/**
 * Passes the result of a track info request for one item back to the outer activity.
 */
final class TrackLoadListener implements TrackInfoRequest.ResultListener {

    final Audioplayer_1599315495_921993dc35 outer;

    final AudioItem item;

    TrackLoadListener(Audioplayer_1599315495_921993dc35 audioplayer_1599315495_921993dc,
            AudioItem audioitem) {
        outer = audioplayer_1599315495_921993dc;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        Audioplayer_1599315495_921993dc35.onTrackInfoLoaded(outer, item, trackinfo);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only status codes -3 and -1 keep their message; every other status is ignored.
        if(i == -3 || i == -1)
            outer.trackInfoMessage = s;
    }

}
