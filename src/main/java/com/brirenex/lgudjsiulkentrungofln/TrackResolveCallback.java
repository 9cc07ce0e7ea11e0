/*
 * Passes a resolved track, together with its audio item, to the player's handleTrackResolved. On
 * failure it may keep the error message in the player.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class TrackResolveCallback implements TrackInfoRequest.ResultListener {
    final Audioplayer_1599315823_3611055af7 outer;
    final AudioItem item;

    TrackResolveCallback(Audioplayer_1599315823_3611055af7 player,
                         AudioItem audioItem)
    {
        outer = player;
        item = audioItem;
    }

    @Override
    public final void onTrackResolved(TrackInfo result)
    {
        outer.handleTrackResolved(item, result);
    }

    @Override
    public final void onResolveError(String msg, int httpStatusCode)
    {
        // Only these two error codes keep their message
        if (httpStatusCode == -3 ||
                httpStatusCode == -1) {
            // Any other code leaves trackResolveError unchanged and does nothing else.
            outer.trackResolveError = msg;
        }
    }
}
