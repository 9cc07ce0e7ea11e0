/*
 * Passes a track-info result for one audio item, with the player and item it was built with, to
 * the player's static onTrackInfoLoaded, and records status messages.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class TrackLoadListener implements TrackInfoRequest.ResultListener {

    final Audioplayer_1599315495_921993dc35 outer;

    final AudioItem item;

    TrackLoadListener(Audioplayer_1599315495_921993dc35 player,
            AudioItem item) {
        outer = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        Audioplayer_1599315495_921993dc35.onTrackInfoLoaded(outer, item, trackinfo);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 store the message; any other code is ignored, so trackInfoMessage
        // keeps its earlier value.
        if(code == -3 || code == -1)
            outer.trackInfoMessage = message;
    }

}
