/*
 * Callback that fills the player's info fields when track info arrives. Title and description
 * always come from the item and the comment is always cleared; it then refreshes the display and
 * opens dialog 2 after closing dialog 3.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class TrackInfoListener
  implements InfoListener
{
  final Audioplayer_1599314001_e42453c79a player;
  final AudioItem item;

  TrackInfoListener(Audioplayer_1599314001_e42453c79a player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(TrackInfo trackInfo) {
    this.player.removeDialog(3);
    this.player.showOrHideNoTracksErrorMessage();
    this.player.infoTitle = this.item.title;
    // When no info is returned, the artist, album and genre are set to empty strings rather than
    // left with stale values.
    if (trackInfo != null) {
      this.player.infoArtist = trackInfo.artist;
      this.player.infoAlbum = trackInfo.album;
      this.player.infoGenre = trackInfo.genre;
    } else {
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoGenre = "";
    }

    this.player.infoComment = "";
    this.player.infoDescription = this.item.description;
    this.player.setDisplayedTrackInfo();
    this.player.showingTrackInfo = true;
    this.player.updateControls();
    this.player.showDialog(2);
  }
}
