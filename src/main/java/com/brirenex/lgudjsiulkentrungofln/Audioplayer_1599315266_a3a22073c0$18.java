/*
 * Does the same dialog swap as the details callback but without details. Artist, album, year and
 * comment are blanked, and title and description come from the item. Unlike that callback, it
 * refreshes controls before applying the info and setting showingTrackInfo.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599315266_a3a22073c0$18
  implements Runnable
{
  final Audioplayer_1599315266_a3a22073c0 outer;
  final AudioItem item;

  Audioplayer_1599315266_a3a22073c0$18(Audioplayer_1599315266_a3a22073c0 player, AudioItem item)
  {
    this.outer = player;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audioplayer_1599315266_a3a22073c0.clearTrackInfoRequest(this.outer);
    Audioplayer_1599315266_a3a22073c0.updateControls(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    Audioplayer_1599315266_a3a22073c0.applyTrackInfo(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
