/*
 * A result listener tied to one player and one audio item. A result is forwarded with the item to
 * the player's onTrackInfoLoaded; of the errors, only codes -3 and -1 store the message on the
 * player.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599315266_a3a22073c0$16
  implements TrackInfoRequest.ResultListener
{
  final Audioplayer_1599315266_a3a22073c0 outer;
  final AudioItem item;

  Audioplayer_1599315266_a3a22073c0$16(Audioplayer_1599315266_a3a22073c0 player, AudioItem item)
  {
    this.outer = player;
    this.item = item;
  }
  
  @Override
  public final void onPlaylistError(String message, int code)
  {
    if ((code == -3) || (code == -1)) {
      this.outer.trackInfoError = message;
    }
  }
  
  @Override
  public final void onPlaylistResult(TrackInfo info)
  {
    Audioplayer_1599315266_a3a22073c0.onTrackInfoLoaded(this.outer, this.item, info);
  }
}
