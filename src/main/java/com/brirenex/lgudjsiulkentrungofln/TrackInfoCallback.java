/*
 * Callback that receives track metadata for an item, closes dialog 3, resets the player's track
 * state, fills the player's details fields from the item and the track, and opens dialog 2 with
 * those details.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class TrackInfoCallback
implements TrackInfoListener {
private final Audioplayer_1599314105_233abe49a4 player;
private final AudioItem item;

TrackInfoCallback(Audioplayer_1599314105_233abe49a4 player, AudioItem item) {
  this.player = player;
  this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo track) {
  this.player.removeDialog(3);

  Audioplayer_1599314105_233abe49a4.resetTrackState(this.player);

  this.player.detailsTitle = this.item.title;
  // A null track leaves artist, album and genre as empty strings rather than values from an
  // earlier track.
  if (track != null) {
    this.player.detailsArtist = track.artist;
    this.player.detailsAlbum = track.album;
    this.player.detailsGenre = track.genre;
  } else {
    this.player.detailsArtist = "";
    this.player.detailsAlbum = "";
    this.player.detailsGenre = "";
  }

  this.player.detailsComment = "";
  this.player.detailsPath = this.item.path;

  Audioplayer_1599314105_233abe49a4.showTrackDetails(this.player);
  this.player.showingDetails = true;
  Audioplayer_1599314105_233abe49a4.prepareTrackDisplay(this.player);
  
  this.player.showDialog(2);
}
}
