/*
 * Passes the result of a track info request for one item back to the player, and keeps the message
 * for selected codes as the player's last error message.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599313925_a638907e83$16
        implements TrackInfoRequest.ResultListener {

    final Audioplayer_1599313925_a638907e83 outer;

    final AudioItem item;

    Audioplayer_1599313925_a638907e83$16(Audioplayer_1599313925_a638907e83 player, AudioItem item) {
        this.outer = player;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        Audioplayer_1599313925_a638907e83.onTrackInfoLoaded(outer, this.item, loadResult);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 are kept; messages with any other code are dropped.
        if (code == -3 || code == -1) {
            outer.lastErrorMessage= message;
        }
    }
}
