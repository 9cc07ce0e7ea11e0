package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599315266_a3a22073c0$16
  implements TrackInfoRequest.ResultListener
{
  final Audioplayer_1599315266_a3a22073c0 outer;
  final AudioItem item;

  Audioplayer_1599315266_a3a22073c0$16(Audioplayer_1599315266_a3a22073c0 paramAudioplayer_1599315266_a3a22073c0, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer_1599315266_a3a22073c0;
    this.item = paramAudioItem;
  }
  
  /**
   * Only codes -3 and -1 keep their message. Every other error code is dropped without effect.
   */
  @Override
  public final void onPlaylistError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1)) {
      this.outer.trackInfoError = paramString;
    }
  }
  
  @Override
  public final void onPlaylistResult(TrackInfo paramTrackInfo)
  {
    // Passes the result together with the item this request was made for.
    Audioplayer_1599315266_a3a22073c0.onTrackInfoLoaded(this.outer, this.item, paramTrackInfo);
  }
}
