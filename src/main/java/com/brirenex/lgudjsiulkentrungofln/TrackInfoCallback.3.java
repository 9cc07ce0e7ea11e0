/*
 * Receives track details for an item and copies the title, the path and, when details arrive,
 * artist, album and genre into the player. It then marks the info ready and replaces dialog 3 with
 * dialog 2.
 */
package com.brirenex.lgudjsiulkentrungofln;

final class TrackInfoCallback
implements TrackInfoListener {

  final AudioItem item;
  final Audioplayer_1599316670_6fc21c8154 audioplayer;

  TrackInfoCallback(
      Audioplayer_1599316670_6fc21c8154 context,
      AudioItem item) {
    this.audioplayer = context;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackDetails details) {
    audioplayer.removeDialog(3);
    audioplayer.resetTrackInfo();
    audioplayer.trackTitle = item.title;
    // With null details, artist, album and genre become empty strings rather than null.
    if (details != null) {
      audioplayer.trackArtist = details.artist;
      audioplayer.trackAlbum = details.album;
      audioplayer.trackGenre = details.genre;
    }
    else {
      audioplayer.trackArtist = "";
      audioplayer.trackAlbum = "";
      audioplayer.trackGenre = "";
    }
    audioplayer.trackComment = "";
    audioplayer.trackPath = item.path;
    audioplayer.setArtwork();
    audioplayer.trackInfoReady = true;
    audioplayer.refreshOptionsMenu();
    
    audioplayer.showDialog(2);
  }

}
