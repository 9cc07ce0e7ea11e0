/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable; the player serves as
 * the toast's Context.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1599313849_8e523fc467 player;
    TrackInfoErrorTask(Audioplayer_1599313849_8e523fc467 audioplayer) {
        player = audioplayer;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
