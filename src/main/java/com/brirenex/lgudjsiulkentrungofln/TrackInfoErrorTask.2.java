/*
 * Runnable that closes dialog 3 on the player and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.widget.Toast;

final class TrackInfoErrorTask
implements Runnable {
private final Audioplayer_1599314105_233abe49a4 player;

TrackInfoErrorTask(Audioplayer_1599314105_233abe49a4 player) {
  this.player = player;
}

@Override
public final void run() {
  this.player.removeDialog(3);
  Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
    .show();
}
}
