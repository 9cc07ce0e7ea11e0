/*
 * Runnable that shows the track info dialog using only the item's title and description. It clears
 * artist, album, genre and comment, then closes dialog 3 and opens dialog 2.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class TrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1599314001_e42453c79a player;
  final AudioItem item;

  TrackInfoRunnable(Audioplayer_1599314001_e42453c79a player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    this.player.showOrHideNoTracksErrorMessage();
    this.player.updateControls();
    this.player.infoTitle = this.item.title;
    this.player.infoArtist = "";
    this.player.infoAlbum = "";
    this.player.infoGenre = "";
    this.player.infoComment = "";
    this.player.infoDescription = this.item.description;
    this.player.setDisplayedTrackInfo();
    this.player.showingTrackInfo = true;
    this.player.showDialog(2);
  }
}
