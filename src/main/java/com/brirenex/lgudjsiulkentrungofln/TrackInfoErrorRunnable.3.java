/*
 * On failure to get track info, removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable {

  final Audioplayer_1599316670_6fc21c8154 audioplayer;

  TrackInfoErrorRunnable(Audioplayer_1599316670_6fc21c8154 context) {
    this.audioplayer = context;
  }

  @Override
  public final void run() {
    audioplayer.removeDialog(3);

    Toast.makeText(audioplayer,
        R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
