/*
 * Passes a track-info result for its item to the player's setupTrackInfo. An error with code -1 or
 * -3 stores its message in trackInfoError, and any other code is ignored.
 */
package com.brirenex.lgudjsiulkentrungofln;

/**
 * Receives the result of a track info request for an audio item.
 */
final class TrackInfoResultListener
implements TrackInfoRequest.ResultListener {

  final AudioItem item;
  final Audioplayer_1599316670_6fc21c8154 audioplayer;

  TrackInfoResultListener(
      Audioplayer_1599316670_6fc21c8154 context,
      AudioItem item) {
    this.audioplayer = context;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo ti) {
    audioplayer.setupTrackInfo(item, ti);
  }

  @Override
  public final void onError(String msg, int code) {
    switch (code) {
      case -1:
      case -3:
        audioplayer.trackInfoError = msg;
        break;
    }
  }

}
