/*
 * Bridges a track-info request to the player by passing each result to handleTrackInfoResult along
 * with the item it was made for.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class TrackLoadListener
  implements TrackInfoRequest.LoadListener
{
  final Audioplayer_1599314001_e42453c79a player;
  final AudioItem item;

  TrackLoadListener(Audioplayer_1599314001_e42453c79a player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult result) {
    this.player.handleTrackInfoResult(this.item, result);
  }

  @Override
  public final void onError(String msg, int type) {
    // Only error types -3 and -1 store their message on the player; any other type is ignored.
    if ((type == -3) || (type == -1))
      this.player.lastErrorMessage = msg;
  }
}
