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
  // A duration of 1 is Toast.LENGTH_LONG.
  Toast.makeText(this.player, R.string.unable_to_get_track_info, 1)
    .show();
}
}
