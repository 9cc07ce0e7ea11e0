/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string; it holds only
 * the player.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
    final Audioplayer_1599315495_921993dc35 outer;
    UnableToGetTrackInfoTask(Audioplayer_1599315495_921993dc35 player) {
        outer = player;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
