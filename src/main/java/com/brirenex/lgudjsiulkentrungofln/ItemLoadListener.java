/*
 * Passes track-info results for one item back to the player.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class ItemLoadListener implements TrackInfoRequest.ResultListener {
    final AudioItem item;
    final Audioplayer_1599313849_8e523fc467 player;

    ItemLoadListener(Audioplayer_1599313849_8e523fc467 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo info) {
        player.onTrackInfoLoaded(item, info);
    }

    @Override
    public final void onError(String error, int reason) {
        // Only reason codes -3 and -1 record the error text; all other codes are dropped.
        if(reason == -3
                || reason == -1)
            player.trackInfoError = error;
    }
}
