/*
 * Runnable that closes the player's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.brirenex.lgudjsiulkentrungofln;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1599314001_e42453c79a player;

  TrackInfoErrorRunnable(Audioplayer_1599314001_e42453c79a player)
  {
    this.player = player;
  }

  @Override
  public final void run() {
    this.player.removeDialog(3);
    Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
