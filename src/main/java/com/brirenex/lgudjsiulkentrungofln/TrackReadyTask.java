/*
 * Runnable that closes dialog 3 and opens dialog 2 with the item's title and path, leaving artist,
 * album, genre and comment empty because no track metadata is available here.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class TrackReadyTask
implements Runnable {
final Audioplayer_1599314105_233abe49a4 player;
final AudioItem item;

TrackReadyTask(Audioplayer_1599314105_233abe49a4 player, AudioItem item) {
  this.player = player;
  this.item = item;
}

@Override
public final void run() {
  this.player.removeDialog(3);

  Audioplayer_1599314105_233abe49a4.resetTrackState(this.player);
  // Unlike TrackInfoCallback, prepareTrackDisplay runs before the details fields are filled rather
  // than after showTrackDetails.
  Audioplayer_1599314105_233abe49a4.prepareTrackDisplay(this.player);
  this.player.detailsTitle = this.item.title;
  this.player.detailsArtist = "";
  this.player.detailsAlbum = "";
  this.player.detailsGenre = "";
  this.player.detailsComment = "";
  this.player.detailsPath = this.item.path;

  Audioplayer_1599314105_233abe49a4.showTrackDetails(this.player);
  this.player.showingDetails = true;
  this.player.showDialog(2);
}
}
