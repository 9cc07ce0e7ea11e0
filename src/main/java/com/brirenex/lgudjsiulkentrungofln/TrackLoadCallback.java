/*
 * Passes a finished track load to the player's handleLoadResult together with the item; on error
 * it records the item id in failedItemId only for error types -3 and -1, and ignores other types.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class TrackLoadCallback
implements TrackLoader.Listener {
final Audioplayer_1599314105_233abe49a4 player;
final AudioItem item;

TrackLoadCallback(Audioplayer_1599314105_233abe49a4 player, AudioItem item) {
  this.player = player;
  this.item = item;
}

@Override
public final void onLoaded(LoadedTrack val)
{
  Audioplayer_1599314105_233abe49a4.handleLoadResult(this.player, this.item, val);
}

@Override
public final void onError(String itemId, int errorType)
{
  if ((errorType == -3) || (errorType == -1)) {
    this.player.failedItemId = itemId;
  }
}
}
