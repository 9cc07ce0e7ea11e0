/*
 * Fills the player's track-info fields from the audio item alone, with artist, album, genre and
 * comment blank.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class ShowTrackInfoRunnable
implements Runnable {
  
  final AudioItem item;
  final Audioplayer_1599316670_6fc21c8154 audioplayer;
  
  ShowTrackInfoRunnable(
      Audioplayer_1599316670_6fc21c8154 context,
      AudioItem item) {
    this.audioplayer = context;
    this.item = item;
  }
  
  /**
   * The fields are set before setArtwork and trackInfoReady, and dialog 2 is shown last, after
   * dialog 3 is removed.
   */
  public final void run() {
    audioplayer.removeDialog(3);
    audioplayer.resetTrackInfo();
    audioplayer.refreshOptionsMenu();
    audioplayer.trackTitle = item.title;
    audioplayer.trackArtist = "";
    audioplayer.trackAlbum = "";
    audioplayer.trackGenre = "";
    audioplayer.trackComment = "";
    audioplayer.trackPath = item.path;
    audioplayer.setArtwork();
    audioplayer.trackInfoReady = true;
    
    audioplayer.showDialog(2);
  }

}
