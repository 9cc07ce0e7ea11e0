/*
 * A track-details callback that closes dialog 3, clears the player's pending request and fills its
 * info fields. Title and description come from the item; artist, album and year come from the
 * details, or are empty strings when the details are null; the comment is always blanked. It then
 * applies the info, marks it as showing, refreshes controls and opens dialog 2.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class Audioplayer_1599315266_a3a22073c0$17
  implements TrackInfoListener
{
  final Audioplayer_1599315266_a3a22073c0 outer;
  final AudioItem item;

  Audioplayer_1599315266_a3a22073c0$17(Audioplayer_1599315266_a3a22073c0 player, AudioItem item)
  {
    this.outer = player;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackDetails details)
  {
    this.outer.removeDialog(3);
    Audioplayer_1599315266_a3a22073c0.clearTrackInfoRequest(this.outer);
    this.outer.infoTitle = this.item.title;
    if (details != null)
    {
      this.outer.infoArtist = details.artist;
      this.outer.infoAlbum = details.album;
      this.outer.infoYear = details.year;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    }
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    Audioplayer_1599315266_a3a22073c0.applyTrackInfo(this.outer);
    this.outer.showingTrackInfo = true;
    Audioplayer_1599315266_a3a22073c0.updateControls(this.outer);
    this.outer.showDialog(2);
  }
}
